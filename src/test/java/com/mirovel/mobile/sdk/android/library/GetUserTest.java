/*
 * Sets the user claims for the stub server through system properties before the harness is built.
 * getUser must be null before login and return the id token's sub, name and email after a
 * successful authorization.
 */
package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.OpenIdUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** getUser gives the claims of the verified id token. */
@RunWith(RobolectricTestRunner.class)
public class GetUserTest {

    @Test
    public void userIsTheIdTokensClaimsAfterLogin() throws Exception {
        // These properties are set before StubHarness is created below.
        System.setProperty("stub.server.user.sub", "user-42");
        System.setProperty("stub.server.user.name", "Ada Lovelace");
        System.setProperty("stub.server.user.email", "ada@example.org");
        final StubHarness h = new StubHarness();
        // Before any login there is no id token, so no user.
        assertNull(h.client.getUser());

        h.client.authorize(new String[] {"profile"}, h.record(MirovelAuthorizationHandler.class));
        assertTrue(h.awaitCall("authorizationSuccess"));

        // Each claim must match the property set above.
        final OpenIdUser user = h.client.getUser();
        assertEquals("user-42", user.getSub());
        assertEquals("Ada Lovelace", user.getName());
        assertEquals("ada@example.org", user.getEmail());
    }
}
