/*
 * Checks that logout revokes the access token on the stub server and clears it in the client,
 * while leaving the client registered. The next login therefore asks for the existing PIN instead
 * of creating one. Both logout overloads are run in turn in the same loop. A second test exhausts
 * the PIN attempts first, and then expects logout to report revokeError to its handler.
 */
package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelLogoutHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelRevokeHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Logout revokes the token and keeps the user registered. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    @SuppressWarnings("deprecation")
    public void logoutRevokesTheTokenAndTheNextLoginAsksForThePin() throws Exception {
        final StubHarness h = new StubHarness();
        h.client.authorize(new String[] {"profile"}, h.record(MirovelAuthorizationHandler.class));
        assertTrue(h.awaitCall("authorizationSuccess"));

        // Each pass uses one of the two handler types, so that both logout overloads are covered
        // by the same checks.
        for (final Class<?> type : new Class<?>[] {MirovelLogoutHandler.class, MirovelRevokeHandler.class}) {
            // Read anew on each pass, because the previous pass ended with a login that issued a
            // fresh token.
            final String token = h.client.getAccessToken();
            assertTrue(h.stub.isActive(token));
            h.calls.clear();
            if (type == MirovelLogoutHandler.class) {
                h.client.logout(h.record(MirovelLogoutHandler.class));
            } else {
                h.client.logout(h.record(MirovelRevokeHandler.class));
            }
            assertTrue(h.awaitCall("revoke"));
            assertEquals("[revokeSuccess]", h.calls.toString());
            assertFalse(h.stub.isActive(token));
            assertNull(h.client.getAccessToken());
            assertTrue(h.client.isRegistered());

            h.calls.clear();
            // The client is still registered, so login asks for the current PIN (getCurrentPin),
            // not a new one (createPin).
            h.client.authorize(new String[] {"profile"}, h.record(MirovelAuthorizationHandler.class));
            assertTrue(h.awaitCall("authorization"));
            assertEquals("[getCurrentPin, authorizationSuccess]", h.calls.toString());
        }
    }

    @Test
    public void logoutAfterTooManyPinFailuresReachesItsHandler() throws Exception {
        final StubHarness h = new StubHarness();
        h.client.authorize(new String[] {"profile"}, h.record(MirovelAuthorizationHandler.class));
        assertTrue(h.awaitCall("authorizationSuccess"));
        h.currentPin = "99999";
        // Each reauthorize with the wrong PIN uses one attempt. The prefix "authorizationError"
        // matches both the InvalidGrant error and the final TooManyPinFailures error, so the loop
        // stops once the limit is hit.
        while (!h.has("authorizationErrorTooManyPinFailures")) {
            h.calls.clear();
            h.client.reauthorize(new String[] {"profile"}, h.record(MirovelAuthorizationHandler.class));
            assertTrue(h.awaitCall("authorizationError"));
        }

        h.calls.clear();
        h.client.logout(h.record(MirovelLogoutHandler.class));
        assertTrue(h.awaitCall("revoke"));
        // Once too many PIN failures have dropped the client's token, logout reaches its handler
        // with revokeError.
        assertEquals("[revokeError]", h.calls.toString());
    }
}
