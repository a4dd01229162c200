/*
 * Maps the failure outcomes of a token request one to one onto the MirovelAuthorizationHandler
 * given at construction, so a token request made during authorization reports its errors in the
 * authorization handler's terms.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Hands the outcomes of a token request to an authorization handler; success and not
 * authenticated are left to the subclass.
 */
public abstract class AuthorizationTokenRequestHandler implements MirovelTokenRequestHandler {

    /**
     * Receives every forwarded outcome; the subclass reaches it only through these overrides.
     */
    private final MirovelAuthorizationHandler handler;

    public AuthorizationTokenRequestHandler(MirovelAuthorizationHandler handler) {
        this.handler = handler;
    }

    @Override
    public void requestError() {
        handler.authorizationError();
    }

    @Override
    public void requestErrorInvalidRequest() {
        handler.authorizationErrorInvalidRequest();
    }

    /**
     * The count is passed on unchanged.
     */
    @Override
    public void requestErrorInvalidGrant(int failedAttempts) {
        handler.authorizationErrorInvalidGrant(failedAttempts);
    }

    @Override
    public void requestErrorTooManyPinFailures() {
        handler.authorizationErrorTooManyPinFailures();
    }

    /**
     * The only outcome whose callback name differs: an unauthorized client becomes
     * authorizationErrorNotAuthorized.
     */
    @Override
    public void requestErrorUnauthorizedClient() {
        handler.authorizationErrorNotAuthorized();
    }

    @Override
    public void requestErrorInvalidScope() {
        handler.authorizationErrorInvalidScope();
    }

    @Override
    public void requestErrorInvalidGrantType() {
        handler.authorizationErrorInvalidGrantType();
    }
}
