/*
 * Continues enrollment once init succeeds. It generates a key pair with PgpKeyGenerator, then
 * uploads the pair's second element, URL-safe Base64 encoded, together with the identifier from
 * the init response. It hands the pair and the handshake to EnrollmentKeyCallback. On failure, one
 * server error code triggers re-authorization and a full restart of enroll, while other parsed
 * errors go to the shared mapping.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.util.Base64;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationInitHandler;
import com.mirovel.mobile.sdk.android.library.handlers.EnrollmentAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientConfigResponse;
import com.mirovel.mobile.sdk.android.library.model.entity.EnrollmentErrorResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import unnamed.ByteArrayPair;
import unnamed.PgpKeyGenerator;
import unnamed.AuthorizationHeader;

final class EnrollmentInitCallback implements Callback<ClientConfigResponse> {

    final MirovelMobileAuthEnrollmentHandler enrollmentHandler;
    final String[] scopes;
    final String pushToken;
    final AuthorizationInitHandler initAuthorizationHandler;
    final EnrollmentClient client;

    EnrollmentInitCallback(final EnrollmentClient client, final MirovelMobileAuthEnrollmentHandler enrollmentHandler, final String[] scopes, final String pushToken, final AuthorizationInitHandler initAuthorizationHandler) {
        this.client = client;
        this.enrollmentHandler = enrollmentHandler;
        this.scopes = scopes;
        this.pushToken = pushToken;
        this.initAuthorizationHandler = initAuthorizationHandler;
    }

    @Override
    public final void success(final ClientConfigResponse encryptionHandshake, final Response response) {
        // Credentials are read again here instead of being passed along, so the header uses what
        // configStore holds when the response arrives.
        final ClientCredentials clientModel = client.configStore.getClientCredentials();
        final String authHeader = new AuthorizationHeader().setClientId(clientModel.getClientId()).setClientSecret(clientModel.getClientSecret()).toClientCredentialsHeader();
        // The client secret's characters are the generator's second argument; the first comes from
        // decode with stringOffset + 2.
        final ByteArrayPair rsaKeypair = PgpKeyGenerator.generate(EnrollmentClient.decode(EnrollmentClient.STRING_TABLE[12], EnrollmentClient.STRING_TABLE[64], EnrollmentClient.stringOffset + 2), clientModel.getClientSecret().toCharArray());
        // Same flags as the decode in getEncodedKey.
        final String encodedKey = Base64.encodeToString(rsaKeypair.second(), Base64.URL_SAFE | Base64.NO_WRAP);

        // The whole key pair travels on to the next callback, which stores it only after the
        // server accepts the upload.
        client.service.requestPublicKey(authHeader, encryptionHandshake.getIdentifier(), encodedKey, new EnrollmentKeyCallback(client, rsaKeypair, encryptionHandshake, enrollmentHandler));
    }

    @Override
    public final void failure(final RetrofitError retrofitError) {
        final EnrollmentErrorResponse errorResponse = EnrollmentClient.parseErrorBody(retrofitError, enrollmentHandler);

        if (!((errorResponse) == null)) {
            // A matching code re-authorizes with the kept scopes and handlers, then calls enroll
            // again, which sends a fresh init request.
            if (EnrollmentClient.decode(EnrollmentClient.STRING_TABLE[56], -EnrollmentClient.STRING_TABLE[77], EnrollmentClient.STRING_TABLE[48]).equals(errorResponse.getError())) {
                client.authorizationManager.authorize(scopes, new EnrollmentAuthorizationHandler(enrollmentHandler) {
                    @Override
                    public final void authorizationSuccess() {
                         client.enroll(pushToken, scopes, enrollmentHandler, initAuthorizationHandler);
                    }
                }, initAuthorizationHandler);
            } else {
                EnrollmentClient.handleErrorResponse(enrollmentHandler, errorResponse);
            }
        }
    }
}
