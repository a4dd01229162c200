package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of a token revoke.
 */
public interface u1fbe {

    void requestSuccess();

    void requestError();
}
