/*
 * Holds a client id and secret under the keys Gson reads and writes. The class is not final, and
 * ClientRegistration extends it to add a key set while reusing both fields.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Client credentials: the client id and secret the server issued at registration.
 */
public class ClientCredentials {
    @SerializedName("client_id")
    private String clientId;
    @SerializedName("client_secret")
    private String clientSecret;

    public ClientCredentials(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public final String getClientId() {
        return this.clientId;
    }

    public final String getClientSecret() {
        return this.clientSecret;
    }
}
