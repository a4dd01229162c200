/*
 * Keeps the SDK's client id and secret: it loads them from Preferences when constructed, replaces
 * them through a two-step registration with the server, and checks them with a validation call.
 * Registration fetches a challenge and answers it with a value computed by OcraResponseGenerator
 * from the app secret and that challenge. On success it stores the returned id and secret, holds
 * them in memory and passes them to JwksManager. All network calls are asynchronous Retrofit
 * callbacks that report to the handler passed in, and those callbacks change the shared
 * credentials and attempt counter.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;
import android.util.Log;

import com.mirovel.mobile.sdk.android.library.handlers.ClientValidationHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientConfig;
import com.mirovel.mobile.sdk.android.library.model.entity.ChallengeResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;

import unnamed.DeviceIdProvider;
import unnamed.Preferences;
import unnamed.OcraResponseGenerator;
import unnamed.ServiceRegistry;
import unnamed.ClientProvider;
import com.mirovel.mobile.sdk.android.library.handlers.ClientRegistrationHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientConfigResponse;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientRegistration;
import unnamed.AuthorizationHeader;

public final class ClientRegistrationManager
{

  private final DeviceIdProvider deviceIdProvider;

  private final MirovelClientConfigModel configModel;

  final JwksManager jwksManager;

  private final ClientRegistrationApi api;

  final Preferences storage;

  /**
   * Null when either stored value is missing or empty, and after clearClient; isClientMissing
   * reports exactly this state.
   */
  ClientCredentials clientCredentials;

  /**
   * Counts validation requests sent since the last successful validation; validateClient reads it
   * to stop repeated retries.
   */
  private int validationAttempts = 0;

  /**
   * Source bytes for decode, which makes each preference name, key and log text from them.
   */
  static final byte[] DATA = {29, -26, -96, 75, -2, -10, 1, 1, 4, -6, -39, 40, -4, -5, 8, 5, -50, 46, -14, -2, 0, 8, 5, -12, -9, 10, 6, 34, -1, 0, -81, 67, 0, 14, -16, -3, 16, -16, -2, -69, 72, 4, -79, 85, -22, 10, -4, -6, -4, 18, -12, 5, -2, -79, 78, -10, -71, 66, 8, -4, -5, 8, 5, -85, 66, 14, -14, -2, 0, 8, 5, -12, -9, 10, 6, -84, 67, 16, -17, -70, 83, -6, -80, 66, 11, -2, 5, -12, 4, 6, -17, 13, -84, 69, -6, 7, 2, 8, -4, -14, -2, -10, 1, 1, 4, -6, -39, 40, -4, -5, 8, 5, -50, 46, -14, -2, 0, 8, 5, -12, -9, 10, 6, -49, 40, -4, -5, 8, 5, -34, 17, -3, 14, -14, 14, -2, 14, -6, 33, -12, 0, 6, -2, -10, 1, 1, 4, -6, -39, 40, -4, -5, 8, 5, -50, 46, -14, -2, 0, 8, 5, -12, -9, 10, 6, -49, 40, -4, -5, 8, 5, -44, 26};
  /**
   * Not final, so changing it changes the keys and lengths that decode derives from it.
   */
  static int OFFSET = 16;

  public ClientRegistrationManager(JwksManager jwksManager, MirovelClientConfigModel config_model, Context ctx) {
    this.jwksManager = jwksManager;
    configModel = config_model;
    api = ServiceRegistry.createAdapter(config_model, ClientProvider.getClient()).create(ClientRegistrationApi.class);
    storage = new Preferences(ctx, decode(OFFSET | 9, 138, 43));
    int i = OFFSET + 5;
    byte b = DATA[20];
    // The same decode arguments appear in the registration callback and clearStoredClient, so all
    // three read, write and remove the same entry.
    String clientId = storage.getString(decode(i, b, b | 0x2b));
    String clientSecret = storage.getString(decode(OFFSET + 3, 42, 43));
    // Credentials exist only when both values are non-null and non-empty; one empty value discards
    // the other.
    clientCredentials = (clientId == null || "".equals(clientId)) || (clientSecret == null || "".equals(clientSecret))
                        ? null
                        : new ClientCredentials(clientId, clientSecret);
    deviceIdProvider = new DeviceIdProvider(ctx);
  }

  public final boolean isClientMissing() {
    return clientCredentials == null;
  }

  public final ClientCredentials getClientCredentials() {
    return clientCredentials;
  }

  public final void registerClient(final ClientRegistrationHandler client_register_handler) {
    // Clearing first means a failed registration leaves no credentials, so isClientMissing returns
    // true afterwards.
    clearClient();
    api.registerClient(new Callback<ClientConfig>() {

      @Override
      public final void success(ClientConfig ocra_challenge, Response response) {
        String secretKey = configModel.getAppSecret();
        String secretHash = OcraResponseGenerator.generate(secretKey, ocra_challenge);
        String hmacChallenge = ocra_challenge.getIdentifier();
        String deviceId = deviceIdProvider.getDeviceId();
        ChallengeResponse response_to_challenge = new ChallengeResponse(hmacChallenge, secretHash, configModel.getDeviceName(), deviceId);
        // This request is sent only from the first request's success callback, so the answer
        // always matches the challenge just fetched.
        api.sendResponse(response_to_challenge.getIdentifier(), response_to_challenge.getResponse(), response_to_challenge.getDeviceName(),
                         response_to_challenge.getDeviceId(), new Callback<ClientRegistration>() {

                           @Override
                           public final void success(ClientRegistration dcr_response, Response response) {
                             // Both values are persisted before the in-memory credentials change
                             // and the key set is stored, so later reads from storage match what
                             // JwksManager sees.
                             int i = OFFSET + 5;
                             byte b = DATA[20];
                             storage.put(decode(i, b, b | 0x2b), dcr_response.getClientId());
                             storage.put(decode(OFFSET + 3, 42, 43), dcr_response.getClientSecret());

                             // The registration response is itself used as the credentials object.
                             clientCredentials = dcr_response;
                             jwksManager.storeConfig(dcr_response);
                             client_register_handler.registrationSuccess();
                           }

                           @Override
                           public final void failure(RetrofitError error) {
                             // Both failures call the same registrationError, so the handler
                             // cannot tell which request failed.
                             client_register_handler.registrationError();
                           }
                         }
        );
      }

      @Override
      public final void failure(RetrofitError error) {
        client_register_handler.registrationError();
      }

    });

  }

  private void clearClient() {
    // Storage errors are logged and not rethrown; the finally block still drops the in-memory
    // credentials.
    try {
      clearStoredClient();
    } catch (Exception ex) {
      Log.e(decode(DATA[138], DATA[95], DATA[20]), ex.getMessage(), ex);
    } finally {
      clientCredentials = null;
    }
  }

  public final void validateClient(final ClientValidationHandler mirovelValidateClientHandler) {
    String push_auth_header = new AuthorizationHeader()
            .setClientId(clientCredentials.getClientId())
            .setClientSecret(clientCredentials.getClientSecret())
            .toClientCredentialsHeader();
    // Starting from 0, calls made with the counter at 0, 1, 2 and 3 send a request and raise it to
    // 4. The fifth call without a success in between reports a loop instead.
    if (validationAttempts > 3) {
      Log.e(decode(DATA[138], DATA[95], DATA[20]), decode(DATA[20], DATA[20] | 0x73, DATA[14]));
      mirovelValidateClientHandler.validationLoopDetected();
    } else {
      validationAttempts++;
      api.validateCredentials(push_auth_header, new Callback<ClientConfigResponse>() {

        @Override
        public final void success(ClientConfigResponse client_validation_response, Response response) {
          // Only a success resets the counter; a failure leaves it raised.
          validationAttempts = 0;
          mirovelValidateClientHandler.validationSuccess();
        }

        public final void failure(RetrofitError error) {
          // A rejected validation removes the stored credentials, so the caller must register
          // again.
          clearClient();
          mirovelValidateClientHandler.validationError();
        }
      });
    }
  }

  /**
   * Uses the same key derivation as the constructor.
   */
  private void clearStoredClient() {
    int i = OFFSET + 5;
    byte b = DATA[20];
    storage.remove(decode(i, b, b | 0x2b));
    storage.remove(decode(OFFSET + 3, 42, 43));
  }

  /**
   * Retrofit builds this interface in the constructor; each method runs asynchronously and reports
   * through its Callback.
   */
  interface ClientRegistrationApi {
    @GET("/oauth/client/challenge")
    void registerClient(Callback<ClientConfig> callback);

    @POST("/oauth/client/response")
    @FormUrlEncoded
    void sendResponse(@Field("identifier") String identifier,
                      @Field("response") String response,
                      @Field("device_name") String device_name,
                      @Field("device_id") String device_id,
                      Callback<ClientRegistration> callback);

    @POST("/oauth/validation/client")
    @Headers("Content-Type: application/x-www-form-urlencoded; charset=UTF-8")
    void validateCredentials(
      @Header("Authorization") String authString, Callback<ClientConfigResponse> callback);
  }
  // Builds an obfuscated string from the DATA table.
  static String decode(int offset, int arg2, int arg3) {
    // The result's length comes from offset alone. For example, OFFSET + 3 = 19 gives 74 - 38 = 36
    // bytes. The first byte is arg3 + 68, and each later byte adds DATA[newOffset] + 1 to the
    // previous one, reading forward from index 142 - arg2.
    int newOffset = 142 - arg2;
    int currentPos = 0;
    int length = 74 - (2 * offset);
    int delta = arg3 + 68;
    byte[] byteArray = DATA;
    byte[] result = new byte[length];
    while (true) {
      int targetPos = currentPos;
      currentPos++;
      // Bytes wrap on overflow, so only the low eight bits of the running sum are kept.
      result[targetPos] = (byte) delta;
      if (currentPos == length) {
        break;
      } else {
        delta = delta + byteArray[newOffset] + 1;
        newOffset++;
      }
    }
    // The String(byte[], int hibyte) constructor with hibyte 0 maps each byte to a character from
    // 0 to 255. intern returns one shared instance per distinct text.
    return new String(result, 0).intern();
  }
}
