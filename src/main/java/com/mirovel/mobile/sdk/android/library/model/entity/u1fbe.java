package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Stored client config: the server's key set as JSON text.
 */
public final class u1fbe {
    @SerializedName("jwks")
    private String jwks;

    u1fbe(String jwks) {
        this.jwks = jwks;
    }

    public final String ʻ() {
        return this.jwks;
    }
}
