package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;
import android.util.Log;

import com.nimbusds.jose.JOSEObject;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelTokenRequestHandler;
import com.mirovel.mobile.sdk.android.library.handlers.TokenRevokeHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;

import unnamed.Preferences;
import unnamed.CryptoUtils;
import unnamed.AuthorizationHeader;
import unnamed.ServiceRegistry;
import unnamed.ClientProvider;
import com.mirovel.mobile.sdk.android.library.handlers.ClientRegistrationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.CredentialsHandler;
import com.mirovel.mobile.sdk.android.library.handlers.IdTokenVerificationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.PinValidator;
import com.mirovel.mobile.sdk.android.library.handlers.ReadCredentialsHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.AuthorizationCodeGrant;
import com.mirovel.mobile.sdk.android.library.model.entity.TokenErrorResponse;
import com.mirovel.mobile.sdk.android.library.model.entity.TokenResponse;
import unnamed.SecurePrefs;

public final class TokenManager {
    /**
     * Preferences file, named by decode, that holds only the PIN failure counter under a key also
     * built by decode.
     */
    private final Preferences storage;
    private final MirovelClientConfigModel configModel;
    /**
     * Parses and stores the id token returned by requestAccessToken; it is not used for the
     * refresh token, which goes through SecurePrefs.
     */
    private final JwksManager secureStorage;
    private final Context context;
    /**
     * Retrofit proxy built once in the constructor against configModel.getBaseUrl(); every network
     * call in this class goes through it.
     */
    private final TokenApi tokenApi;
    /**
     * Package-private so that RefreshTokenReadCallback can swap it; it may hold a token whose
     * access or refresh part is null after revokeToken or storeCredentials.
     */
    TokenResponse accessToken;
    /**
     * Set only by a successful requestClientToken and cleared by both revoke methods; it never
     * touches the user token.
     */
    private TokenResponse clientAccessToken;
    private JOSEObject idToken;

    /**
     * Both checks are needed because revokeToken keeps a TokenResponse whose access token is null.
     */
    public final boolean hasAccessToken() {
        return accessToken != null && accessToken.getAccessToken() != null;
    }

    public final boolean hasClientAccessToken() {
        return clientAccessToken != null && clientAccessToken.getAccessToken() != null;
    }

    /**
     * && binds tighter than ||, so a refresh token in SecurePrefs counts even when nothing is held
     * in memory; each call opens SecurePrefs through hasStoredData.
     */
    public final boolean hasRefreshToken() {
        return accessToken != null && accessToken.getRefreshToken() != null || hasStoredData();
    }

    /**
     * Returns null both when no token is held and after revokeToken has blanked the access token.
     */
    public final String getAccessToken() {
        if (accessToken != null) {
            return accessToken.getAccessToken();
        }
        return null;
    }

    public final String getClientAccessToken() {
        if (clientAccessToken != null) {
            return clientAccessToken.getAccessToken();
        }
        return null;
    }

    /**
     * configModel must be non-null and give a base URL before construction, because the REST
     * adapter is built here and cannot change later.
     */
    public TokenManager(MirovelClientConfigModel pConfigModel, JwksManager pSecureStorage, Context pContext) {
        configModel = pConfigModel;
        secureStorage = pSecureStorage;
        context = pContext;

        OkClient mClient = ClientProvider.getClient();
        // LogLevel.NONE turns off Retrofit's request and response logging, which would otherwise
        // include the Authorization header and token bodies.
        tokenApi = new RestAdapter.Builder()
                .setClient(mClient)
                .setEndpoint(configModel.getBaseUrl())
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build()
                .create(TokenApi.class);

        // The file name comes from decode, so changing the table entries passed here would point
        // to a different, empty preferences file.
        storage = new Preferences(pContext, decode(OBFUSCATED[19], OBFUSCATED[4], OBFUSCATED[25]));
    }

