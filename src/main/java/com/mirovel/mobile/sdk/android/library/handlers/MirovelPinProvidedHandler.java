package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Handler interface through which a PIN dialog hands over the PIN the user entered.
 */
public interface MirovelPinProvidedHandler {

    /** Called with the PIN the user entered. */
    void onPinProvided(char[] pin);
}
