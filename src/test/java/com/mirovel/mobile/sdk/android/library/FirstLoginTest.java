/*
 * Covers the first login on a fresh install. With no URL handler set, authorize must start an
 * ACTION_VIEW intent; the page it opens yields the redirect fed back to the client. Afterwards the
 * client is registered, holds the stub's token and has logged nothing containing the client id. A
 * second test checks that an authorize URI built without a state has no state text.
 */
package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import unnamed.AuthorizeUriBuilder;

/** The first login on a new install. */
@RunWith(RobolectricTestRunner.class)
public class FirstLoginTest {

    @Test
    public void firstLoginRegistersTheClientAndHoldsTheServersToken() throws Exception {
        final StubHarness h = new StubHarness();
        assertFalse(h.client.isRegistered());
        // With the handler cleared, the client falls back to starting an activity, which the next
        // lines wait for.
        h.client.setMirovelURLHandler(null); // the app sets none: the page opens through an intent

        h.client.authorize(new String[] {"profile"}, h.record(MirovelAuthorizationHandler.class));
        final Intent[] browser = new Intent[1];
        // Each poll stores the next started intent in browser[0]; waiting ends once one appears.
        h.await(() -> (browser[0] = shadowOf(h.activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
        h.client.handleAuthorizationCallback(Uri.parse(h.openAuthorizePage(browser[0].getData())));

        h.awaitCall("authorization");
        assertEquals("[createPin, authorizationSuccess]", h.calls.toString());
        assertTrue(h.client.isRegistered());
        assertEquals(h.stub.lastAccessToken(), h.client.getAccessToken());
        // No captured log message may contain the registered client id.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(h.stub.lastClientId())));
    }

    @Test
    public void anAuthorizeAddressWithoutStateHasNoStatePart() {
        // No state is set, so the built address must not end in the text null.
        final Uri uri = new AuthorizeUriBuilder().setBaseUrl("https://localhost").useDefaultScheme().setClientId("client").setRedirectUri("app://x").toUri();
        assertFalse(uri.toString(), uri.toString().endsWith("null"));
    }
}
