/*
 * After a first login, the test changes the PIN and checks that the old PIN is refused on
 * reauthorization, the new one is accepted, and a wrong current PIN makes changePin report
 * invalidCurrentPin. The harness fields currentPin and newPin supply the answers to the PIN
 * prompts.
 */
package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertEquals;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelChangePinHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Changing the PIN. */
@RunWith(RobolectricTestRunner.class)
public class ChangePinTest {

    @Test
    public void newPinReplacesTheOldAndAWrongCurrentPinIsRefused() throws Exception {
        final StubHarness h = new StubHarness();
        final MirovelAuthorizationHandler login = h.record(MirovelAuthorizationHandler.class);
        h.client.authorize(new String[] {"profile"}, login);
        h.awaitCall("authorization");

        // The value given when createPin is asked during the change.
        h.newPin = "14703";
        run(h, "[getCurrentPin, createPin, pinChanged]", () -> h.client.changePin(h.record(MirovelChangePinHandler.class)));
        // currentPin still holds the old PIN here, so the server is expected to refuse the grant.
        run(h, "[getCurrentPin, authorizationErrorInvalidGrant(2)]", () -> h.client.reauthorize(new String[] {"profile"}, login));
        h.currentPin = "14703";
        run(h, "[getCurrentPin, authorizationSuccess]", () -> h.client.reauthorize(new String[] {"profile"}, login));
        h.currentPin = "99999";
        run(h, "[getCurrentPin, invalidCurrentPin(2)]", () -> h.client.changePin(h.record(MirovelChangePinHandler.class)));
    }

    /**
     * Clears the calls, runs the action, then waits until as many calls arrived as the expected
     * list has comma-separated items. For example "[getCurrentPin, createPin, pinChanged]" waits
     * for 3. The await result is unchecked, so a timeout shows up as the assertEquals failure.
     */
    private static void run(final StubHarness h, final String expected, final Runnable call) throws Exception {
        h.calls.clear();
        call.run();
        h.await(() -> h.calls.size() >= expected.split(",").length);
        assertEquals(expected, h.calls.toString());
    }
}
