package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import android.content.Context;

/**
 * Chooses the alert shown for a confirmation, implemented by the application.
 */
public interface ConfirmationDialogSelector {

    /** Returns the alert to show for the given notification type. */
    AlertInterface selectConfirmationDialog(String notificationType);

    /** Sets the context the alerts are shown in. */
    void setContext(Context context);
}
