package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of storing or reading with the PIN.
 */
public interface u37a {

    void readSuccess();

    void readException(Exception exception);
}
