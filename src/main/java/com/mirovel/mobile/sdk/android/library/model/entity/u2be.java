package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.JsonObject;
import com.nimbusds.jose.jwk.JWKSet;

/**
 * Builds the stored client config.
 */
public final class u2be {

    public final u1fbe ˊ(u2ce registration) {
        JsonObject jwks = registration.getJwks();
        return new u1fbe(jwks == null ? null : jwks.toString());
    }

    // The config holds nothing but the key set, so the new set replaces it whole.
    public final u1fbe ˊ(u1fbe config, JWKSet jwkSet) {
        return new u1fbe(jwkSet.toString());
    }
}
