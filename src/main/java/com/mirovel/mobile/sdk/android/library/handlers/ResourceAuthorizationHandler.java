/*
 * Translates the callbacks of an authorization run into the callbacks of the resource handler it
 * wraps, so whoever started a resource request learns why the authorization it needed failed. The
 * handler is fixed at construction, and each callback forwards to exactly one handler method.
 * Several outcomes share one target, so the resource handler cannot tell them apart.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Hands the outcomes of an authorization to a resource handler; success is left to the subclass,
 * and outcomes without a matching callback become resourceCallErrorAuthenticationFailed.
 */
public abstract class ResourceAuthorizationHandler<H extends MirovelErrorResourceHandler> implements MirovelAuthorizationHandler {

    /**
     * Receives every forwarded outcome. The constructor does not check it, so a null handler fails
     * only when a callback fires.
     */
    private final H handler;

    public ResourceAuthorizationHandler(H handler) {
        this.handler = handler;
    }

    @Override
    public void authorizationError() {
        handler.resourceCallErrorAuthenticationFailed();
    }

    @Override
    public void authorizationException(Exception exception) {
        handler.resourceCallErrorAuthenticationFailed();
    }

    @Override
    public void authorizationErrorInvalidRequest() {
        handler.resourceCallBadRequest();
    }

    /**
     * Both client registration failure and not-authorized end in getUnauthorizedClient.
     */
    @Override
    public void authorizationErrorClientRegistrationFailed() {
        handler.getUnauthorizedClient();
    }

    @Override
    public void authorizationErrorInvalidState() {
        handler.resourceCallErrorAuthenticationFailed();
    }

    /**
     * The failed attempt count is dropped, so every count reaches the handler as the same
     * authentication failure.
     */
    @Override
    public void authorizationErrorInvalidGrant(int failedAttempts) {
        handler.resourceCallErrorAuthenticationFailed();
    }

    @Override
    public void authorizationErrorNotAuthenticated() {
        handler.resourceCallErrorAuthenticationFailed();
    }

    @Override
    public void authorizationErrorInvalidScope() {
        handler.getScopeError();
    }

    @Override
    public void authorizationErrorNotAuthorized() {
        handler.getUnauthorizedClient();
    }

    @Override
    public void authorizationErrorInvalidGrantType() {
        handler.getInvalidGrantType();
    }

    @Override
    public void authorizationErrorTooManyPinFailures() {
        handler.resourceCallErrorAuthenticationFailed();
    }

    @Override
    public void authorizationClientConfigFailed() {
        handler.resourceCallErrorAuthenticationFailed();
    }
}
