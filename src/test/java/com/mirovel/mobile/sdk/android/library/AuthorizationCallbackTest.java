/*
 * Replays one real error redirect, and versions of it with a single part changed, through
 * handleAuthorizationCallback. It then checks which authorization handler methods fire, in order.
 * Error codes map to specific callbacks, a changed state value is reported as an invalid state,
 * and URIs with another scheme, host or missing parts produce no callback.
 */
package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The branches of handleAuthorizationCallback. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationCallbackTest {

    @Test
    public void callbackReportsErrorsAndWrongStateAndLeavesForeignUrisAlone() throws Exception {
        final StubHarness h = new StubHarness();
        // The redirect is not delivered automatically; the test waits for it in h.redirect and
        // replays it by hand below.
        h.deliverRedirect = false;
        // The server refuses an unknown scope: its redirect carries error=invalid_scope and the state.
        h.client.authorize(new String[] {"unknown"}, h.record(MirovelAuthorizationHandler.class));
        assertTrue(h.await(() -> h.redirect != null));
        final String error = h.redirect;

        h.client.handleAuthorizationCallback(Uri.parse(error));
        h.client.handleAuthorizationCallback(Uri.parse(error.replace("invalid_scope", "invalid_request")));
        // access_denied has no specific callback and is expected to arrive as the generic
        // authorizationError.
        h.client.handleAuthorizationCallback(Uri.parse(error.replace("invalid_scope", "access_denied")));
        // Prefixing the state value with x makes it differ from the one sent, which is expected to
        // give authorizationErrorInvalidState.
        h.client.handleAuthorizationCallback(Uri.parse(error.replace("state=", "state=x")));
        // This line and the three below must fire nothing, because the asserted list ends with the
        // state error.
        h.client.handleAuthorizationCallback(Uri.parse(error.replace("mirovel-test:", "other:")));
        h.client.handleAuthorizationCallback(Uri.parse(error.replace("://loginsuccess", "://elsewhere")));
        h.client.handleAuthorizationCallback(Uri.parse("loginsuccess")); // no scheme
        h.client.handleAuthorizationCallback(Uri.parse("mirovel-test:loginsuccess")); // no host

        assertEquals("[authorizationErrorInvalidScope, authorizationErrorInvalidRequest, authorizationError,"
                + " authorizationErrorInvalidState]", h.calls.toString());
    }
}
