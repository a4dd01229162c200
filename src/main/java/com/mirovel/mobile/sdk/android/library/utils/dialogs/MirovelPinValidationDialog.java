package com.mirovel.mobile.sdk.android.library.utils.dialogs;

/**
 * Tells the user why a PIN was rejected, implemented by the application.
 */
public interface MirovelPinValidationDialog {

    /** The PIN is too short. */
    void pinTooShort();

    /** The PIN is a sequence of digits. */
    void pinShouldNotBeASequence();

    /** A digit occurs more often than the given number of times. */
    void pinShouldNotUseSimilarDigits(int maxSimilarDigits);

    /** The PIN is on the black list. */
    void pinBlackListed();
}
