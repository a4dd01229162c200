package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Stored client config: the server's key set as JSON text.
 */
public final class StoredClientConfig {
    @SerializedName("jwks")
    private String jwks;

    /**
     * jwks is null when the registration carried no key set. Only code in this package can call
     * this constructor.
     */
    StoredClientConfig(String jwks) {
        this.jwks = jwks;
    }

    public final String getJwks() {
        return this.jwks;
    }
}
