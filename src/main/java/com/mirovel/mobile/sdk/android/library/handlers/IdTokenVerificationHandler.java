package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of the id token signature check.
 */
public interface IdTokenVerificationHandler {

    void onSuccess();

    /**
     * No reason is passed; a failed check is only signalled.
     */
    void onFailure();
}
