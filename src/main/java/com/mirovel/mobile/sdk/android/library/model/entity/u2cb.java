package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the client config and enrollment calls.
 */
public final class u2cb {
    @SerializedName("client_config")
    private u2bd clientConfig;
    @SerializedName("identifier")
    private String identifier;
    @SerializedName("server_public_key")
    private String serverPublicKey;

    public final u2bd ˊ() {
        return this.clientConfig;
    }

    public final String ˋ() {
        return this.identifier;
    }

    public final String ʻ() {
        return this.serverPublicKey;
    }
}
