package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Handler interface for the outcomes of the enrollment for mobile authentication.
 */
public interface MirovelMobileAuthEnrollmentHandler {

    /** Notifies that the device has been enrolled. */
    void enrollmentSuccess();

    /** Notifies that the enrollment failed for a reason without its own callback. */
    void enrollmentError();

    /** Notifies that the server found the enrollment request invalid. */
    void enrollmentInvalidRequest();

    /** Notifies that the server refused the client credentials. */
    void enrollmentInvalidClientCredentials();

    /** Notifies that this device is already enrolled. */
    void enrollmentDeviceAlreadyEnrolled();

    /** Notifies that the user is already enrolled. */
    void enrollmentUserAlreadyEnrolled();
}
