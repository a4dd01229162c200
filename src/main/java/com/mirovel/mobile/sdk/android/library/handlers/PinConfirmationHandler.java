package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Answer of the confirmation with PIN: the PIN the user entered, or a cancel.
 */
public interface PinConfirmationHandler {

    /**
     * ExampleActivity passes a new array on each call.
     */
    void confirmed(char[] pin);

    void canceled();
}
