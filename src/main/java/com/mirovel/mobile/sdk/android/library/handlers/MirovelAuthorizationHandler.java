package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Handler interface for the outcomes of an authorization request.
 */
public interface MirovelAuthorizationHandler {

    /** Notifies that the user has been authorized. */
    void authorizationSuccess();

    /** Notifies that the authorization failed for a reason without its own callback. */
    void authorizationError();

    /** Notifies when an Exception occurred during the authorization flow. */
    void authorizationException(Exception exception);

    /** Notifies that the server found the authorization request invalid. */
    void authorizationErrorInvalidRequest();

    /** Notifies that the client could not be registered. */
    void authorizationErrorClientRegistrationFailed();

    /** Notifies that the redirect did not carry the state of the request. */
    void authorizationErrorInvalidState();

    /** Notifies that the PIN was wrong; the argument is the number of attempts left. */
    void authorizationErrorInvalidGrant(int failedAttempts);

    /** Notifies that the user could not be authenticated. */
    void authorizationErrorNotAuthenticated();

    /** Notifies that the requested scope was refused. */
    void authorizationErrorInvalidScope();

    /** Notifies that the client is not authorized. */
    void authorizationErrorNotAuthorized();

    /** Notifies that the grant type was refused. */
    void authorizationErrorInvalidGrantType();

    /** Notifies when the user has made too many unsuccessful PIN entries. */
    void authorizationErrorTooManyPinFailures();

    /** Notifies that the client configuration could not be fetched. */
    void authorizationClientConfigFailed();
}