    /**
     * Exchanges an authorization code for the user token; the Basic-style header is built from the
     * caller's client id and secret.
     */
    public final void requestAccessToken(AuthorizationCodeGrant pAuthCredentials, ClientCredentials pClientCredentials,
                                         final MirovelTokenRequestHandler pHandler) {
        final String basic = new AuthorizationHeader().setClientId(pClientCredentials.getClientId()).setClientSecret(pClientCredentials.getClientSecret()).toClientCredentialsHeader();

        // Uses the requestToken overload that sends code and redirect_uri as form fields.
        tokenApi.requestToken(basic, pAuthCredentials.getGrantType(), pAuthCredentials.getCode(), pAuthCredentials.getRedirectUri(), new Callback<TokenResponse>() {
            @Override
            public final void success(TokenResponse clientAccessToken, Response response) {
                // accessToken is replaced before the id token is checked, so hasAccessToken is
                // already true while verification runs and stays true if it fails.
                accessToken = clientAccessToken;
                if (accessToken.getIdToken() != null) {
                    // The verification result arrives through this handler; both branches rebuild
                    // accessToken without its id token.
                    JOSEObject idToken = secureStorage.parseJoseObject(accessToken.getIdToken(), new IdTokenVerificationHandler() {
                        @Override
                        public final void onSuccess() {
                            // The caller is notified before the id token is stripped, so state
                            // read synchronously from the handler still holds the id token.
                            pHandler.requestSuccess();
                            // The id token has been handed over, so drop it from the access token.
                            String accessTokenType = accessToken.getTokenType();
                            int accessTokenExpiresIn = accessToken.getExpiresIn();
                            String accessTokenRefreshToken = accessToken.getRefreshToken();
                            String accessTokenBearerToken = accessToken.getAccessToken();
                            // Constructor argument order is type, access token, refresh token,
                            // expiresIn, id token; only the last one is set to null.
                            accessToken = new TokenResponse(accessTokenType, accessTokenBearerToken, accessTokenRefreshToken, accessTokenExpiresIn, null);
                        }

                        @Override
                        public final void onFailure() {
                            // A failed check is reported as a generic error, yet the received
                            // access and refresh tokens stay in accessToken.
                            pHandler.requestError();
                            // The id token has been handed over, so drop it from the access token.
                            String accessTokenType = accessToken.getTokenType();
                            int accessTokenExpiresIn = accessToken.getExpiresIn();
                            String accessTokenRefreshToken = accessToken.getRefreshToken();
                            String accessTokenBearerToken = accessToken.getAccessToken();
                            accessToken = new TokenResponse(accessTokenType, accessTokenBearerToken, accessTokenRefreshToken, accessTokenExpiresIn, null);
                        }
                    });
                    TokenManager.this.idToken = idToken;
                    secureStorage.storeJoseObject(TokenManager.this.idToken);
                } else {
                    // With no id token the response is kept exactly as received.
                    pHandler.requestSuccess();
                }
            }

            @Override
            public final void failure(RetrofitError retrofitError) {
                // No HTTP response means the request never got a status, so there is nothing more
                // specific to report than a generic error.
                if (retrofitError == null || retrofitError.getResponse() == null) {
                    pHandler.requestError();
                } else {
                    // Only 400 and 401 get specific callbacks; every other status, including 5xx,
                    // goes to requestError.
                    switch (retrofitError.getResponse().getStatus()) {
                        case 400:
                            // getBodyAs may yield null when the body cannot be converted; that
                            // case falls through to requestError below.
                            TokenErrorResponse parsedErrorBody
                                    = (TokenErrorResponse) retrofitError.getBodyAs(TokenErrorResponse.class);
                            if (parsedErrorBody != null) {

                                // equals is called on the decoded constant, so a null error field
                                // matches nothing and ends in requestError.
                                if ((decode(OBFUSCATED[29], OBFUSCATED[1], OBFUSCATED[5]).equals(parsedErrorBody.getError()))) {
                                    pHandler.requestErrorInvalidRequest();
                                } else if ((decode(81, OBFUSCATED[117], OBFUSCATED[5])).equals(parsedErrorBody.getError())) {
                                    // registerPinFailure has already stored the increased count; a
                                    // true result means the limit has not yet been reached.
                                    if (registerPinFailure()) {
                                        // The remaining-attempts value is the maximum minus the
                                        // stored count: with a maximum of 3 and a count of 1, the
                                        // handler gets 2.
                                        Integer pinFailures = storage.getInt(decode(114, -OBFUSCATED[33], -OBFUSCATED[17]), 0);
                                        pHandler.requestErrorInvalidGrant(configModel.getMaxPinFailures() - pinFailures);
                                    } else {
                                        // Drops accessToken, the SecurePrefs entry and the counter
                                        // before the handler hears of the lockout.
                                        clearStoredData();
                                        pHandler.requestErrorTooManyPinFailures();
                                    }
                                } else if ((decode(seed - 5, OBFUSCATED[15], OBFUSCATED[18])).equals(parsedErrorBody.getError())) {
                                    pHandler.requestErrorUnauthorizedClient();
                                } else if ((decode(OBFUSCATED[102], OBFUSCATED[117], OBFUSCATED[5])).equals(parsedErrorBody.getError())) {
                                    pHandler.requestErrorInvalidScope();
                                } else if ((decode(OBFUSCATED[2] + 1, OBFUSCATED[18], OBFUSCATED[18])).equals(parsedErrorBody.getError())) {
                                    pHandler.requestErrorInvalidGrantType();
                                } else {
                                    pHandler.requestError();
                                }
                            } else {
                                pHandler.requestError();
                            }
                            break;
                        case 401:
                            pHandler.requestErrorNotAuthenticated();
                            break;
                        default:
                            pHandler.requestError();
                            break;
                    }
                }
            }
        });
    }

