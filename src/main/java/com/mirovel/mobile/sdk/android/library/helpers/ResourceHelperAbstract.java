package com.mirovel.mobile.sdk.android.library.helpers;

import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelResourceHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ResourceAuthorizationHandler;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.converter.Converter;

import unnamed.AuthorizationHeader;

/**
 * Invokes an action on a provided handler.
 * <p/>
 * This class is responsible for invoking a Resource Server request and invoking the methods on the handler when the response is received.
 */
public abstract class ResourceHelperAbstract<T> extends GeneralResourceHelperAbstract<MirovelResourceHandler<T>> {

  /**
   * Read by decode and also the source of its seeds (entries 13, 17 and 19), so editing any entry
   * changes the header strings matched below.
   */
  private static final byte[] ENCODED = {45, -32, 32, -74, 5, 5, 47, -15, -47, 6, 17, 8, -4, -1, 16, 11, 7, -14, 20, 0, -3,
    26, -6, 8, 10, 10, -16, 10, 9, 11, -4};

  public ResourceHelperAbstract(final MirovelClient mirovelClient) {
    super(mirovelClient);
  }

  public ResourceHelperAbstract(final MirovelClient mirovelClient, final boolean asString) {
    super(mirovelClient, asString);
  }

  public ResourceHelperAbstract(final MirovelClient mirovelClient, final Converter converter) {
    super(mirovelClient, converter);
  }

  /**
   * Built from the client's current access token at each call.
   */
  protected String getAuthenticationHeader() {
    return new AuthorizationHeader().setAccessToken(mirovelClient.getAccessToken()).toAccessTokenHeader();
  }

  @Override
  void handleRetrofitError(RetrofitError error, final MirovelResourceHandler<T> handler, final String[] scopes, final String[] audience) {
    handleHeaders(error.getResponse().getHeaders(), handler, audience, scopes);
  }

  /**
   * Reports a bad request to the handler.
   */
  @Override
  void handleBadRequest(MirovelResourceHandler<T> handler) {
    handler.resourceCallBadRequest();
  }

  /**
   * Reauthorizes and retries the action when one of the headers matches; otherwise reports an error.
   */
  private void handleHeaders(List<Header> headers, final MirovelResourceHandler<T> handler, final String[] audience, final String[] scopes) {
    for (Header header : headers) {
      // Both strings are rebuilt for every header. The name must equal the first ignoring case and the
      // value must contain the second; the first such header wins.
      byte lengthSeed = ENCODED[19];
      byte indexSeed = ENCODED[13];
      if (decode(lengthSeed, indexSeed, -indexSeed).intern().equalsIgnoreCase(header.getName())
        && header.getValue().contains(decode(-ENCODED[13], -ENCODED[17], ENCODED[19]).intern())) {
        // The retry flag is set before reauthorize starts; the return skips the error report
        // below.
        handler.setRetry(true);
        mirovelClient.reauthorize(scopes, createAuthorizationHandler(handler, audience, scopes));
        return;
      }
    }

    // No matching header, report the error
    handler.resourceCallError();
  }

  /**
   * Checks if the access token has been set, if it is not the client will authorize itself first. After that the authorization will automatically call
   * back and performResourceActionImpl() will be executed. If the token is already available then performResourceActionImpl() will be called
   * immediately.
   *
   * @param handler to be called on (un)successful action.
   * @param scopes  scopes used for the authorization.
   * @param audience parameters passed on to the resource action.
   */
  @Override
  public void performResourceAction(MirovelResourceHandler<T> handler, String[] scopes, String... audience) {
    // Without a token the resource call runs only from the authorization success callback; other
    // authorization outcomes are left to the methods ResourceAuthorizationHandler provides.
    if (mirovelClient.getAccessToken() == null) {
      // There is NO access token, so the client is authorized first.
      mirovelClient.authorize(scopes, createAuthorizationHandler(handler, audience, scopes));
    }
    else {
      performResourceActionImpl(handler, scopes, audience);
    }
  }

  MirovelAuthorizationHandler createAuthorizationHandler(final MirovelResourceHandler<T> handler, final String[] audience, final String[] scopes) {
    // Only authorizationSuccess is overridden, and it retries with the same scopes and audience.
    return new ResourceAuthorizationHandler<MirovelResourceHandler<T>>(handler) {
      @Override
      public void authorizationSuccess() {
        performResourceActionImpl(handler, scopes, audience);
      }
    };
  }

  /**
   * Builds a string from the encoded table: every next character is the previous one minus the next table entry plus 5.
   */
  private static String decode(int lengthSeed, int indexSeed, int valueSeed) {
    // The first character is value; index is incremented before each read, so a string of length n
    // reads entries indexSeed+5 to indexSeed+n+3. A length of 0 or less throws.
    int value = 105 - valueSeed * 18;
    int index = indexSeed + 4;
    byte[] result = new byte[16 - 3 * lengthSeed];
    int i = 0;
    while (true) {
      result[i] = (byte) value;
      index++;
      if (++i == result.length) {
        return new String(result, 0);
      }
      value = value - ENCODED[index] + 5;
    }
  }
}
