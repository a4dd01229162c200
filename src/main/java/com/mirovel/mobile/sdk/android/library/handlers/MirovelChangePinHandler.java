package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Handler interface for callbacks when the current PIN of the authenticated user is requested to be
 * changed.
 */
public interface MirovelChangePinHandler {

    /** Notifies that the PIN has been changed successfully. */
    void pinChanged();

    /**
     * Notifies that the authenticated user entered the current PIN incorrectly.
     * <p>
     * Deprecated; use {@link #invalidCurrentPin(int)} instead.
     */
    @Deprecated
    void invalidCurrentPin();

    /**
     * Notifies that the authenticated user entered the current PIN incorrectly.
     */
    void invalidCurrentPin(int minimumNextRetryInterval);

    /**
     * Notifies when the user has made too many unsuccessful PIN entries.
     */
    void pinChangeErrorTooManyPinFailures();

    /** Notifies when the current PIN can't be changed. */
    void pinChangeError();

    /**
     * Notifies when Exception occurred during PIN change flow
     */
    void pinChangeException(Exception exception);
}
