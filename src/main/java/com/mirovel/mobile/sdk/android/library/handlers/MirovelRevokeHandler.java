package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Handler interface for the result of a logout or disconnect.
 * <p>
 * Deprecated; use {@link MirovelLogoutHandler} or {@link MirovelDisconnectHandler} instead.
 */
@Deprecated
public interface MirovelRevokeHandler {

    /** Notifies that the tokens have been revoked. */
    void revokeSuccess();

    /** Notifies that the tokens could not be revoked. */
    void revokeError();
}
