package com.mirovel.mobile.sdk.android.library.utils.dialogs;

/**
 * An alert with a positive and a negative button, implemented by the application.
 */
public interface AlertInterface {

    /**
     * Shows the alert; the button clicked is reported to the handler.
     */
    void showAlert(String title, String message, String positiveLabel, String negativeLabel, AlertHandler alertHandler);

    /**
     * Receives the button the user clicked.
     */
    interface AlertHandler {

        /**
         * The application's alert calls these when the user clicks the matching button. The
         * positive and negative labels given to showAlert name those buttons.
         */
        void alertPositiveClick();

        void alertNegativeClick();
    }
}
