/*
 * Finishes enrollment after the acknowledge request. A successful response, whose body is ignored,
 * reports enrollmentSuccess to the handler. A failure goes through EnrollmentClient's shared error
 * parsing and mapping.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.EnrollmentErrorResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

final class EnrollmentAckCallback implements Callback<Response> {

    final MirovelMobileAuthEnrollmentHandler enrollmentHandler;
    final EnrollmentClient client;

    EnrollmentAckCallback(final EnrollmentClient client, final MirovelMobileAuthEnrollmentHandler enrollmentHandler) {
        this.client = client;
        this.enrollmentHandler = enrollmentHandler;
    }

    @Override
    public final void success(final Response result, final Response response) {
        enrollmentHandler.enrollmentSuccess();
    }

    @Override
    public final void failure(final RetrofitError error) {
        // parseErrorBody has already notified the handler when it returns null, so only a parsed
        // body is mapped further; otherwise one failure would be reported twice.
        EnrollmentErrorResponse errorResponse = EnrollmentClient.parseErrorBody(error, enrollmentHandler);

        if (!((errorResponse) == null)) {
            EnrollmentClient.handleErrorResponse(enrollmentHandler, errorResponse);
        }
    }
}
