package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Handler interface for the result of a disconnect.
 */
public interface MirovelDisconnectHandler {

    /** Notifies that the tokens have been revoked. */
    void revokeSuccess();

    /** Notifies that the tokens could not be revoked. */
    void revokeError();
}
