/*
 * Turns a push-delivered Bundle into a user decision on an authentication transaction and posts
 * that decision back to the server. onBundleReceived checks the bundle, the device key pair and
 * the stored client credentials, then fetches the transaction data. parseResponse and
 * parseAuthenticationRequest decrypt and map that data to an AuthenticationRequest. The request
 * then goes to a plain confirm dialog or, for PIN types, to processRequest. Every answer encrypts
 * a hex token with cryptoKeys.getEncodedKey() and posts it through the one Retrofit service. PIN
 * retries are counted per transaction id in attemptCounts, which all callbacks of an instance
 * share.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.mirovel.mobile.sdk.android.library.handlers.ReadCredentialsHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationDialog;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithPinDialogBase;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.DialogProvider;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedInput;

import unnamed.ByteArrayPair;
import unnamed.ClientException;
import unnamed.ClientProvider;
import unnamed.CryptoUtils;
import unnamed.PgpCrypto;
import com.mirovel.mobile.sdk.android.library.handlers.PinConfirmationHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest;
import com.mirovel.mobile.sdk.android.library.model.entity.BundleEntity;

/**
 * Every callback is an anonymous inner class that captures this instance, so service, cryptoKeys,
 * pinHandler and attemptCounts are read at callback time, not at dispatch time.
 */
public final class AuthenticationRequestHandler {

  /**
   * Built once in the constructor against the configured base URL. Each of its methods takes a
   * Callback, so every call returns at once and the result arrives later.
   */
  final AuthenticationService service;
  private final ClientRegistrationManager clientStore;
  /**
   * getKeyPair().first() is the key used to decrypt fetched transaction data. getEncodedKey() is
   * the key every outgoing token is encrypted with.
   */
  final EnrollmentClient cryptoKeys;
  /**
   * Supplies hasRefreshToken, which gates the PIN path, and readCredentials, which turns an
   * entered PIN into a hex token string.
   */
  final TokenManager pinHandler;
  /**
   * Keyed by transaction id. It is set to 0 when a PIN-type request is fetched, raised by one on
   * each successful PIN read, and compared with the type's max attempts when the server rejects
   * the answer.
   */
  final HashMap<String, Integer> attemptCounts;

