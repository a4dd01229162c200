/*
 * Holds the error code string from a failed enrollment call, filled by Gson from the "error" key.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Error answer of the enrollment calls.
 */
public final class EnrollmentErrorResponse {
    @SerializedName("error")
    private String error;

    public final String getError() {
        return this.error;
    }
}
