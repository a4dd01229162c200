package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 4, job 1: the first login on a new install. */
@RunWith(RobolectricTestRunner.class)
public class FirstLoginTest {

    @Test
    public void firstLoginRegistersTheClientAndHoldsTheServersToken() throws Exception {
        final StubHarness h = new StubHarness();
        assertFalse(h.client.isRegistered());

        h.client.authorize(new String[] {"profile"}, h.record(MirovelAuthorizationHandler.class));

        h.awaitCall("authorization");
        assertEquals("[createPin, authorizationSuccess]", h.calls.toString());
        assertTrue(h.client.isRegistered());
        assertEquals(h.stub.lastAccessToken(), h.client.getAccessToken());
    }
}