  /**
   * Table walked by decode(): each entry is a step between consecutive output bytes, so a string
   * is fixed by a start position, a length and a first byte value, not stored as text.
   */
  static final byte[] STRING_DATA = {113, 56, 85, -18, -13, 0, -7, 14, -10, -7, -34, 78, -68, -10, 2, 3, -10, -7, 83, -84, 13,
      1, -16, 12, -16, 83, -66, -22, 20, -9, -4, 10, -2, -11, 6, 56, 11, -68, 1, -14, 77, -79, -2, -6, 83, -73, 6,
      -14, 9, -9, 6, 68, -81, -6, 1, 10, 71, -78, 7, -15, -1, 17, -7, 1, 54, -28, -9, -4, 6, 0, 67, -85, 4, 78,
      -69, -2, 1, -16, -8, 8, -5, 83, -81, -6, 1, 10, 71, -79, -2, -6, 10, 2, -4, 5, 1, -20, 10, -7, 0, 77, -88,
      13, -12, 11, 71, -70, -20, 20, -3, -12, -5, 10, -7, 0, 77, -28, -9, -4, 6, 0, 67, -85, 4, 78, -69, -2, 1,
      -16, -8, 8, -5, 83, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -78, 7, -15, -1, 17, -7, 1,
      68, -69, -18, 15, 68, -85, 4, 78, -70, -20, 20, -3, -12, -5, 10, -7, 0, 77, -28, -9, -4, 6, 0, 67, -85, 4,
      78, -84, 13, -10, 9, 67, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -83, 12, -15, 2, 0, 0,
      -6, 13, 68, -69, -18, 15, 68, -85, 4, 78, -70, -10, 10, -16, -8, 8, -5, 10, -7, 0, 77, -70, -14, -1, 2, -4,
      2, -20, 18, -34, -6, 83, -66, 64, -87, 20, -12, 2, 4, 67, -78, -3, 12, -8, -4, 6, 68, -66, -21, 0, 11, 2,
      -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -83, 12, -13, -5, 15, -15, -2, 71, 11, -79, -2, -6, 83, -73, 6, -14,
      9, -9, 2, -6, 6, 70, -83, 12, -13, -5, 15, -15, -2, 69, -53, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0,
      32, -35, 10, -2, -8, -34, 78, -49, 8, -10, 47, -76, 5, -21, 88, -66, -22, 20, -9, -4, 10, -2, -11, 6, 68,
      -85, 4, 78, -73, 6, -14, 9, -9, 6, 68, -81, -6, 1, 10, 57, -28, -9, -4, 6, 0, 67, -85, 4, 78, -81, 14, -18,
      -2, 13, 68, -69, -2, 1, -16, -8, 8, -5, 14, 0, 67, -81, -6, 1, 10, 71, -78, 7, -15, -1, 17, -7, 1, 68, -85,
      4, 78, -78, -3, 12, -8, -4, 6, 68, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -83, 12, -13,
      -5, 15, -15, -2, 83, -88, 13, -12, 11, 71, -70, -20, 20, -3, -12, -5, 10, -7, 0, 77, -34, 78, -83, 12, -2,
      -13, 12, -15, 10, 71, -85, 4, 3, 5, -10, 77, -66, -22, 20, -9, -4, 10, -2, -11, 6, 56, 11, -68, 1, -14, 77,
      -79, -2, -6, 83, -83, 12, -15, 2, 0, 0, 9, 67, -81, 6, -6, 77, -83, 12, -13, -5, 11, -10, 12, 0, 67, -66,
      -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -83, 12, -13, -5, 15, -15, -2, 69, -46, -1, 2, -4, 81,
      -80, 11, -1, -19, 2, -1, 12, 0, 67, -69, -18, 2, 8, -6, 6, 70, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20,
      10, -7, 0, 77, -78, 7, -15, -1, 17, -7, 1, 68, -81, 14, -18, -2, 9, -6, 6, 58, 11};
  /**
   * Passed as decode's offset for the log tag, and masked with constants to pick the start of some
   * messages. The field is mutable and static, so changing it changes every string derived from
   * it.
   */
  static int stringOffset = 218;

  public AuthenticationRequestHandler(final MirovelClientConfigModel configModel, final TokenManager pinHandler,
                                      final ClientRegistrationManager clientStore, final EnrollmentClient cryptoKeys) {

    final OkClient client = ClientProvider.getClient();

    // Calls through this adapter are not logged: they carry client ids and encrypted tokens.
    service = new RestAdapter.Builder()
        .setClient(client)
        .setEndpoint(configModel.getBaseUrl())
        .setLogLevel(RestAdapter.LogLevel.NONE)
        .build().create(AuthenticationService.class);

    this.pinHandler = pinHandler;

    this.cryptoKeys = cryptoKeys;
    this.clientStore = clientStore;

    attemptCounts = new HashMap<>();
  }

