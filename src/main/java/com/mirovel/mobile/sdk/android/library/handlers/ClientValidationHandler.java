package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of the client validation.
 */
public interface ClientValidationHandler {

    void validationSuccess();

    void validationError();

    /**
     * A loop is reported apart from a plain validation error.
     */
    void validationLoopDetected();
}
