/*
 * Checks the PIN policy that the stub server is told to use through system properties. The client
 * authorizes first and the recorded calls are cleared, so that only the validation dialog's calls
 * remain. Each of four PINs breaks one rule and must be rejected with its own dialog call, while a
 * fifth PIN passes without adding a call.
 */
package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelPinValidationDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** isPinValid applies the PIN policy the server sends with the client config. */
@RunWith(RobolectricTestRunner.class)
public class IsPinValidTest {

    @Test
    public void rejectsPinsAgainstTheServersPolicy() throws Exception {
        // With a limit of 3, "11112" (four 1s) is over it, while "11123" (three 1s) is within it.
        System.setProperty("stub.server.pin.max.repeated.digits", "3");
        System.setProperty("stub.server.pin.black.list", "48159");
        final StubHarness h = new StubHarness();
        h.client.authorize(new String[] {"profile"}, h.record(MirovelAuthorizationHandler.class));
        assertTrue(h.awaitCall("authorizationSuccess"));
        // Authorizing records createPin and authorizationSuccess, which would otherwise lead the
        // expected list.
        h.calls.clear();

        final MirovelPinValidationDialog dialog = h.record(MirovelPinValidationDialog.class);
        // "1234" is too short, "97531" counts down by two, "11112" repeats too often, and "48159"
        // is the black-listed PIN.
        for (final String pin : new String[] {"1234", "97531", "11112", "48159"}) {
            assertFalse(pin, h.client.isPinValid(pin.toCharArray(), dialog));
        }
        assertEquals("[pinTooShort, pinShouldNotBeASequence, pinShouldNotUseSimilarDigits(3), pinBlackListed]",
                h.calls.toString());
        assertTrue(h.client.isPinValid("11123".toCharArray(), dialog));
        // The count is still 4, so a valid PIN triggers no dialog call.
        assertEquals(4, h.calls.size());
    }
}