  /**
   * Each guard below logs at debug level and returns without any network call, so a bundle that
   * fails a check leaves no trace on the server.
   */
  public final void onBundleReceived(final Bundle msg) {

    // The bundle must carry the key whose name decode yields. Without it the bundle is ignored
    // before any entity is built.
    if (!msg.containsKey(decode(513, -STRING_DATA[522], STRING_DATA[21]))) {
      Log.d(decode(stringOffset, STRING_DATA[51], -STRING_DATA[313]), decode(281, 23, -STRING_DATA[27]));
      return;
    }

    final BundleEntity transaction = new BundleEntity(msg);


    // The primary value is used as the transaction id, so an empty string counts as absent.
    if (transaction.getPrimaryValue() == null || transaction.getPrimaryValue().isEmpty()) {
      Log.d(decode(stringOffset, STRING_DATA[51], -STRING_DATA[313]), decode(281, 23, -STRING_DATA[27]));
      return;
    }

    // The key pair is checked before fetching because the response can only be decrypted with
    // key.first(). Fetching without it would just waste a round trip.
    final ByteArrayPair key = cryptoKeys.getKeyPair();
    if (key == null || key.first() == null) {
      Log.d(decode(stringOffset, STRING_DATA[51], -STRING_DATA[313]), decode(stringOffset & 0x3ec, 51, -STRING_DATA[27]));
      return;
    }

    // The client secret is needed later as the char argument of PgpCrypto.decrypt, so it is
    // checked here as well.
    final ClientCredentials clientInfo = clientStore.getClientCredentials();
    if (clientInfo == null || clientInfo.getClientSecret() == null) {
      Log.d(decode(stringOffset, STRING_DATA[51], -STRING_DATA[313]),
          decode(stringOffset | 0x121, STRING_DATA[312] - 1, -STRING_DATA[27]));
      return;
    }

    final String transactionId = transaction.getPrimaryValue();
    // Read from the store again, not from clientInfo. It is sent as the client_id query parameter.
    final String clientId = clientStore.getClientCredentials().getClientId();

    service.fetchAuthenticationMessage(transactionId, clientId,
        new Callback<Response>() {
          @Override
          public void success(final Response body, final Response response) {
            Log.d(decodeFetch(129, FETCH_STRING_DATA[72], 92),
                decodeFetch(173, FETCH_STRING_DATA[72], FETCH_STRING_DATA[113]) + transactionId);

            // parseResponse reads the key and credentials again at callback time. A null result
            // covers every failing stage, and no answer is posted for it.
            final AuthenticationRequest authenticationRequest = parseResponse(response.getBody());
            if (authenticationRequest == null) {
              Log.e(decodeFetch(129, FETCH_STRING_DATA[72], 92),
                  decodeFetch(110, FETCH_STRING_DATA[64], FETCH_STRING_DATA[5]));
              return;
            }

            // PIN types go through processRequest with their counter reset. All other types get a
            // single confirm/cancel dialog whose outcome goes straight to answerRequest.
            if (authenticationRequest.getType().isPinRequired()) {
                // Resetting to 0 here means that a transaction id delivered again starts its
                // attempt count over.
                attemptCounts.put(authenticationRequest.getTransactionId(), 0);
                processRequest(authenticationRequest);
            } else {
              // Confirm posts authenticated=true and cancel posts false. Both send the request's
              // own token through answerRequest.
              DialogProvider.getInstance().getConfirmationDialog()
                  .showDialog(authenticationRequest.getMessage(), authenticationRequest.getType().getNotificationType(), new ConfirmationDialog
                  .ConfirmationDialogHandler() {

                @Override
                public void confirmed() {
                  answerRequest(authenticationRequest.getTransactionId(), authenticationRequest.getToken(), true);
                }

                @Override
                public void canceled() {
                  answerRequest(authenticationRequest.getTransactionId(), authenticationRequest.getToken(), false);
                }
              });
            }
          }

          @Override
          public void failure(final RetrofitError error) {
            // A failed fetch is only logged: no dialog is shown and no answer is posted.
            Log.w(decodeFetch(129, FETCH_STRING_DATA[72], 92),
                decodeFetch(FETCH_STRING_DATA[5], FETCH_STRING_DATA[5], FETCH_STRING_DATA[39]) + transactionId
                    + decodeFetch(fetchStringOffset | 0x2a, FETCH_STRING_DATA[117], FETCH_STRING_DATA[117] | 0x61)
                    + error.getMessage());
          }
        });

  }

  /**
   * Bridges the Retrofit body to the static parser. A null key or credentials object is passed on
   * as null, so the parser can reject it.
   */
  private AuthenticationRequest parseResponse(final TypedInput body) {
    try {
      // The cast requires body.in() to yield a ByteArrayInputStream.
      final ByteArrayInputStream data = (ByteArrayInputStream) body.in();
      final ByteArrayPair key = cryptoKeys.getKeyPair();
      final ClientCredentials clientInfo = clientStore.getClientCredentials();
      return parseAuthenticationRequest(data,
          key == null ? null : key.first(), clientInfo == null ? null : clientInfo.getClientSecret());
    } catch (final IOException e) {
      // An IOException from reading the body gives null, which the fetch callback reports as an
      // unparseable request.
      Log.d(decode(stringOffset, STRING_DATA[51], -STRING_DATA[313]),
          decode(STRING_DATA[5], STRING_DATA[5] | 0x21, (STRING_DATA[5] | 0x21) - 2), e);
      return null;
    }
  }