    /**
     * accessToken must be non-null because its refresh token is read directly; after
     * storeCredentials that refresh token is null until RefreshTokenReadCallback restores it.
     */
    public final void refreshAccessToken(ClientCredentials pClientCredentials, String pGrantType, final MirovelTokenRequestHandler pHandler) {
        final String basic = new AuthorizationHeader().setClientId(pClientCredentials.getClientId()).setClientSecret(pClientCredentials.getClientSecret()).toClientCredentialsHeader();

        // Uses the three-argument overload, which sends the refresh token instead of a code and
        // redirect URI.
        tokenApi.requestToken(basic, pGrantType, accessToken.getRefreshToken(), new Callback<TokenResponse>() {
            @Override
            public final void success(TokenResponse clientAccessToken, Response response) {
                // A successful refresh resets the counter through the TokenManager held by
                // ServiceRegistry rather than through this instance.
                ServiceRegistry.getTokenManager().resetPinFailures();

                // The new response replaces the whole token, and unlike requestAccessToken no id
                // token check is made here.
                accessToken = clientAccessToken;
                pHandler.requestSuccess();
            }

            @Override
            public final void failure(RetrofitError retrofitError) {
                if (retrofitError == null || retrofitError.getResponse() == null) {
                    pHandler.requestError();
                } else {
                    // Same error mapping as requestAccessToken, including the shared PIN counter
                    // and the wipe when it runs out.
                    switch (retrofitError.getResponse().getStatus()) {
                        case 400:
                            TokenErrorResponse parsedErrorBody
                                    = (TokenErrorResponse) retrofitError.getBodyAs(TokenErrorResponse.class);
                            if (parsedErrorBody != null) {

                                if ((decode(OBFUSCATED[29], OBFUSCATED[1], OBFUSCATED[5]).equals(parsedErrorBody.getError()))) {
                                    pHandler.requestErrorInvalidRequest();
                                } else if ((decode(81, OBFUSCATED[117], OBFUSCATED[5])).equals(parsedErrorBody.getError())) {
                                    if (registerPinFailure()) {
                                        Integer pinFailures = storage.getInt(decode(114, -OBFUSCATED[33], -OBFUSCATED[17]), 0);
                                        pHandler.requestErrorInvalidGrant(configModel.getMaxPinFailures() - pinFailures);
                                    } else {
                                        clearStoredData();
                                        pHandler.requestErrorTooManyPinFailures();
                                    }
                                } else if ((decode(seed - 5, OBFUSCATED[15], OBFUSCATED[18])).equals(parsedErrorBody.getError())) {
                                    pHandler.requestErrorUnauthorizedClient();
                                } else if ((decode(OBFUSCATED[102], OBFUSCATED[117], OBFUSCATED[5])).equals(parsedErrorBody.getError())) {
                                    pHandler.requestErrorInvalidScope();
                                } else if ((decode(OBFUSCATED[2] + 1, OBFUSCATED[18], OBFUSCATED[18])).equals(parsedErrorBody.getError())) {
                                    pHandler.requestErrorInvalidGrantType();
                                } else {
                                    pHandler.requestError();
                                }
                            } else {
                                pHandler.requestError();
                            }
                            break;
                        case 401:
                            pHandler.requestErrorNotAuthenticated();
                            break;
                        default:
                            pHandler.requestError();
                            break;
                    }
                }
            }
        });
    }

