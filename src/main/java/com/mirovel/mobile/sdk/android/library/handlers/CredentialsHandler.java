package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of storing or reading with the PIN.
 */
public interface CredentialsHandler {

    /**
     * Carries no value; ReadCredentialsHandler is the variant that returns the token.
     */
    void readSuccess();

    void readException(Exception exception);
}
