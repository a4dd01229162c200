/*
 * Keeps one process-wide holder for the dialogs the library shows. The application sets the two
 * PIN dialogs directly and plugs its selector and its PIN confirmation into the two wrapper
 * objects owned here; callers then fetch those wrappers. setInstance must run before getInstance,
 * which returns null until then. Each setInstance call replaces the holder with an empty one and
 * drops everything set before.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

/**
 * Holds the dialogs the library shows, as set by the application.
 */
public final class DialogProvider {

    private static DialogProvider instance;

    private MirovelCreatePinDialog mirovelCreatePinDialog;

    private MirovelCurrentPinDialog mirovelCurrentPinDialog;

    /**
     * Created once with the provider and never replaced. The selector setter configures this
     * object in place, so references handed out earlier see later changes.
     */
    private final ConfirmationDialogBase confirmationDialog = new ConfirmationDialogBase();

    private final ConfirmationWithPinDialogBase confirmationWithPinDialog = new ConfirmationWithPinDialogBase();

    /** Makes a new shared provider. */
    public static void setInstance() {
        instance = new DialogProvider();
    }

    public static DialogProvider getInstance() {
        return instance;
    }

    public MirovelCreatePinDialog getMirovelCreatePinDialog() {
        return mirovelCreatePinDialog;
    }

    public void setMirovelCreatePinDialog(MirovelCreatePinDialog mirovelCreatePinDialog) {
        this.mirovelCreatePinDialog = mirovelCreatePinDialog;
    }

    public MirovelCurrentPinDialog getMirovelCurrentPinDialog() {
        return mirovelCurrentPinDialog;
    }

    public void setMirovelCurrentPinDialog(MirovelCurrentPinDialog mirovelCurrentPinDialog) {
        this.mirovelCurrentPinDialog = mirovelCurrentPinDialog;
    }

    /**
     * Returns the owned wrapper under the interface type; it delegates to whatever selector was
     * set last.
     */
    public ConfirmationDialog getConfirmationDialog() {
        return confirmationDialog;
    }

    public void setConfirmationDialogSelector(ConfirmationDialogSelector confirmationDialogSelector) {
        confirmationDialog.setConfirmationDialogSelector(confirmationDialogSelector);
    }

    public ConfirmationWithPinDialogBase getConfirmationWithPinDialog() {
        return confirmationWithPinDialog;
    }

    /**
     * Configures the existing wrapper rather than swapping it, for the same reason as the selector
     * setter.
     */
    public void setConfirmationWithPinDialog(ConfirmationWithPin confirmationWithPin) {
        confirmationWithPinDialog.setConfirmationWithPin(confirmationWithPin);
    }
}