    /**
     * Local state is cleared before the request goes out, so it is gone whatever the server
     * answers.
     */
    public final void revokeClientTokens(ClientCredentials pClientCredentials, final TokenRevokeHandler pHandler) {
        clearStoredData();
        clientAccessToken = null;

        final String basic = new AuthorizationHeader().setClientId(pClientCredentials.getClientId()).setClientSecret(pClientCredentials.getClientSecret()).toClientCredentialsHeader();

        // No form fields are sent; the content type is fixed by the Headers annotation on the
        // interface method.
        tokenApi.requestRevokeClientTokens(basic,
                new Callback<Response>() {
                    @Override
                    public final void success(Response result, Response response) {
                        pHandler.requestSuccess();
                    }

                    @Override
                    public final void failure(RetrofitError retrofitError) {
                        // A failure is also reported as success, so callers cannot tell from the
                        // handler whether the server revoked anything.
                        pHandler.requestSuccess();
                    }
                });
    }

    /**
     * The access token value is captured first because the request below must send it after local
     * state is blanked.
     */
    public final void revokeToken(ClientCredentials pClientCredentials, String pTokenType, final TokenRevokeHandler pHandler) {
        String accessTokenValue;

        if (accessToken != null) {
            accessTokenValue = accessToken.getAccessToken();
        } else {
            // With no user token held, the request is still sent, with a null token field.
            accessTokenValue = null;
        }

        if (accessToken != null) {
            // Keeps type and expiry, blanks the access token and id token, and keeps the refresh
            // token unless pTokenType equals a decoded constant.
            accessToken = new TokenResponse(
                    this.accessToken.getTokenType(), null,
                    (decode(seed | 0x22, OBFUSCATED[117], OBFUSCATED[15]).equals(pTokenType)) ? null : this.accessToken.getRefreshToken(),
                    this.accessToken.getExpiresIn(), null);
            // The refresh token is then always cleared, whatever pTokenType is.
            removeRefreshToken();
        }

        // The client token is dropped too, even though only the user token value is sent for
        // revocation.
        clientAccessToken = null;

        final String basic = new AuthorizationHeader().setClientId(pClientCredentials.getClientId()).setClientSecret(pClientCredentials.getClientSecret()).toClientCredentialsHeader();

        // Unlike revokeClientTokens, a failure here reaches the handler as requestError.
        tokenApi.requestRevoke(basic, accessTokenValue, pTokenType, new Callback<Response>() {
            @Override
            public final void success(Response result, Response response) {
                pHandler.requestSuccess();
            }

            @Override
            public final void failure(RetrofitError retrofitError) {
                pHandler.requestError();
            }
        });
    }

    /**
     * Used after storeCredentials has written the refresh token to SecurePrefs, and in
     * revokeToken.
     */
    private void removeRefreshToken() {
        // Copies every field except the refresh token. Callers make sure a token is held.
        accessToken = new TokenResponse(accessToken.getTokenType(), accessToken.getAccessToken(), null, accessToken.getExpiresIn(), accessToken.getIdToken());
    }

    /**
     * accessToken is nulled before the storage call, so memory is cleared even if remove throws;
     * in that case resetPinFailures is skipped.
     */
    final void clearStoredData() {
        accessToken = null;

        // A new SecurePrefs instance is created on every call; no instance is kept in a field.
        SecurePrefs mSecureStorage = new SecurePrefs(context);
        try {
            mSecureStorage.remove();
            resetPinFailures();
        } catch (Exception e) {
            Log.e(decode(seed | 0x19, OBFUSCATED[5], 38), e.getMessage(), e);
        }
    }

