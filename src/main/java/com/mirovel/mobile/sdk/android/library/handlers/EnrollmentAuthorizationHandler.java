/*
 * Lets an enrollment handler receive the outcomes of the authorization that enrollment runs on.
 * The failures fold onto three enrollment callbacks: invalid request keeps its own, client
 * registration failure and not authorized become invalid client credentials, and every other
 * failure becomes enrollmentError. The already-enrolled callbacks are never reached from here.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Hands the outcomes of an authorization to an enrollment handler; success is left to the
 * subclass, and outcomes without a matching callback become enrollmentError.
 */
public abstract class EnrollmentAuthorizationHandler implements MirovelAuthorizationHandler {

    private final MirovelMobileAuthEnrollmentHandler handler;

    public EnrollmentAuthorizationHandler(MirovelMobileAuthEnrollmentHandler handler) {
        this.handler = handler;
    }

    @Override
    public void authorizationError() {
        handler.enrollmentError();
    }

    /**
     * The exception is dropped; the enrollment handler learns only that an error occurred.
     */
    @Override
    public void authorizationException(Exception exception) {
        handler.enrollmentError();
    }

    @Override
    public void authorizationErrorInvalidRequest() {
        handler.enrollmentInvalidRequest();
    }

    /**
     * Registration failure is reported like a refused client, the same as
     * authorizationErrorNotAuthorized.
     */
    @Override
    public void authorizationErrorClientRegistrationFailed() {
        handler.enrollmentInvalidClientCredentials();
    }

    @Override
    public void authorizationErrorInvalidState() {
        handler.enrollmentError();
    }

    /**
     * The PIN attempt count is discarded, since enrollmentError takes no argument.
     */
    @Override
    public void authorizationErrorInvalidGrant(int failedAttempts) {
        handler.enrollmentError();
    }

    @Override
    public void authorizationErrorNotAuthenticated() {
        handler.enrollmentError();
    }

    @Override
    public void authorizationErrorInvalidScope() {
        handler.enrollmentError();
    }

    @Override
    public void authorizationErrorNotAuthorized() {
        handler.enrollmentInvalidClientCredentials();
    }

    @Override
    public void authorizationErrorInvalidGrantType() {
        handler.enrollmentError();
    }

    @Override
    public void authorizationErrorTooManyPinFailures() {
        handler.enrollmentError();
    }

    @Override
    public void authorizationClientConfigFailed() {
        handler.enrollmentError();
    }
}
