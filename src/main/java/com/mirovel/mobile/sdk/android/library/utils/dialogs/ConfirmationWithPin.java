package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import com.mirovel.mobile.sdk.android.library.handlers.PinConfirmationHandler;

/**
 * Asks the user to confirm a request with the PIN, implemented by the application.
 */
public interface ConfirmationWithPin {

    /**
     * Shows the message; the PIN entered goes to handler.confirmed(pin), a cancel to
     * handler.canceled(). attempt is the number of attempts already used, out of maxAttempts.
     */
    void showDialog(String message, int attempt, int maxAttempts, PinConfirmationHandler handler);
}