    /**
     * accessToken must hold a refresh token; it is stored under the PIN and then removed from
     * memory.
     */
    public final void storeCredentials(char[] pPin, CredentialsHandler pHandler) {
        try {
            SecurePrefs mSecureStorage = new SecurePrefs(context);
            mSecureStorage.put(pPin, accessToken.getRefreshToken());

            // Runs only after put succeeded; if put throws, the refresh token stays in memory.
            removeRefreshToken();

            // The PIN array is passed to CryptoUtils.wipe only on the success path; on an
            // exception this step is skipped.
            CryptoUtils.wipe(pPin);

            resetPinFailures();

            // The CredentialsHandler success callback serves here for a write as well as a read.
            pHandler.readSuccess();
        } catch (Exception e) {
            Log.e(decode(seed | 0x19, OBFUSCATED[5], 38), e.getMessage(), e);
            pHandler.readException(e);
        }
    }

    /**
     * Returns the stored value to the handler and changes no state itself;
     * RefreshTokenReadCallback as the handler is what writes it back into accessToken.
     */
    public final void readCredentials(char[] pPin, ReadCredentialsHandler pHandler) {
        try {
            SecurePrefs mSecureStorage = new SecurePrefs(context);
            pHandler.readSuccess(mSecureStorage.get(pPin));
        } catch (Exception e) {
            // Unlike storeCredentials, the exception is passed on without being logged and the PIN
            // array is not wiped.
            pHandler.readException(e);
        }
    }

    /**
     * Any storage exception is logged and treated as no stored data.
     */
    public final boolean hasStoredData() {
        try {
            SecurePrefs mSecureStorage = new SecurePrefs(context);
            return mSecureStorage.contains();
        } catch (Exception e) {
            Log.e(decode(seed | 0x19, OBFUSCATED[5], 38), e.getMessage(), e);
            return false;
        }
    }

    /**
     * Reads the counter with default 0, adds one and stores it. With a maximum of 3, counts 1 and
     * 2 return true and count 3 returns false.
     */
    private boolean registerPinFailure() {
        Integer pinFailures = storage.getInt(decode(114, -OBFUSCATED[33], -OBFUSCATED[17]), 0);
        pinFailures++;
        try {
            storage.putInt(decode(114, -OBFUSCATED[33], -OBFUSCATED[17]), pinFailures);
        } catch (Exception e) {
            Log.e(decode(seed | 0x19, OBFUSCATED[5], 38), e.getMessage(), e);
            // A failed write returns false, which callers treat as reaching the limit and then
            // wipe stored credentials.
            return false;
        }
        // Strictly less than, so the failure that makes the count equal the maximum already counts
        // as too many.
        return pinFailures < configModel.getMaxPinFailures();
    }

    /**
     * Write errors are logged and swallowed, so callers cannot tell whether the counter was reset.
     */
    public final void resetPinFailures() {
        try {
            storage.putInt(decode(114, -OBFUSCATED[33], -OBFUSCATED[17]), 0);
        } catch (Exception e) {
            Log.e(decode(seed | 0x19, OBFUSCATED[5], 38), e.getMessage(), e);
        }
    }

    /**
     * Registers the client first if ServiceRegistry reports it missing, then asks for the token
     * only after registration succeeds.
     */
    public final void getClientToken(final String pGrantType, final String[] pScopes, final MirovelTokenRequestHandler pCredentialsHandler) {
        if (ServiceRegistry.getClientRegistrationManager().isClientMissing()) {
            ServiceRegistry.getClientRegistrationManager().registerClient(new ClientRegistrationHandler() {
                @Override
                public final void registrationSuccess() {
                    requestClientToken(pGrantType, pScopes, pCredentialsHandler);
                }

                @Override
                public final void registrationError() {
                    // A registration failure is reported as a generic token error; no token
                    // request is made.
                    pCredentialsHandler.requestError();
                }
            });
        } else {
            requestClientToken(pGrantType, pScopes, pCredentialsHandler);
        }
    }

