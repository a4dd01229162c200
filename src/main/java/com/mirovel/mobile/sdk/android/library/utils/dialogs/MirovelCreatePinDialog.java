package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelPinProvidedHandler;

/**
 * Asks the user for a new PIN, implemented by the application.
 */
public interface MirovelCreatePinDialog extends MirovelPinValidationDialog {

    /** Asks for a new PIN and passes it to the handler. */
    void createPin(MirovelPinProvidedHandler handler);
}
