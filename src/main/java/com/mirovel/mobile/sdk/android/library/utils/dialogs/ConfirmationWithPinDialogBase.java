/*
 * Forwards a PIN confirmation request to the application's ConfirmationWithPin, which must be set
 * beforehand; that delegate is its only state.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import com.mirovel.mobile.sdk.android.library.handlers.PinConfirmationHandler;

/**
 * Hands a confirmation with PIN to the application's ConfirmationWithPin.
 */
public class ConfirmationWithPinDialogBase {

    private ConfirmationWithPin confirmationWithPin;

    public void setConfirmationWithPin(ConfirmationWithPin confirmationWithPin) {
        this.confirmationWithPin = confirmationWithPin;
    }

    public void showDialog(String message, int attempt, int maxAttempts, PinConfirmationHandler handler) {
        // Throws NullPointerException if no non-null delegate was set through
        // setConfirmationWithPin first.
        confirmationWithPin.showDialog(message, attempt, maxAttempts, handler);
    }
}