    private void requestClientToken(String pGrantType, String[] pScopes, final MirovelTokenRequestHandler pCredentialsHandler) {
        // Client credentials come from the shared ServiceRegistry, not from a caller argument as in
        // the other request methods.
        final String basic = new AuthorizationHeader().setClientId(ServiceRegistry.getClientRegistrationManager().getClientCredentials().getClientId()).setClientSecret(ServiceRegistry.getClientRegistrationManager().getClientCredentials().getClientSecret()).toClientCredentialsHeader();

        // The scope array becomes a single form field through PinValidator.join.
        String scopesString = PinValidator.join(pScopes);

        tokenApi.requestClientToken(basic, pGrantType, scopesString, new Callback<TokenResponse>() {
            @Override
            public final void success(TokenResponse clientAccessToken, Response response) {
                // Only the client token is stored; the user token and the PIN counter are left as
                // they are.
                TokenManager.this.clientAccessToken = clientAccessToken;
                pCredentialsHandler.requestSuccess();
            }

            @Override
            public final void failure(RetrofitError retrofitError) {
                if (retrofitError == null || retrofitError.getResponse() == null) {
                    pCredentialsHandler.requestError();
                } else {
                    switch (retrofitError.getResponse().getStatus()) {
                        case 400:
                            TokenErrorResponse parsedErrorBody
                                    = (TokenErrorResponse) retrofitError.getBodyAs(TokenErrorResponse.class);
                            if (parsedErrorBody != null) {

                                if ((decode(OBFUSCATED[29], OBFUSCATED[1], OBFUSCATED[5]).equals(parsedErrorBody.getError()))) {
                                    pCredentialsHandler.requestErrorInvalidRequest();
                                } else if ((decode(81, OBFUSCATED[117], OBFUSCATED[5])).equals(parsedErrorBody.getError())) {
                                    // This client-token flow also updates the shared PIN counter
                                    // and can wipe the user's stored credentials.
                                    if (registerPinFailure()) {
                                        Integer pinFailures = storage.getInt(decode(114, -OBFUSCATED[33], -OBFUSCATED[17]), 0);
                                        pCredentialsHandler.requestErrorInvalidGrant(configModel.getMaxPinFailures() - pinFailures);
                                    } else {
                                        clearStoredData();
                                        pCredentialsHandler.requestErrorTooManyPinFailures();
                                    }
                                } else if ((decode(seed - 5, OBFUSCATED[15], OBFUSCATED[18])).equals(parsedErrorBody.getError())) {
                                    pCredentialsHandler.requestErrorUnauthorizedClient();
                                } else if ((decode(OBFUSCATED[102], OBFUSCATED[117], OBFUSCATED[5])).equals(parsedErrorBody.getError())) {
                                    pCredentialsHandler.requestErrorInvalidScope();
                                } else if ((decode(OBFUSCATED[2] + 1, OBFUSCATED[18], OBFUSCATED[18])).equals(parsedErrorBody.getError())) {
                                    pCredentialsHandler.requestErrorInvalidGrantType();
                                } else {
                                    pCredentialsHandler.requestError();
                                }
                            } else {
                                pCredentialsHandler.requestError();
                            }
                            break;
                        case 401:
                            pCredentialsHandler.requestErrorNotAuthenticated();
                            break;
                        default:
                            pCredentialsHandler.requestError();
                            break;
                    }
                }
            }
        });
    }

    /**
     * Retrofit declarations whose void methods with a Callback run asynchronously and hand their
     * result to that callback.
     */
    interface TokenApi {

        @POST("/oauth/token")
        @FormUrlEncoded
        void requestToken(@Header("Authorization") String header,
                          @Field("grant_type") String grant_type,
                          @Field("code") String code,
                          @Field("redirect_uri") String redirect_uri,
                          Callback<TokenResponse> cb);

        /**
         * Same path as the code exchange; Retrofit tells the overloads apart by their parameter
         * lists, and this one posts refresh_token.
         */
        @POST("/oauth/token")
        @FormUrlEncoded
        void requestToken(@Header("Authorization") String header,
                          @Field("grant_type") String grant_type,
                          @Field("refresh_token") String refresh_token,
                          Callback<TokenResponse> cb);

        @POST("/oauth/token")
        @FormUrlEncoded
        void requestClientToken(@Header("Authorization") String header,
                                @Field("grant_type") String grant_type,
                                @Field("scope") String scope,
                                Callback<TokenResponse> cb);

        /**
         * Posts the token together with a type hint; revokeToken sends its pTokenType argument as
         * the hint.
         */
        @POST("/oauth/revoke")
        @FormUrlEncoded
        void requestRevoke(@Header("Authorization") String header,
                           @Field("token") String token,
                           @Field("token_type_hint") String token_type_hint,
                           Callback<Response> cb);

