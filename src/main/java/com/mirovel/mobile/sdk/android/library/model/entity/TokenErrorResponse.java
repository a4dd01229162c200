package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Error answer of the token endpoint.
 */
public final class TokenErrorResponse {
    /**
     * Gson fills this from the JSON "error" member and leaves it null when the member is absent.
     */
    @SerializedName("error")
    private String error;

    public final String getError() {
        return this.error;
    }
}
