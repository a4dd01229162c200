package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of the client registration.
 */
public interface ClientRegistrationHandler {

    void registrationSuccess();

    /**
     * No error detail is passed; a failed registration is only signalled.
     */
    void registrationError();
}