        /**
         * Has no Field parameters, so the form content type is declared explicitly in the Headers
         * annotation.
         */
        @POST("/oauth/revoke/client")
        @Headers("Content-Type: application/x-www-form-urlencoded; charset=UTF-8")
        void requestRevokeClientTokens(@Header("Authorization") String header,
                                       Callback<Response> cb);
    }

    /**
     * Delta table read by decode; call sites also pass its entries as decode arguments, so
     * changing any byte can change several strings at once, including the preference key of the
     * PIN counter.
     */
    private static final byte[] OBFUSCATED = {68, 7, 41, 119, 4, 12, 1, 1, -2, 8, 28, -22, -2, 48, -48, 3, 18, -5, 0, -1, 4, -2,
            -5, 24, -8, 6, 8, 8, -16, 16, -9, -1, 19, -11, 2, -2, -5, 24, -8, 6, 8, 8, -17, 19, -9, 2, 14, 10, -2, 1, 8,
            3, 4, 0, 1, 18, 4, 8, -5, -8, 20, -10, -3, 24, -18, -2, 12, 14, 10, 16, -17, 4, 15, -4, 0, 12, -14, 24, 4,
            8, -1, -6, 6, 7, -6, -3, -2, -5, 24, -8, 6, 8, 8, -5, -8, 20, -10, -3, 17, -49, 4, 15, 30, -31, 14, 2, -4,
            16, 2, -9, 16, -11, 14, 12, -18, 8, 7, 9, -6, 10, -2, 48, -48, 3, 18, -5, 0, -1, 4};

    /**
     * Not final; decode arguments are computed from it, so assigning it changes the strings those
     * calls produce.
     */
    private static int seed = 68;

    // Rebuilds a string from the delta table: each next character is derived from the previous one.
    private static String decode(int startIndex, int sizeKey, int startChar)
    {
        final byte[] data = OBFUSCATED;
        // index is incremented before each read, so the first delta used is at startIndex + 5.
        int index = startIndex + 4;
        // sizeKey must be below 22: 22 gives a zero-length array that the first write overflows,
        // and larger values give a negative array size.
        final int length = 22 - sizeKey;
        // The first character is 117 - startChar; the table only supplies the steps after it.
        int value = 117 - startChar;
        final byte[] chars = new byte[length];
        int i = 0;

        while (true)
        {
            index++;
            // The cast keeps the low 8 bits, so a value that drifts outside the byte range wraps
            // around.
            chars[i] = (byte) value;
            if (++i == length)
            {
                // This String constructor takes a high byte of 0, giving one character per byte in
                // the range 0 to 255; intern returns the shared instance for equal text.
                return new String(chars, 0).intern();
            }
            // Each next character is the previous one minus the table entry plus 3: with a value
            // of 100 and an entry of 12 the next character is 91.
            value = value - data[index] + 3;
        }
    }

    /**
     * Adapts a ReadCredentialsHandler to a CredentialsHandler and writes the read refresh token
     * into the manager's accessToken before reporting success.
     */
    static final class RefreshTokenReadCallback implements ReadCredentialsHandler {
        final TokenManager manager;
        final CredentialsHandler callback;

        RefreshTokenReadCallback(TokenManager tokenManager, final CredentialsHandler callback) {
            this.manager = tokenManager;
            this.callback = callback;
        }

        /**
         * The refresh token read with the PIN goes back into the held token; the other fields are kept
         * when a token is held.
         */
        @Override
        public void readSuccess(final String refreshToken) {
            final TokenResponse token = manager.accessToken;
            if (token != null) {
                manager.accessToken = new TokenResponse(token.getTokenType(), token.getAccessToken(), refreshToken, token.getExpiresIn(), token.getIdToken());
            } else {
                // With no token held, a token with only a refresh token and expiresIn 0 is
                // created, so hasAccessToken stays false while hasRefreshToken becomes true.
                manager.accessToken = new TokenResponse(null, null, refreshToken, 0, null);
            }
            callback.readSuccess();
        }

        @Override
        public void readException(final Exception exception) {
            // Errors are passed on unchanged, and the manager's accessToken is left untouched.
            callback.readException(exception);
        }
    }
}