  /**
   * Pipeline: JSON envelope, then a Base64 field, then decryption with the device key and the
   * client id as chars, then Gson into the request entity. Any failing stage logs and returns
   * null, and the later stages are not run; a missing device key or client id gives null before
   * any stage runs.
   */
  private static AuthenticationRequest parseAuthenticationRequest(final ByteArrayInputStream data,
                                                                  final byte[] cryptoKeys,
                                                                  final String clientId) {
    // The device key or the client info may have been cleared while the request was fetched.
    if (cryptoKeys == null || clientId == null) {
      return null;
    }
    // readStream joins lines without separators. JSON whose line breaks fall between tokens parses
    // the same after this.
    final String msgResponse = readStream(data);

    JSONObject responseObject = null;
    try {
      responseObject = new JSONObject(msgResponse);
    } catch (final JSONException e) {
      Log.d(decode(stringOffset, STRING_DATA[51], -STRING_DATA[313]), decode(402, 29, 30) + e.getMessage());
      return null;
    }

    String encryptedData = null;
    try {
      // The encrypted payload is a string field of the envelope, named by decode. A missing field
      // throws JSONException and gives null.
      encryptedData = responseObject.getString(decode(284, STRING_DATA[18], STRING_DATA[5]));
    } catch (final JSONException e) {
      Log.d(decode(stringOffset, STRING_DATA[51], -STRING_DATA[313]), decode(402, 29, 30) + e.getMessage());
      return null;
    }

    // Base64.DEFAULT accepts standard-alphabet input with line breaks.
    final byte[] encryptedMessage = Base64.decode(encryptedData, Base64.DEFAULT);
    byte[] plaintext = null;
    try {
      // clientId holds what parseResponse passed, which is the stored client secret. It goes to
      // decrypt as a char array together with the device key bytes.
      plaintext = PgpCrypto.decrypt(encryptedMessage, cryptoKeys, clientId.toCharArray());
    } catch (final ClientException e) {
      Log.d(decode(stringOffset, STRING_DATA[51], -STRING_DATA[313]), decode(452, 36, 30) + e.getMessage());
      return null;

    }
    // Decoded with the platform default charset.
    final String jsonBundle = new String(plaintext);

    try {
      final Gson gson = new Gson();
      // Gson fills AuthenticationRequest from the decrypted JSON. Only JsonParseException is
      // caught here.
      return gson.fromJson(jsonBundle, AuthenticationRequest.class);
    } catch (final JsonParseException e) {
      Log.d(decode(stringOffset, STRING_DATA[51], -STRING_DATA[313]),
          decode(165, STRING_DATA[5], STRING_DATA[5] | 0x1e) + e.getMessage());
      return null;
    }
  }

  /**
   * Reads the whole stream into one string with line terminators removed. On an IOException it
   * prints the stack trace and returns null.
   */
  private static String readStream(final ByteArrayInputStream in) {

    String readLine = null;
    final StringBuilder builder = new StringBuilder();
    try {
      // InputStreamReader without a charset uses the platform default.
      final BufferedReader reader = new BufferedReader(new InputStreamReader(in));

      while ((readLine = reader.readLine()) != null) {
        builder.append(readLine);
      }
    } catch (final IOException e) {
      e.printStackTrace();

      return null;
    }

    return builder.toString();
  }

