package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.JsonObject;
import com.nimbusds.jose.jwk.JWKSet;

/**
 * Builds the stored client config.
 */
public final class StoredClientConfigFactory {

    /**
     * The key set is kept as JSON text. A registration without a key set gives a config whose jwks
     * is null, not an empty set.
     */
    public final StoredClientConfig create(ClientRegistration registration) {
        JsonObject jwks = registration.getJwks();
        return new StoredClientConfig(jwks == null ? null : jwks.toString());
    }

    // The config holds nothing but the key set, so the new set replaces it whole.
    public final StoredClientConfig create(StoredClientConfig config, JWKSet jwkSet) {
        return new StoredClientConfig(jwkSet.toString());
    }
}
