/*
 * Finishes the key exchange. On success it stores the server's public key and the Gson JSON of the
 * generated pair under the same preferences name EnrollmentClient reads, then sends acknowledge
 * with the handshake identifier. Failures use EnrollmentClient's shared parsing and mapping. A
 * private decode over its own table supplies the two preference keys.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.google.gson.Gson;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientConfigResponse;
import com.mirovel.mobile.sdk.android.library.model.entity.EnrollmentErrorResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import unnamed.ByteArrayPair;
import unnamed.Preferences;
import unnamed.AuthorizationHeader;

final class EnrollmentKeyCallback implements Callback<ClientConfigResponse> {

    final ByteArrayPair keyPair;
    final ClientConfigResponse handshake;
    final MirovelMobileAuthEnrollmentHandler enrollmentHandler;
    final EnrollmentClient client;



    EnrollmentKeyCallback(final EnrollmentClient client,
                          final ByteArrayPair keyPair,
                          final ClientConfigResponse handshake,
                          final MirovelMobileAuthEnrollmentHandler enrollmentHandler) {
        this.client = client;
        this.keyPair = keyPair;
        this.handshake = handshake;
        this.enrollmentHandler = enrollmentHandler;
    }

    @Override
    public final void success(final ClientConfigResponse publicKey, final Response response) {
        // Both writes happen before the acknowledge call, so the keys remain stored even if
        // acknowledge later fails.
        Preferences sharedPreferences = new Preferences(client.context, EnrollmentClient.decode(37, EnrollmentClient.STRING_TABLE[31], 61));
        sharedPreferences.put(decode(LOCAL_STRING_TABLE[5], LOCAL_STRING_TABLE[6], LOCAL_STRING_TABLE[6]).intern(), publicKey.getServerPublicKey());
        sharedPreferences.put(decode(LOCAL_STRING_TABLE[6], LOCAL_STRING_TABLE[5], LOCAL_STRING_TABLE[5]).intern(), new Gson().toJson(keyPair));

        final ClientCredentials clientModel = client.configStore.getClientCredentials();
        final String authHeader = new AuthorizationHeader()
                .setClientId(clientModel.getClientId())
                .setClientSecret(clientModel.getClientSecret())
                .toClientCredentialsHeader();

        client.service.acknowledgeEnrollment(authHeader, handshake.getIdentifier(), new EnrollmentAckCallback(client, enrollmentHandler));
    }

    @Override
    public final void failure(final RetrofitError error) {
        // Only a parsed body reaches the mapping; parseErrorBody has already reported every other
        // case.
        EnrollmentErrorResponse errorResponse = EnrollmentClient.parseErrorBody(error, enrollmentHandler);

        if (!((errorResponse) == null)) {
            EnrollmentClient.handleErrorResponse(enrollmentHandler, errorResponse);
        }
    }




    private final static byte[] LOCAL_STRING_TABLE  = {76, -106, 71, -36, -12, 0, 1, -12, -9, 18, -15, 3, -23, 23, -20, 12, -11,
            -12, 11, -16, -7, 14, -16, 16, -20, -8, 16, -13, 0, 3, 1, -15, 3, -23};

    // Rebuilds an obfuscated string from the local byte table; each character is derived from the previous one.
    private static String decode(final int tableSeed, final int startSeed, final int lengthSeed) {
        // Length is 2 × lengthSeed + 15, so lengthSeed 0 gives 15 characters and lengthSeed 1
        // gives 17.
        byte[] out = new byte[lengthSeed * 2 + 15];
        int i = 0;
        // The first byte is startSeed × 16 + 99; each later byte is the previous value minus the
        // next table entry minus 3, cut to a byte on store.
        int b = (startSeed << 4) + 99;
        // index is incremented before each read, so the first entry read is 18 − 14 × tableSeed;
        // tableSeed 1 starts at index 4.
        int index = 17 - 14 * tableSeed;
        while (true) {
            out[i] = (byte) b;
            if (i == out.length - 1)
                return new String(out, 0);
            index++;
            b = b - LOCAL_STRING_TABLE[index] - 3;
            i++;
        }
    }
}
