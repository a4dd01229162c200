/*
 * Gson-read response that nests a ClientConfig next to an identifier and the server public key.
 * Any absent key leaves its getter returning null.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the client config and enrollment calls.
 */
public final class ClientConfigResponse {
    @SerializedName("client_config")
    private ClientConfig clientConfig;
    @SerializedName("identifier")
    private String identifier;
    @SerializedName("server_public_key")
    private String serverPublicKey;

    public final ClientConfig getClientConfig() {
        return this.clientConfig;
    }

    public final String getIdentifier() {
        return this.identifier;
    }

    public final String getServerPublicKey() {
        return this.serverPublicKey;
    }
}
