package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Client credentials: the client id and secret the server issued at registration.
 */
public class u2bb {
    @SerializedName("client_id")
    private String clientId;
    @SerializedName("client_secret")
    private String clientSecret;

    public u2bb(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public final String ʻ() {
        return this.clientId;
    }

    public final String ʼ() {
        return this.clientSecret;
    }
}
