package com.mirovel.mobile.sdk.android.library.utils.dialogs;

/**
 * Asks the user to confirm or cancel a request.
 */
public interface ConfirmationDialog {

    /**
     * notificationType lets the implementation choose which alert to show, in the same way as
     * ConfirmationDialogSelector.
     */
    void showDialog(String message, String notificationType, ConfirmationDialogHandler confirmationDialogHandler);

    /**
     * Receives the user's answer.
     */
    interface ConfirmationDialogHandler {

        void confirmed();

        void canceled();
    }
}
