/*
 * Callback for the outcome of a token request, with one success method and one method per error
 * kind; only the invalid-grant error carries a failed-attempt count.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public interface MirovelTokenRequestHandler {

   void requestSuccess();

   void requestError();

   void requestErrorInvalidRequest();

   void requestErrorNotAuthenticated();

   void requestErrorInvalidGrant(int failedAttempts);

   void requestErrorTooManyPinFailures();

   void requestErrorUnauthorizedClient();

   void requestErrorInvalidScope();

   void requestErrorInvalidGrantType();
}
