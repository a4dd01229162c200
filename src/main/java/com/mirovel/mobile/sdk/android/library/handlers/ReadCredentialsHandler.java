package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of reading the stored refresh token with the PIN.
 */
public interface ReadCredentialsHandler {

    /**
     * Unlike CredentialsHandler, success carries the value that was read.
     */
    void readSuccess(String token);

    void readException(Exception exception);
}
