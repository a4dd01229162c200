package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Handler for the errors of a resource call, with the flag that marks the call as retried.
 */
public abstract class MirovelErrorResourceHandler {

    private boolean retry;

    /**
     * False until set, so a new handler starts as a first call.
     */
    public boolean isRetry() {
        return retry;
    }

    /**
     * The flag stays on the handler, so a reused handler carries it into its next call;
     * ExampleActivity makes a new one per call.
     */
    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    /** Notifies that the authentication for the resource call failed. */
    public abstract void resourceCallErrorAuthenticationFailed();

    /** Notifies that the resource call was a bad request. */
    public abstract void resourceCallBadRequest();

    /** Notifies that the client is not authorized. */
    public abstract void getUnauthorizedClient();

    /** Notifies that the requested scope was refused. */
    public abstract void getScopeError();

    /** Notifies that the grant type was refused. */
    public abstract void getInvalidGrantType();
}
