package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of a token revoke.
 */
public interface TokenRevokeHandler {

    /**
     * Reports that the revoke request succeeded; failures go to requestError.
     */
    void requestSuccess();

    void requestError();
}
