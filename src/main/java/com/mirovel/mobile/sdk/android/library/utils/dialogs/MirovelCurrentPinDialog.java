package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelPinProvidedHandler;

/**
 * Asks the user for the current PIN, implemented by the application.
 */
public interface MirovelCurrentPinDialog {

    /** Asks for the current PIN and passes it to the handler. */
    void getCurrentPin(MirovelPinProvidedHandler handler);
}
