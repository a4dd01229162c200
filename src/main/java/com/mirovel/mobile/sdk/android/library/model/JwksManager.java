/*
 * Checks the signatures of JOSE tokens against a JSON Web Key Set kept in a preferences store, and
 * persists the client config and the last token. storeConfig saves a registration's config as
 * JSON, and getStoredConfig loads it lazily into a cache. parseJoseObject accepts only signed
 * objects and verifies them with the first signing key in that config. If the check fails, it
 * fetches a fresh key set for the client through JwksService. JwksFetchCallback then writes the
 * new set into the stored config and verifies once more. Every preference key and log text is
 * rebuilt at run time by a decode helper from a byte table.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObject;
import com.nimbusds.jose.JOSEObjectHandler;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.PlainObject;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.mirovel.mobile.sdk.android.library.handlers.IdTokenVerificationHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.StoredClientConfig;
import com.mirovel.mobile.sdk.android.library.model.entity.StoredClientConfigFactory;

import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;

import unnamed.Preferences;
import unnamed.ServiceRegistry;
import unnamed.StringConverter;
import unnamed.ClientProvider;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientRegistration;
import retrofit.RetrofitError;
import retrofit.client.Response;

public final class JwksManager {

    /**
     * Package-visible so that JwksFetchCallback can write the refreshed config under the same key
     * that storeConfig uses.
     */
    final Preferences storage;

    /**
     * In-memory copy of the persisted config. It is filled by storeConfig, by the first
     * getStoredConfig call, or by a JWKS refresh, and is never cleared here.
     */
    StoredClientConfig storedConfig;

    private final Context context;

    private final MirovelClientConfigModel configModel;

    private JwksService jwksService;

    private JWK lastJwk;

    /**
     * Delta table read by decode: each string is rebuilt from a start value plus a run of these
     * entries, so changing any entry changes every key or text that reads it.
     */
    static final byte[] data = {2, 50, 56, -40, 28, 9, 4, -6, 0, -67, 85, -4, -78, 81, -14, 18, 2, -13, -68, 74, -4, -4,
            22, -4, -3, -5, 10, -77, 80, -12, 9, -4, -1, 18, -83, 71, 13, -2, -1, -76, 77, 4, -11, -1, 12, -75, 84, 2,
            -4, 4, -16, 7, -1, -56, -11, 28, 9, 4, -6, 0, -67, 85, -4, -78, 81, -14, 18, 2, -13, -68, 75, 14, -11, 9,
            -82, 13, -11, 0, -8, 3, 3, 6, -4, -37, 42, -2, -3, 10, 7, -48, 48, -12, 0, 2, 10, 7, -10, -7, 12, 8, -1, 28,
            9, 4, -6, 0, -67, 85, -4, -78, 87, -16, 14, -8, -2, 20, -88, 74, -4, -4, 22, -4, -3, -5, 10, -77, 84, -9,
            -1, 8, -12, 20, 2, -2, -12, -56, -11, 0, -8, 3, 3, 6, -4, -25, 34, -10, 10, -36, 28, -32, 45, 0, 1, -8, -1,
            18, -38, 25, 16, -18, 4, -2, 20, -18, 0, -8, 3, 3, 6, -4, -25, 34, -10, 10, -36, 28, -32, 45, 0, 1, -8, -1,
            18, -42, 28, -15, 28, -3, -5, 10, 2, -17, 28, 9, 4, -6, 0, -67, 85, -4, -78, 72, -1, 10, -8, 14, -16, 20,
            -14, -68, 74, -4, -4, 22, -4, -3, -5, 10, -77, 84, -9, -1, 8, -12, 20, 2, -2, -12, -68, 87, -16, 14, -8, -2,
            4, -5, -1, 20, -10, 7, 0, -77, 76, -5, 21, -76, -11, 34, -10, 10, -36, 28, -32, 45, 0, 1, -8, -1, 18, -38,
            35, -10, 2, 8};

    public JwksManager(final MirovelClientConfigModel model, final Context context) {
        // The preferences file name is itself produced by decode, so it depends on the table
        // above.
        storage = new Preferences(context, decode(data[8], data[8] | 0xaa, -data[149]));
        configModel = model;
        this.context = context;
        jwksService = ServiceRegistry.createAdapter(model, ClientProvider.getClient(), new StringConverter()).create(JwksService.class);
    }

    public void storeConfig(final ClientRegistration registration) {
        StoredClientConfigFactory entityFactory = new StoredClientConfigFactory();
        final StoredClientConfig config = entityFactory.create(registration);

        // The config is written as Gson JSON and also cached, so later getStoredConfig calls do
        // not read storage again.
        storage.put(decode(data[8], data[8] | 0x6e, data[4]), new Gson().toJson(config));
        storedConfig = config;
    }

    /**
     * Reads storage only while the cache is empty. A missing entry keeps the cache null, so the
     * next call reads storage again.
     */
    StoredClientConfig getStoredConfig() {
        if (storedConfig == null) {
            storedConfig = storage.getObject(decode(data[8], data[8] | 0x6e, data[4]), StoredClientConfig.class);
        }

        return storedConfig;
    }

    /**
     * Routes the parsed object by kind and reports the outcome through the handler, not through
     * the return value. A signed object is returned even when its check fails or is still waiting
     * on a key fetch, while plain, encrypted and unparsable input returns null after onFailure.
     */
    public JOSEObject parseJoseObject(final String serialized, final IdTokenVerificationHandler handler) {
        try {
            return JWSObject.parse(serialized, new JOSEObjectHandler<JOSEObject>() {
                // encoded log texts of this handler
                private final byte[] encoded = {2, 50, 56, -40, 44, -8, 18, 10, -6, 7, -12, 2, -65, 76, -2, -2, 24, -2,
                        -1, -3, 12, 8, -80, 70, 21, 0, 3, -10, 12, 9, -5, 16, -86, 81, 4, 8, -81, 86, 5, -2, 3, 2, 6, 5,
                        -12, 2, -51, 36, -8, 12, -34, 30, -30, 47, 2, 3, -6, 1, 20, -36, 37, -8, 4, 10};

                @Override
                public JOSEObject onPlainObject(final PlainObject plainObject) {
                    // An unsigned token carries no signature to check, so it always fails.
                    handler.onFailure();

                    return null;
                }

                @Override
                public JOSEObject onJWSObject(final JWSObject jwsObject) {
                    // The first attempt uses only the locally stored key, so no network call is
                    // made when that key already matches.
                    if (verifySignature(jwsObject, getSigningKey())) {
                        handler.onSuccess();
                    } else {
                        // When the stored key is missing or does not verify, the key set is
                        // fetched again. The handler is then called later from JwksFetchCallback,
                        // not here.
                        jwksService.requestJwks(ServiceRegistry.getClientRegistrationManager().getClientCredentials().getClientId(), new JwksFetchCallback(JwksManager.this, jwsObject, handler));
                    }

                    return jwsObject;
                }

                @Override
                public JOSEObject onJWEObject(final JWEObject jweObject) {
                    // Both log texts come from decodeMessage using fixed entries of the encoded
                    // table.
                    Log.d(decodeMessage(encoded[57], encoded[57], encoded[25]).intern(),
                            decodeMessage(encoded[25], encoded[25], encoded[57]).intern());

                    handler.onFailure();

                    return null;
                }

                // Builds a string of length 44 - size*26, starting at 79 - start*10. Each further
                // character adds encoded[position] - 3 to the previous one, where position starts
                // at offset*43 + 4 and advances by one per character.
                private String decodeMessage(int offset, int size, int start) {
                    int index = 0;
                    int length = 44 - size * 26;
                    int position = offset * 43 + 4;
                    int value = 79 - start * 10;
                    byte[] result = new byte[length];
                    length--;
                    while (true) {
                        result[index] = (byte) value;
                        if (index == length) {
                            return new String(result, 0);
                        }
                        index++;
                        value = value + encoded[position] - 3;
                        position++;
                    }
                }
            });
        } catch (ParseException exception) {
            handler.onFailure();
            return null;
        }
    }

    /**
     * Returns true only when a verifier could be built for the key's type and the object's state
     * becomes VERIFIED afterwards. A null key, an unhandled key type, a key-conversion error or a
     * JOSEException all give false.
     */
    private boolean verifySignature(final JWSObject jwsObject, final JWK jwk) {
        lastJwk = jwk;
        if (jwk == null) {
            return false;
        }

        JWSVerifier verifier = null;
        final String keyType = jwk.getKeyType().getValue();
        // the key type is matched on its hash first, then on its value
        switch (keyType.hashCode()) {
            case 81440:
                if (keyType.equals(decode(data[4] + 1, data[2] + 1, data[2] - 3))) {
                    verifier = rsaVerifier((RSAKey) jwk);
                }
                break;
            case 2206:
                if (keyType.equals(decode(data[84], 147, 54))) {
                    verifier = ecVerifier((ECKey) jwk);
                }
                break;
            default:
                break;
        }
        if (verifier == null) {
            return false;
        }

        try {
            jwsObject.verify(verifier);

            // The resulting state is checked as well as catching the exception, so a verify call
            // that neither throws nor marks the object VERIFIED still counts as failure.
            if (!JWSObject.State.VERIFIED.equals(jwsObject.getState())) {
                return false;
            }
        } catch (JOSEException exception) {
            Log.d(decode(-data[149], data[8], -data[156]), decode(data[84] - 1, 146, data[115] - 1), exception);
            return false;
        }

        return true;
    }

    // lets the JWKS callback reach the private signature check
    static boolean checkSignature(final JwksManager manager, final JWSObject jwsObject, final JWK jwk) {
        return manager.verifySignature(jwsObject, jwk);
    }

    /**
     * Returns null when the key cannot be turned into a public key, which verifySignature then
     * treats as a failed check.
     */
    private static JWSVerifier rsaVerifier(final RSAKey jwk) {
        try {
            RSAPublicKey publicKey = jwk.toRSAPublicKey();
            return new RSASSAVerifier(publicKey);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException exception) {
            Log.d(decode(-data[149], data[8], -data[156]), decode(data[84] - 1, data[2] - 1, data[8]), exception);
            return null;
        }
    }

    private static JWSVerifier ecVerifier(final ECKey jwk) {
        try {
            final ECPublicKey ecPublicKey = jwk.toECPublicKey();
            // The EC verifier is built from the public point's affine x and y coordinates.
            return new ECDSAVerifier(ecPublicKey.getW().getAffineX(), ecPublicKey.getW().getAffineY());
        } catch (NoSuchAlgorithmException | InvalidKeySpecException exception) {
            Log.d(decode(-data[149], data[8], -data[156]), decode(data[84] - 1, data[2] - 1, data[8]), exception);
            return null;
        }
    }

    /**
     * Returns null when there is no stored config, when it holds no key set, or when the set fails
     * to parse. Otherwise it returns the first key whose use is marked as signature.
     */
    JWK getSigningKey() {
        final StoredClientConfig config = getStoredConfig();
        if (config == null) {
            return null;
        }

        final String jwksContent = config.getJwks();
        if (jwksContent == null) {
            return null;
        }

        JWKSet jwkSet;
        try {
            jwkSet = JWKSet.parse(jwksContent);
        } catch (ParseException exception) {
            Log.d(decode(-data[149], data[8], -data[156]), decode(data[84] - 1, 192, data[144] - 1), exception);
            return null;
        }

        for (JWK jwk : jwkSet.getKeys()) {
            // Keys with no declared use, or with any other use, are skipped.
            if (KeyUse.SIGNATURE.equals(jwk.getKeyUse())) {
                return jwk;
            }
        }

        return null;
    }

    public void storeJoseObject(final JOSEObject joseObject) {
        if (joseObject == null) {
            // Passing null writes a null value under the token key, so a later loadJoseObject
            // returns null.
            storage.put(decode(data[8], -data[34], data[4] + 1), (String) null);
            return;
        }

        storage.put(decode(data[8], -data[34], data[4] + 1), joseObject.serialize());
    }

    /**
     * Unlike parseJoseObject, this accepts any JOSE kind and performs no signature check.
     */
    public JOSEObject loadJoseObject() {
        final String serialized = storage.getString(decode(data[8], -data[34], data[4] + 1));
        if (serialized == null) {
            return null;
        }

        try {
            return JOSEObject.parse(serialized);
        } catch (ParseException exception) {
            Log.d(decode(-data[149], data[8], -data[156]), decode(data[84] - 1, 243, data[6]), exception);
            return null;
        }
    }

    /**
     * Builds a string of length 56 - size, starting at 111 - start. Each further character adds
     * data[position] - 1 to the previous one, where position starts at 247 - offset and advances
     * by one per character. The interned result lets equal keys share one instance.
     */
    static String decode(int start, int offset, int size) {
        int position = 246 - offset;
        int length = 56 - size;
        int value = 111 - start;
        int index = 0;
        byte[] result = new byte[length];
        length--;
        while (true) {
            result[index] = (byte) value;
            position++;
            if (index == length) {
                return new String(result, 0).intern();
            }
            index++;
            value = value + data[position] - 1;
        }
    }

    /**
     * The body comes back as a raw String through the StringConverter that the constructor passes
     * to the adapter.
     */
    interface JwksService {
        @GET("/oauth/jwk/{client_id}.jwks")
        void requestJwks(@Path("client_id") String clientId, Callback<String> callback);
    }

    /**
     * Completes a verification that the stored key could not settle: on success it saves the
     * fetched key set, then checks the signature exactly once more.
     */
    static final class JwksFetchCallback implements Callback<String> {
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

        @Override
        public void success(final String jwks, final Response response) {
            try {
                // The body is parsed before anything is stored, so a malformed response leaves the
                // stored config unchanged and reports failure.
                JWKSet jwkSet = JWKSet.parse(jwks);
                StoredClientConfig config = manager.getStoredConfig();
                // Without a stored config there is nothing to update, so getSigningKey returns
                // null and the check below fails.
                if (config != null) {
                    StoredClientConfigFactory entityFactory = new StoredClientConfigFactory();
                    StoredClientConfig updatedConfig = entityFactory.create(config, jwkSet);

                    // Uses the same preference key as storeConfig, so the refreshed config
                    // replaces the earlier one.
                    manager.storage.put(JwksManager.decode(JwksManager.data[8], JwksManager.data[8] | 0x6e, JwksManager.data[4]),
                            new Gson().toJson(updatedConfig));
                    manager.storedConfig = updatedConfig;
                }

                // No further fetch happens on this second failure, so a token that never verifies
                // costs at most one network round trip.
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

        @Override
        public void failure(final RetrofitError error) {
            Log.d(decode(encoded[40], -encoded[33], encoded[15]).intern(),
                    decode(encoded[16], -encoded[63], encoded[40]).intern(), error);
            handler.onFailure();
        }

        /**
         * Builds a string of length 29 - size, starting at 79 - start*9. Each further character
         * adds encoded[position], where position starts at 49 - offset. Unlike the other decoders,
         * no constant is subtracted from each step.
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
}
