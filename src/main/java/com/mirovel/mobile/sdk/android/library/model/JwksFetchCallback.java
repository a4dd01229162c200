package com.mirovel.mobile.sdk.android.library.model;

import android.util.Log;

import com.google.gson.Gson;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.jwk.JWKSet;
import com.mirovel.mobile.sdk.android.library.handlers.IdTokenVerificationHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.StoredClientConfig;
import com.mirovel.mobile.sdk.android.library.model.entity.StoredClientConfigFactory;

import java.text.ParseException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

final class JwksFetchCallback implements Callback<String> {
    private static final byte[] encoded = {106, 33, -59, -22, 27, 8, 3, -7, -1, -68, 84, -5, -79, 80, -15, 17, 1, -14,
            -69, 74, 13, -12, 8, -83, 79, -13, 8, -5, -2, 17, -72, -12, 33, -11, 9, -37, 27, -33, 44, -1, 0, -9, -2, 17,
            -39, 34, -11, 1, 7, 27, 8, 3, -7, -1, -68, 84, -5, -79, 82, -13, 15, -2, -9, -4, 17, -17, -69, 74, 13, -12,
            8, -71, -12};
    private static int key = 38;
    final JWSObject jwsObject;
    final IdTokenVerificationHandler handler;
    final JwksManager manager;

    JwksFetchCallback(JwksManager jwksManager, final JWSObject jwsObject, final IdTokenVerificationHandler handler) {
        this.manager = jwksManager;
        this.jwsObject = jwsObject;
        this.handler = handler;
    }

    /**
     * The fetched set replaces the key set in the stored config before the check runs, so
     * getSigningKey below sees the new keys. If no config is stored, nothing is saved and the
     * check runs against no key, which fails.
     */
    @Override
    public void success(final String jwks, final Response response) {
        try {
            JWKSet jwkSet = JWKSet.parse(jwks);
            StoredClientConfig config = manager.getStoredConfig();
            if (config != null) {
                StoredClientConfigFactory entityFactory = new StoredClientConfigFactory();
                StoredClientConfig updatedConfig = entityFactory.create(config, jwkSet);

                // Storage and the cached field are written together; writing only one would let a
                // later getStoredConfig disagree with what is persisted.
                manager.storage.put(JwksManager.decode(JwksManager.data[8], JwksManager.data[8] | 0x6e, JwksManager.data[4]),
                        new Gson().toJson(updatedConfig));
                manager.storedConfig = updatedConfig;
            }

            // This is the second and final attempt; a failure here goes to the handler and
            // triggers no further fetch.
            if (JwksManager.checkSignature(manager, jwsObject, manager.getSigningKey())) {
                handler.onSuccess();
            } else {
                handler.onFailure();
            }
        } catch (ParseException parseException) {
            Log.d(decode(encoded[40], -encoded[33], encoded[15]).intern(),
                    decode(encoded[16], encoded[40], encoded[40] | 0x2d).intern(), parseException);
            handler.onFailure();
        }
    }

    /**
     * Network or HTTP errors are logged and reported as failed verification.
     */
    @Override
    public void failure(final RetrofitError error) {
        Log.d(decode(encoded[40], -encoded[33], encoded[15]).intern(),
                decode(encoded[16], -encoded[63], encoded[40]).intern(), error);
        handler.onFailure();
    }

    /**
     * Same running-sum scheme as JwksManager.decode, but over this class's own table, with no
     * minus-one adjustment.
     */
    private static String decode(int start, int size, int offset) {
        int value = 79 - (start * 9);
        int position = 48 - offset;
        int length = 29 - size;
        byte[] result = new byte[length];
        int index = 0;
        while (true) {
            position++;
            result[index] = (byte) value;
            index++;
            if (index == length) {
                return new String(result, 0);
            }
            value = value + encoded[position];
        }
    }
}
