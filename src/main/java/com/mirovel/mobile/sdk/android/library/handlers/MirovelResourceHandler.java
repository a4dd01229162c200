package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Handler for the outcomes of a resource call that gives a result of type T.
 */
public abstract class MirovelResourceHandler<T> extends MirovelErrorResourceHandler {

    /** Notifies that the resource call succeeded, with its result. */
    public abstract void resourceCallSuccess(T result);

    /** Notifies that the resource call failed for a reason without its own callback. */
    public abstract void resourceCallError();
}
