package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Forwards token request outcomes to the resource handler's callbacks; invalid grant and too many
 * PIN failures are not supported and always throw.
 */
public class ResourceTokenRequestHandler<T extends MirovelErrorResourceHandler> implements MirovelTokenRequestHandler {

  private final T resourceHandler;

  /**
   * Read only by decode, which also takes its seed from entry 10, so editing any entry changes the
   * exception message.
   */
  private static final byte[] ENCODED = {78, 14, -75, 124, -33, -5, 84, -80, 1, -4, 0, 10, 7, -10, 7, 69, -73, -5, 78, -84,
    12, -1, -10, 83, -70, -6, -3, -8};

  public ResourceTokenRequestHandler(T resourceHandler) {
    this.resourceHandler = resourceHandler;
  }

  @Override
  public void requestSuccess() {
    // Do nothing.
  }

  @Override
  public void requestError() {
    resourceHandler.resourceCallErrorAuthenticationFailed();
  }

  @Override
  public void requestErrorInvalidRequest() {
    resourceHandler.resourceCallBadRequest();
  }

  @Override
  public void requestErrorNotAuthenticated() {
    // A failure during a retry is reported as an unauthorized client; in every case the handler is marked for retry.
    if (resourceHandler.isRetry()) {
      resourceHandler.getUnauthorizedClient();
    }
    resourceHandler.setRetry(true);
  }

  @Override
  public void requestErrorInvalidGrant(int failedAttempts) {
    byte seed = ENCODED[10];
    throw new UnsupportedOperationException(decode(seed, seed, seed).intern());
  }

  @Override
  public void requestErrorTooManyPinFailures() {
    byte seed = ENCODED[10];
    throw new UnsupportedOperationException(decode(seed, seed, seed).intern());
  }

  @Override
  public void requestErrorUnauthorizedClient() {
    resourceHandler.getUnauthorizedClient();
  }

  @Override
  public void requestErrorInvalidScope() {
    resourceHandler.getScopeError();
  }

  @Override
  public void requestErrorInvalidGrantType() {
    resourceHandler.getInvalidGrantType();
  }

  /**
   * Builds a string from the encoded table: every next character is the previous one minus the next table entry.
   */
  private static String decode(int indexSeed, int lengthSeed, int valueSeed) {
    // For a length n, entries index to index+n-2 are read, one fewer than the characters written;
    // a length of 0 or less throws.
    int value = 78 - 4 * valueSeed;
    int index = 4 - 2 * indexSeed;
    byte[] result = new byte[25 - 3 * lengthSeed];
    for (int i = 0; ; i++) {
      result[i] = (byte) value;
      if (i == result.length - 1) {
        // Each byte becomes one char with a zero high byte; no charset is applied.
        return new String(result, 0);
      }
      value -= ENCODED[index++];
    }
  }
}
