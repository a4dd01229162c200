package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of the client registration.
 */
public interface aux {

    void registrationSuccess();

    void registrationError();
}