  /**
   * Runs once per fetched PIN request, and again from the answer's failure callback. Each pass
   * shows the PIN dialog again with the current count from attemptCounts.
   */
  private void processRequest(final AuthenticationRequest authenticationRequest) {

    // Without a refresh token no PIN can be checked, so the transaction is rejected at once with
    // the request's token and authenticated=false.
    if (!pinHandler.hasRefreshToken()) {
      Log.d(decode(stringOffset, STRING_DATA[51], -STRING_DATA[313]),
          decode(-STRING_DATA[41], STRING_DATA[58], -STRING_DATA[27]));
      answerRequest(authenticationRequest.getTransactionId(), authenticationRequest.getToken(), false);
      return;
    }

    final ConfirmationWithPinDialogBase confirmationWithPinDialog = DialogProvider.getInstance().getConfirmationWithPinDialog();

    // The count and the type's max attempts are handed to the dialog together. A missing entry
    // counts as 0.
    final int attemptCounter = attemptCounts.containsKey(authenticationRequest.getTransactionId()) ? attemptCounts.get
        (authenticationRequest.getTransactionId()) : 0;
    final String inputData = authenticationRequest.getMessage();

    confirmationWithPinDialog.showDialog(inputData, attemptCounter, authenticationRequest.getType().getMaxAttempts(),
        new PinConfirmationHandler() {
          @Override
          public void confirmed(final char[] pin) {
            // readSuccess receives a hex token derived from the PIN. readException rejects the
            // transaction.
            pinHandler.readCredentials(pin, new ReadCredentialsHandler() {
              @Override
              public void readSuccess(final String token) {
                int attemptCount = attemptCounts.containsKey(authenticationRequest.getTransactionId()) ? attemptCounts.get
                    (authenticationRequest.getTransactionId()) : 0;
                // The count is raised before the network call so that the failure callback sees
                // this attempt. With max 3: the first read gives 1 and a failure shows the dialog
                // again, the second gives 2, the third gives 3, and a failure then stops.
                attemptCount += 1;
                attemptCounts.put(authenticationRequest.getTransactionId(), attemptCount);

                String encodedToken = null;
                String encodedPersonalisedKey = null;
                    try {
                      // Both hex values are encrypted with the same encoded key. URL_SAFE|NO_WRAP
                      // swaps + and / for - and _ and omits line breaks, so the results fit in
                      // form fields.
                      final byte[] plainToken = CryptoUtils.fromHex(authenticationRequest.getToken());
                      final byte[] encryptedToken = PgpCrypto.encrypt(plainToken, cryptoKeys.getEncodedKey());
                      encodedToken = Base64.encodeToString(encryptedToken, Base64.URL_SAFE | Base64.NO_WRAP);

                      final byte[] plainPersonalizedKey = CryptoUtils.fromHex(token);
                      final byte[] encryptedPersonalizedKey = PgpCrypto.encrypt(plainPersonalizedKey, cryptoKeys.getEncodedKey());
                      encodedPersonalisedKey = Base64
                          .encodeToString(encryptedPersonalizedKey, Base64.URL_SAFE | Base64.NO_WRAP);
                    } catch (final ClientException e) {
                      Log.e(decode(stringOffset, STRING_DATA[51], -STRING_DATA[313]), decode(345, 25, 30) + e.getMessage());
                      // When encryption fails nothing is posted and the dialog is not shown again.
                      // The count stays raised.
                      return;
                    }

                // This always sends authenticated=true. The encrypted key derived from the PIN
                // travels in the refreshToken form field.
                service.answerAuthenticationRequestWithPin(authenticationRequest.getTransactionId(), encodedToken, encodedPersonalisedKey, true,
                    new Callback<Response>() {

                      @Override
                      public void success(final Response formRes, final Response response) {
                        // Success only logs. The attemptCounts entry is left as it is.
                        Log.d(decodePinAnswer(PIN_ANSWER_STRING_DATA[1], -PIN_ANSWER_STRING_DATA[90],
                                PIN_ANSWER_STRING_DATA[116]).intern(),
                            decodePinAnswer(PIN_ANSWER_STRING_DATA[1], PIN_ANSWER_STRING_DATA[1],
                                PIN_ANSWER_STRING_DATA[1] | 0x31).intern());
                      }

                      @Override
                      public void failure(final RetrofitError retrofitError) {
                        // Compares the count raised in readSuccess with the type's maximum. Once
                        // the maximum is reached the flow ends silently, with no reject posted.
                        final int attemptCount = attemptCounts.containsKey(authenticationRequest.getTransactionId()) ? attemptCounts.get
                            (authenticationRequest.getTransactionId()) : 0;
                        if (attemptCount >= authenticationRequest.getType().getMaxAttempts()) {
                          Log.d(decodePinAnswer(PIN_ANSWER_STRING_DATA[1], -PIN_ANSWER_STRING_DATA[90],
                                  PIN_ANSWER_STRING_DATA[116]).intern(),
                              decodePinAnswer(PIN_ANSWER_STRING_DATA[28], PIN_ANSWER_STRING_DATA[28] | 0x28,
                                  PIN_ANSWER_STRING_DATA[1]).intern());
                          return;
                        }
                        // Shows the PIN dialog again, and with it the whole confirm, read and
                        // answer chain, for the same request.
                        processRequest(authenticationRequest);
                      }
                    });
              }

              @Override
              public void readException(final Exception exception) {
                // Each argument of the tag call is one less than in the message call. The two
                // strings therefore start at different table positions and differ in length.
                final int tagKey = PIN_READ_STRING_DATA[20] - 1;
                Log.d(decodePinRead(tagKey, tagKey, tagKey).intern(),
                    decodePinRead(PIN_READ_STRING_DATA[20], PIN_READ_STRING_DATA[20], PIN_READ_STRING_DATA[20]).intern());
                // A failed PIN read rejects the transaction with the original token, and the
                // attempt count is left as it is.
                answerRequest(authenticationRequest.getTransactionId(), authenticationRequest.getToken(), false);
              }
            });
          }

          @Override
          public void canceled() {
            // Cancelling the PIN dialog rejects the transaction outright.
            answerRequest(authenticationRequest.getTransactionId(), authenticationRequest.getToken(), false);
          }
        });
  }

