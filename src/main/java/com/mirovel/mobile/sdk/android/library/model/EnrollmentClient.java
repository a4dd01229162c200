/*
 * Drives device enrollment through three form-encoded POSTs (init, public key upload and
 * acknowledge), each carrying a client-credentials header built from the stored client id and
 * secret. enroll makes sure the user is authorized and then sends init. EnrollmentInitCallback,
 * EnrollmentKeyCallback and EnrollmentAckCallback chain the later calls, each reaching back into
 * this object's service, configStore, authorizationManager and context. The static helpers parse
 * and map server errors for all three callbacks, and decode rebuilds fixed strings from
 * STRING_TABLE.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;
import android.util.Base64;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationInitHandler;
import com.mirovel.mobile.sdk.android.library.handlers.EnrollmentAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Header;
import retrofit.http.POST;

import unnamed.ByteArrayPair;
import unnamed.ClientProvider;
import unnamed.Preferences;
import unnamed.AuthorizationHeader;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientConfigResponse;
import com.mirovel.mobile.sdk.android.library.model.entity.EnrollmentErrorResponse;

public final class EnrollmentClient {

    /**
     * Entries serve both as the per-character steps read by decode and, picked by index, as
     * arguments to decode, so changing one byte can alter several strings.
     */
    static final byte[] STRING_TABLE = {95, 122, -18, -89, 7, -5, -6, 7, 4, -23, 10, -8, 18, -28, 15, -17, 6, 7, 11, -12, 12, -5, -8, -7, -16, 11, 2, -19, 11, -21, 15, 3, -21, 8, -5, -8, -6, 10, -8, 18, -4, -2, 2, -4, -2, 3, -3, -11, 0, 0, 3, -7, -27, -11, 7, -7, 24, 18, -8, -4, -2, 0, -4, -2, 1, -1, -20, 28, -22, -8, 18, 4, -24, -7, -1, 7, 4, -13, 9, 3, -4, -2, -1, -4, -2, -2};
    /**
     * Not final; EnrollmentInitCallback adds 2 to it for a key-generation argument, so assigning
     * it changes that string.
     */
    static int stringOffset = 30;
    /**
     * Retrofit 1 interface: each void method with a trailing Callback runs asynchronously and
     * reports only through that callback.
     */
    interface EnrollmentService {

        @POST("/oauth/enrollment/init")
        @FormUrlEncoded
        void initEnrollment(
                @Header("Authorization") String authHeader,
                @Field("access_token") String accessToken,
                @Field("push_token") String pushToken,
                @Field("platform") String platformName,
                Callback<ClientConfigResponse> callback
        );

        @POST("/oauth/enrollment/publickey")
        @FormUrlEncoded
        void requestPublicKey(
                @Header("Authorization") String authHeader,
                @Field("identifier") String identifier,
                @Field("app_public_key") String encodedKey,
                Callback<ClientConfigResponse> enrollmentKeyCallback
        );

        @POST("/oauth/enrollment/acknowledge")
        @FormUrlEncoded
        void acknowledgeEnrollment(
                @Header("Authorization") String authHeader,
                @Field("identifier") String identifier,
                Callback<Response> ackCallback
        );
    }

    private final TokenManager accessTokenProvider;
    final EnrollmentService service;
    final ClientRegistrationManager configStore;
    final AuthorizationManager authorizationManager;
    final Context context;


    public EnrollmentClient(final MirovelClientConfigModel configModel,
                            final ClientRegistrationManager configStore,
                            final TokenManager accessTokenProvider,
                            final AuthorizationManager authorizationManager,
                            final Context context) {
        this.configStore = configStore;
        this.accessTokenProvider = accessTokenProvider;
        this.authorizationManager = authorizationManager;
        this.context = context;

        // One adapter and service per EnrollmentClient; the base URL comes from the config model,
        // and BASIC logging records request and response lines.
        final OkClient ok = ClientProvider.getClient();

        final RestAdapter adapter = new RestAdapter.Builder()
                .setClient(ok)
                .setEndpoint(configModel.getBaseUrl())
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();

        service = adapter.create(EnrollmentService.class);
    }

    public final void enroll(final String pushToken, final String[] scopes,
                             final MirovelMobileAuthEnrollmentHandler enrollmentHandler,
                             final AuthorizationInitHandler initAuthorizationHandler)
    {
        // When not authenticated, authorize first and, on success, re-enter enroll with the same
        // arguments so the authenticated branch runs with the new token.
        if (!authorizationManager.isAuthenticated())
            authorizationManager.authorize(scopes, new EnrollmentAuthorizationHandler(enrollmentHandler) {
                @Override
                public final void authorizationSuccess() {
                    enroll(pushToken, scopes, enrollmentHandler, initAuthorizationHandler);
                }
            }, initAuthorizationHandler);
        else
        {
            final String accessToken = accessTokenProvider.getAccessToken();
            final ClientCredentials clientModel = configStore.getClientCredentials();
            final String clientCredentialsAuthHeader = new AuthorizationHeader().
                    setClientId(clientModel.getClientId()).
                    setClientSecret(clientModel.getClientSecret()).
                    toClientCredentialsHeader();

            // The platform field is a fixed decoded string; the init callback keeps scopes,
            // pushToken and both handlers so it can restart enroll if the server asks for
            // re-authorization.
            service.initEnrollment(clientCredentialsAuthHeader, accessToken, pushToken, decode(65, STRING_TABLE[10], STRING_TABLE[14]),
                    new EnrollmentInitCallback(this, enrollmentHandler, scopes, pushToken, initAuthorizationHandler));
        }
    }

    public final ByteArrayPair getKeyPair()
    {
        // Same preferences name that EnrollmentKeyCallback writes to.
        return new Preferences(context, decode(37, STRING_TABLE[31], 61)).
                getObject(decode(79, STRING_TABLE[26], 49), ByteArrayPair.class);
    }

    public final byte[] getEncodedKey()
    {
        // The URL_SAFE and NO_WRAP flags must match whatever encoded the stored value.
        return Base64.decode(new Preferences(context, decode(37, STRING_TABLE[31], 61)).
                getString(decode(59, STRING_TABLE[48], STRING_TABLE[48] + 65)), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    final static EnrollmentErrorResponse parseErrorBody(final RetrofitError error, final MirovelMobileAuthEnrollmentHandler enrollmentHandler)
    {
        // No response means a network or conversion failure. A status above 409, for example 500,
        // becomes a generic error without parsing, while a status up to 409, for example 404, is
        // parsed as an error body.
        if (error.getResponse() == null || error.getResponse().getStatus() > 409) {
            enrollmentHandler.enrollmentError();
            return null;
        } else {
            try {
                // A body that cannot be converted throws a RuntimeException, which becomes a
                // generic error and a null result.
                return (EnrollmentErrorResponse) error.getBodyAs(EnrollmentErrorResponse.class);
            } catch (RuntimeException ex) {
                enrollmentHandler.enrollmentError();
            }
        }
        return null;
    }

    final static void handleErrorResponse(final MirovelMobileAuthEnrollmentHandler enrollmentHandler, final EnrollmentErrorResponse errorResponse)
    {
        // Compares the server's error code with five fixed strings in turn; a null or unknown code
        // matches none and falls through to enrollmentError.
        if (decode(STRING_TABLE[48], -STRING_TABLE[77], STRING_TABLE[48]).equals(errorResponse.getError())) {
            enrollmentHandler.enrollmentError();
        } else if (decode(STRING_TABLE[31], -STRING_TABLE[77], STRING_TABLE[48]).equals(errorResponse.getError())) {
            enrollmentHandler.enrollmentInvalidRequest();
        } else if (decode(-STRING_TABLE[29], -STRING_TABLE[77], STRING_TABLE[48]).equals(errorResponse.getError())) {
            enrollmentHandler.enrollmentInvalidClientCredentials();
        } else if (decode(40, -STRING_TABLE[77], STRING_TABLE[48]).equals(errorResponse.getError())) {
            enrollmentHandler.enrollmentDeviceAlreadyEnrolled();
        } else if (decode(43, -STRING_TABLE[77], STRING_TABLE[48]).equals(errorResponse.getError())) {
            enrollmentHandler.enrollmentUserAlreadyEnrolled();
        } else {
            enrollmentHandler.enrollmentError();
        }
    }


    // Rebuilds an obfuscated string from the byte table; each character is derived from the previous one.
    static String decode(final int amount, final int length, int shift)
    {
        // Output length is 17 minus length, so length must be at most 16; for example, length 5
        // gives 12 characters.
        final byte[] out = new byte[17 - length];
        // interval is the first STRING_TABLE index read, 83 minus amount, so amount 65 starts at
        // index 18; every read must stay inside the table.
        int interval = 83 - amount, index = 0;

        // The first character is shift plus 50; each later one is the previous running int plus
        // the next table byte plus 2, cut to a byte when stored.
        shift += 50;
        while (true) {
            out[index] = (byte) shift;
            if (index++ == out.length - 1) {
                break;
            }
            shift = shift + STRING_TABLE[interval++] + 2;
        }
        // The hibyte constructor gives each char a zero high byte, so chars stay in 0 to 255;
        // intern returns the shared instance.
        return new String(out, 0).intern();
    }
}
