package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of reading the stored refresh token with the PIN.
 */
public interface u2bf {

    void readSuccess(String token);

    void readException(Exception exception);
}
