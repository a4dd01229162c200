/*
 * Translates authorization callbacks into PIN-change callbacks on the wrapped
 * MirovelChangePinHandler. Success becomes pinChanged, an invalid grant becomes invalidCurrentPin,
 * too many PIN failures keeps its own callback and exceptions are passed through. Every other
 * error becomes the generic pinChangeError. The wrapped handler is the only state.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Implementation of MirovelAuthorizationHandler which is used to handle the steps during changing the PIN of the authenticated user.
 */
public final class ChangePinAuthorizationHandler implements MirovelAuthorizationHandler {

  /**
   * It is never checked for null, so a null handler fails only when the first callback arrives.
   */
  private final MirovelChangePinHandler handler;

  public ChangePinAuthorizationHandler(MirovelChangePinHandler handler) {
    this.handler = handler;
  }

  @Override
  public final void authorizationSuccess() {
    handler.pinChanged();
  }

  @Override
  public final void authorizationError() {
    handler.pinChangeError();
  }

  @Override
  public final void authorizationException(Exception exception) {
    handler.pinChangeException(exception);
  }

  @Override
  public final void authorizationErrorInvalidRequest() {
    handler.pinChangeError();
  }

  @Override
  public final void authorizationErrorClientRegistrationFailed() {
    handler.pinChangeError();
  }

  @Override
  public final void authorizationErrorInvalidState() {
    handler.pinChangeError();
  }

  @Override
  public final void authorizationErrorInvalidGrant(int failedAttempts) {
    // The count is passed unchanged to the int overload; the deprecated no-argument
    // invalidCurrentPin is never called.
    handler.invalidCurrentPin(failedAttempts);
  }

  @Override
  public final void authorizationErrorNotAuthenticated() {
    handler.pinChangeError();
  }

  @Override
  public final void authorizationErrorInvalidScope() {
    handler.pinChangeError();
  }

  @Override
  public final void authorizationErrorNotAuthorized() {
    handler.pinChangeError();
  }

  @Override
  public final void authorizationErrorInvalidGrantType() {
    handler.pinChangeError();
  }

  @Override
  public final void authorizationErrorTooManyPinFailures() {
    handler.pinChangeErrorTooManyPinFailures();
  }

  @Override
  public final void authorizationClientConfigFailed() {
    handler.pinChangeError();
  }
}
