package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * Registration answer: the issued client credentials and, when the server sends it, its key set.
 */
public final class ClientRegistration extends ClientCredentials {
    /**
     * Null when the registration answer carries no jwks.
     */
    @SerializedName("jwks")
    private JsonObject jwks;

    // Only Gson builds this class.
    private ClientRegistration() {
        super(null, null);
    }

    /**
     * Package-private, so only code in this package can read the key set.
     */
    final JsonObject getJwks() {
        return this.jwks;
    }
}
