/*
 * Runs the same cycle twice, once with each disconnect handler type. Each round logs in, captures
 * the access token, disconnects, and checks that the stub no longer treats the token as active,
 * that the client holds no token, and that it is no longer registered.
 */
package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelDisconnectHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelRevokeHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Disconnect revokes the client's tokens and wipes the stored data. */
@RunWith(RobolectricTestRunner.class)
public class DisconnectTest {

    @Test
    @SuppressWarnings("deprecation")
    public void disconnectRevokesTheClientsTokensAndUnregisters() throws Exception {
        final StubHarness h = new StubHarness();
        // The second round starts from the state the first disconnect left, so it also checks that
        // a full login, createPin included, works again afterwards.
        for (final Class<?> type : new Class<?>[] {MirovelDisconnectHandler.class, MirovelRevokeHandler.class}) {
            h.calls.clear();
            h.client.authorize(new String[] {"profile"}, h.record(MirovelAuthorizationHandler.class));
            assertTrue(h.awaitCall("authorization"));
            assertEquals("[createPin, authorizationSuccess]", h.calls.toString());
            final String token = h.client.getAccessToken();
            assertTrue(h.stub.isActive(token));

            h.calls.clear();
            if (type == MirovelDisconnectHandler.class) {
                h.client.disconnect(h.record(MirovelDisconnectHandler.class));
            } else {
                // The overload taking a revoke handler is the deprecated one that the annotation
                // above covers; it must report revokeSuccess just like the disconnect handler.
                h.client.disconnect(h.record(MirovelRevokeHandler.class));
            }
            assertTrue(h.awaitCall("revoke"));
            assertEquals("[revokeSuccess]", h.calls.toString());
            // The token captured before disconnecting is checked at the stub to confirm it was
            // revoked on the server side.
            assertFalse(h.stub.isActive(token));
            assertNull(h.client.getAccessToken());
            assertFalse(h.client.isRegistered());
        }
    }
}
