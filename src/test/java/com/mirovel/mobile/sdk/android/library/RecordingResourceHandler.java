/*
 * A MirovelResourceHandler that records each callback's name into a shared list, in the same
 * format StubHarness.record uses, and keeps the last success value for the test to read.
 */
package com.mirovel.mobile.sdk.android.library;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelResourceHandler;

import java.util.List;

/** A resource handler that records its calls, as {@link StubHarness#record} does for interfaces. */
class RecordingResourceHandler<T> extends MirovelResourceHandler<T> {
    private final List<String> calls;
    /**
     * Holds the value of the latest resourceCallSuccess; it is read only after a wait on the
     * recorded calls.
     */
    T result;

    RecordingResourceHandler(final List<String> calls) {
        this.calls = calls;
    }

    /**
     * The result is stored before the call is recorded, so a test that waits for the record also
     * sees the result.
     */
    @Override public void resourceCallSuccess(final T result) { this.result = result; calls.add("resourceCallSuccess"); }
    @Override public void resourceCallError() { calls.add("resourceCallError"); }
    @Override public void resourceCallErrorAuthenticationFailed() { calls.add("resourceCallErrorAuthenticationFailed"); }
    @Override public void resourceCallBadRequest() { calls.add("resourceCallBadRequest"); }
    @Override public void getUnauthorizedClient() { calls.add("getUnauthorizedClient"); }
    @Override public void getScopeError() { calls.add("getScopeError"); }
    @Override public void getInvalidGrantType() { calls.add("getInvalidGrantType"); }
}
