/*
 * Drives one user through the login states. The first authorize creates a PIN. A second authorize
 * is answered straight from the held token. Each reauthorize asks for the current PIN and gets a
 * new token from the stub server. Wrong PINs count down the remaining attempts, and the count is
 * reset by a good login; at the limit the client drops its registration.
 */
package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Login with the PIN once registered, and the PIN failure count. */
@RunWith(RobolectricTestRunner.class)
public class LoginWhenRegisteredTest {
    /**
     * Shared by the test and login(), so that every login records into the same list through the
     * same handler.
     */
    private StubHarness h;
    private MirovelAuthorizationHandler handler;

    @Test
    public void pinReadsTheRefreshTokenAndWrongPinsAreCountedToTheLimit() throws Exception {
        h = new StubHarness();
        handler = h.record(MirovelAuthorizationHandler.class);
        // No PIN exists yet, so the flow asks for a new one.
        login("[createPin, authorizationSuccess]", false);
        final String first = h.client.getAccessToken();

        h.calls.clear();
        h.client.authorize(new String[] {"profile"}, handler); // a token is held: no flow
        assertEquals("[authorizationSuccess]", h.calls.toString());

        login("[getCurrentPin, authorizationSuccess]", true);
        assertNotEquals(first, h.client.getAccessToken());
        assertEquals(h.stub.lastAccessToken(), h.client.getAccessToken());

        // With TestConfig's limit of 3, the first wrong PIN leaves 2 attempts.
        h.currentPin = "99999";
        login("[getCurrentPin, authorizationErrorInvalidGrant(2)]", true);
        h.currentPin = "25836"; // a login resets the count
        login("[getCurrentPin, authorizationSuccess]", true);
        h.currentPin = "99999";
        // After the reset the count runs 2, then 1, and the third failure gives
        // TooManyPinFailures.
        login("[getCurrentPin, authorizationErrorInvalidGrant(2)]", true);
        login("[getCurrentPin, authorizationErrorInvalidGrant(1)]", true);
        login("[getCurrentPin, authorizationErrorTooManyPinFailures]", true);
        assertFalse(h.client.isRegistered());
    }

    /**
     * Clears the calls, starts a login, and waits for any call that starts with "authorization"
     * (success or error). The awaitCall result is ignored; a timeout shows up as a mismatch in the
     * assertEquals that follows.
     */
    private void login(final String expected, final boolean again) throws Exception {
        h.calls.clear();
        if (again) {
            h.client.reauthorize(new String[] {"profile"}, handler);
        } else {
            h.client.authorize(new String[] {"profile"}, handler);
        }
        h.awaitCall("authorization");
        assertEquals(expected, h.calls.toString());
    }
}