  /**
   * Common reject/approve path, used by the plain dialog, the missing refresh token case, a failed
   * PIN read and a cancelled PIN dialog. The hex token is decoded, encrypted with the encoded key
   * and sent as URL-safe Base64 without line breaks.
   */
  private void answerRequest(final String authenticationTransactionId, final String token, final boolean authenticated) {
    String encodedData = null;
    try {
      final byte[] plaintext = CryptoUtils.fromHex(token);
      final byte[] encryptedData = PgpCrypto.encrypt(plaintext, cryptoKeys.getEncodedKey());
      encodedData = Base64.encodeToString(encryptedData, Base64.URL_SAFE | Base64.NO_WRAP);
    } catch (final ClientException e) {
      Log.e(decode(stringOffset, STRING_DATA[51], -STRING_DATA[313]), decode(345, 25, 30) + e.getMessage());
      // When encryption fails no request is posted, so the server gets no answer for this
      // transaction.
      return;
    }

    // The outcome is only logged, with the sent flag appended on success. A failed post is not
    // retried.
    service.answerAuthenticationRequest(authenticationTransactionId, encodedData, authenticated, new Callback<Response>() {
      @Override
      public void success(final Response body, final Response response) {
        Log.d(decodeAnswer(ANSWER_STRING_DATA[45], ANSWER_STRING_DATA[26], -ANSWER_STRING_DATA[8]).intern(),
            decodeAnswer(ANSWER_STRING_DATA[45], ANSWER_STRING_DATA[21], ANSWER_STRING_DATA[21] | 0x1c).intern()
                + authenticated);
      }

      @Override
      public void failure(final RetrofitError error) {
        Log.e(decodeAnswer(ANSWER_STRING_DATA[45], ANSWER_STRING_DATA[26], -ANSWER_STRING_DATA[8]).intern(),
            decodeAnswer(ANSWER_STRING_DATA[45], ANSWER_STRING_DATA[45], ANSWER_STRING_DATA[34]).intern()
                + error.getMessage());
      }
    });

  }

  /**
   * Retrofit 1 interface. Both POST methods hit the same answer path as form-encoded bodies, and
   * the PIN variant adds a refreshToken field.
   */
  interface AuthenticationService {

    /**
     * The transaction id fills the path segment and the client id is sent as the client_id query
     * parameter. The raw Response is requested so the body stream can be parsed by hand.
     */
    @GET("/oauth/authenticate/transaction/{transaction_id}/data")
    void fetchAuthenticationMessage(@Path("transaction_id") final String transactionId, @Query("client_id") final String clientId, Callback<Response> response);

    /**
     * Sends the encrypted token and the user's decision as form fields.
     */
    @POST("/oauth/authenticate/transaction/{transactionId}/answer")
    @FormUrlEncoded
    void answerAuthenticationRequest(@Path("transactionId") final String transactionId, @Field("token") final String data,
                                     @Field("authenticated") final boolean authenticated, Callback<Response> response);

