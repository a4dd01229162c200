package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of the client validation.
 */
public interface u2c8 {

    void validationSuccess();

    void validationError();

    void validationLoopDetected();
}
