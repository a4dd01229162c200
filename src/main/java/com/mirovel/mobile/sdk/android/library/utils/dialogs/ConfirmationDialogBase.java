/*
 * Shows a two-button confirmation dialog whose button labels are built at run time from DATA. A
 * second pair of labels is used when the notification type matches one decoded value.
 * setConfirmationDialogSelector must be called before showDialog or setContext, because both
 * dereference the selector. The positive button calls the handler's confirmed method, and the
 * negative button calls canceled.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import android.content.Context;

public class ConfirmationDialogBase implements ConfirmationDialog {

    private static final byte[] DATA = {57, -32, 69, 104, -38, 5, -5, -8, -36, -12, -14, -23, -2, 9, 0, -12, -9, 8, 3, -1, -22, 12, -23, -4, -13, 80, -76, -13, 80, -81, -4, -8, 81, -80, 5, -37, -3, -5, -14, -7};
    private static int mask = 87;

    private ConfirmationDialogSelector confirmationDialogSelector;

    public void setConfirmationDialogSelector(ConfirmationDialogSelector confirmationDialogSelector) {
        this.confirmationDialogSelector = confirmationDialogSelector;
    }

    @Override
    public void showDialog(String message, String notificationType, final ConfirmationDialogHandler confirmationDialogHandler) {
        int i = -DATA[12];
        String firstLabel = decode(i, DATA[14], DATA[14]);

        String secondLabel = decode(DATA[14], DATA[14] | 27, DATA[18]);
        // notificationType must not be null, because equals is called on it.
        if (notificationType.equals(decode(DATA[17], DATA[17] | 16, -DATA[1]))) {
            int first = -DATA[19];
            int second = first | 30;
            firstLabel = decode(first, second, second & 43);
            secondLabel = decode(DATA[13] + 1, -DATA[24], mask & 59);
        }
        // The selector picks the dialog for this notification type, and null is passed as the
        // first showAlert argument.
        this.confirmationDialogSelector.selectConfirmationDialog(notificationType)
                .showAlert(null, message, firstLabel, secondLabel, new AlertInterface.AlertHandler() {
            @Override
            public void alertPositiveClick() {
                confirmationDialogHandler.confirmed();
            }

            @Override
            public void alertNegativeClick() {
                confirmationDialogHandler.canceled();
            }
        });
    }

    public void setContext(Context context) {
        this.confirmationDialogSelector.setContext(context);
    }

    // Decodes an obfuscated string from DATA.
    private static String decode(int length, int offset, int value) {
        byte[] source = DATA;
        // Produces length + 4 bytes. The first byte is value + 65, and each later byte is the
        // previous one minus the next DATA entry minus 3, with entries read upward from index 35 -
        // offset. The bytes become chars with high byte 0, and the string is interned.
        byte[] result = new byte[(length + 4)];
        int size = length + 4;
        int current = value + 65;
        int position = 35 - offset;
        int index = 0;
        while (true) {
            result[index++] = (byte) current;
            if (index == size) {
                return new String(result, 0).intern();
            }
            byte step = source[position];
            position++;
            current = current - step - 3;
        }
    }
}