    /**
     * Used only after a successful PIN read, which always passes authenticated=true.
     */
    @POST("/oauth/authenticate/transaction/{transactionId}/answer")
    @FormUrlEncoded
    void answerAuthenticationRequestWithPin(@Path("transactionId") final String transactionId, @Field("token") final String data,
                                            @Field("refreshToken") final String refreshToken, @Field("authenticated") final boolean authenticated, Callback<Response> response);
  }

  // Rebuilds an obfuscated string from STRING_DATA.
  private static String decode(final int offset, final int length, final int seed) {
    // Output length is 87 - length, the walk starts at table index 517 - offset, and the first
    // byte is 100 - seed. Each following byte is the previous one minus the next table entry minus
    // 1.
    int index = 0;
    // The first byte is written before the end check, so size must be at least 1 and the walk must
    // stay inside STRING_DATA. Otherwise an array exception is thrown.
    final int size = 87 - length;
    final byte[] data = STRING_DATA;
    // For example, offset 513 starts the walk at index 4.
    int position = 517 - offset;
    int value = 100 - seed;
    final byte[] out = new byte[size];
    while (true) {
      out[index++] = (byte) value;
      if (index == size) {
        // The String constructor with hibyte 0 maps each byte b to the char b & 0xff. The result
        // is interned, so repeated calls return one shared instance.
        return new String(out, 0).intern();
      }
      final byte delta = data[position];
      position++;
      value = value - delta - 1;
    }
  }

  /**
   * Step table for decodeFetch, in the same form as STRING_DATA but with its own start and length
   * formulas.
   */
  private static final byte[] FETCH_STRING_DATA = {90, -104, 74, 76, 53, 0, -11, -2, 10, 7, -10, -5, -1, 20, -10, 7, 0, -77, 78, -7,
      15, 1, -17, 7, -1, -68, 84, 3, -17, 1, 3, 15, 1, -12, 16, -8, 1, 14, -88, 71, 0, 16, -16, 6, -2, 0, -55,
      -11, 53, 0, -11, -2, 10, 7, -10, -5, -1, 20, -10, 7, 0, -32, 35, -10, 2, 8, -25, 34, -1, 16, 8, -8, 5, -10,
      6, -6, -70, 85, -11, -2, -68, 75, 10, -3, 0, -77, 83, -12, 15, -2, 0, 0, 6, -13, -68, 69, 6, -4, -67, 79, 2,
      6, -83, 83, -12, 15, 3, -8, 9, -83, 74, 6, -77, 66, -64, 87, -20, 12, -2, -4, -67, 78, 3, -12, 8, 4, -6,
      -68, 66, 21, 0, -11, -2, 10, 7, -10, -5, -1, 20, -10, 7, 0, -77, 83, -12, 13, 5, -15, 15, 2, -71, -11, 74,
      -1, 8, 2, 4, -8, 6, -6, -70, 85, -11, -2, -68, 81, 6, -1, -10, -71, 78, -7, 15, 1, -17, 7, -1, 28, 9, 4, -6,
      0, -67, 85, -4, -78, 71, 0, 16, -16, 6, -71, 66, 21, 0, -11, -2, 10, 7, -10, -5, -1, 20, -10, 7, 0, -77, 78,
      -7, 15, 1, -17, 7, -1, -56, -11};
  /**
   * In the shown code it is used once, masked with 0x2a, to place a fragment of the fetch failure
   * message.
   */
  private static int fetchStringOffset = 69;

  // Rebuilds an obfuscated string from FETCH_STRING_DATA.
  private static String decodeFetch(final int offset, final int base, final int length) {
    // The first byte is 70 - base, the size is 111 - length and the walk starts at 176 - offset.
    // Each further byte adds the next entry minus 1.
    int value = 70 - base;
    int position = 176 - offset;
    final int size = 111 - length;
    final byte[] out = new byte[size];
    int index = 0;
    while (true) {
      out[index] = (byte) value;
      if (index == size - 1) {
        return new String(out, 0).intern();
      }
      // The position moves before the read, so the first step comes from index 177 - offset. For
      // example, offset 129 starts at 46 and reads its first step from 47.
      position++;
      index++;
      value = value + FETCH_STRING_DATA[position] - 1;
    }
  }

  /**
   * Step table for decodePinRead, whose arguments are scaled, so small values already reach far
   * into it.
   */
  private static final byte[] PIN_READ_STRING_DATA = {118, -32, -31, 78, 52, -1, -12, -3, 9, 6, -11, -6, -2, 19, -11, 6, -1, -33, 34,
      -11, 1, 7, 27, 8, 3, -7, -1, -68, 84, -5, -79, 71, -2, 15, -84, 82, -13, 1, 12, -13, 14, -11, -72, 84, -5,
      -4, -6, 9, -64};

  // Rebuilds an obfuscated string from PIN_READ_STRING_DATA.
  private static String decodePinRead(final int offset, final int base, final int length) {
    // Arguments are scaled: the start index is offset*18+4, the size is length*9+19 and the first
    // byte is 5*base+65. Each further byte adds the entry at the current position.
    int position = offset * 18 + 4;
    final int size = length * 9 + 19;
    int value = 5 * base + 65;
    final byte[] out = new byte[size];
    int index = -1;
    while (true) {
      index++;
      out[index] = (byte) value;
      if (index == size - 1) {
        // Unlike decode and decodeFetch, this does not intern the result. Callers call intern()
        // themselves.
        return new String(out, 0);
      }
      value = value + PIN_READ_STRING_DATA[position];
      position++;
    }
  }

  /**
   * Step table for decodePinAnswer, in which each entry is subtracted.
   */
  private static final byte[] PIN_ANSWER_STRING_DATA = {34, 0, 76, 37, -45, -5, -4, 18, -13, 82, -83, 14, -9, 10, 68, -83, -2, 18, 0, -2,
      -14, 0, 13, -15, 9, 0, -13, -52, 1, 12, 3, -9, -6, 11, 6, 2, -19, 11, -6, 1, 33, -34, 11, -1, -7, -25, 13,
      -1, -10, 7, 69, -84, 5, 79, -67, -12, 2, -3, 4, 7, -15, 15, 69, -65, -20, 1, 12, 3, -9, -6, 11, 6, 2, -19,
      11, -6, 1, 78, -87, 14, -11, 12, 72, -80, 7, -5, 66, 12, -77, 12, -23, 88, -65, -11, 0, -3, -8, 18, 1, 68,
      -65, -19, 0, 15, -8, -3, -4, 1, 83, -82, 13, 4, -2, -5, 3, 1, 54};

  // Rebuilds an obfuscated string from PIN_ANSWER_STRING_DATA.
  private static String decodePinAnswer(final int base, final int offset, final int length) {
    // The first byte is base*20+65, the size is 73 - length and the walk starts at offset + 4.
    // Each further byte subtracts the entry at the current position.
    int index = 0;
    int value = base * 20 + 65;
    int position = offset + 4;
    final int size = 73 - length;
    final byte[] out = new byte[size];
    while (true) {
      out[index++] = (byte) value;
      if (index == size) {
        return new String(out, 0);
      }
      // The position moves after the read, so the first step comes from index offset + 4 itself.
      value = value - PIN_ANSWER_STRING_DATA[position];
      position++;
    }
  }

  /**
   * Step table for decodeAnswer, in which each entry is subtracted.
   */
  private static final byte[] ANSWER_STRING_DATA = {65, 32, 37, -103, -45, -5, -4, 18, -13, 82, -38, -27, -8, -3, 7, 1, 42, 26,
      -52, 1, 12, 3, -9, -6, 11, 6, 2, -19, 11, -6, 1, 33, -34, 11, -1, -7, -45, -5, -4, 18, -13, 82, -51,
      -34, 18, 0, -2, -14, 0, 71, 12, -83, 14, -9, 10, 68};

  // Rebuilds an obfuscated string from ANSWER_STRING_DATA.
  private static String decodeAnswer(final int base, final int length, final int offset) {
    // The first byte is 3*base+65 and the size is 2*length+15, so the output length is always odd.
    int index = 0;
    int position = offset + 4;
    int value = 3 * base + 65;
    final int size = 2 * length + 15;
    final byte[] out = new byte[size];
    while (true) {
      // The position moves at the top of each pass, so the first step is read from index offset +
      // 5, not offset + 4.
      position++;
      out[index] = (byte) value;
      if (index == size - 1) {
        return new String(out, 0);
      }
      index++;
      value = value - ANSWER_STRING_DATA[position];
    }
  }
}
