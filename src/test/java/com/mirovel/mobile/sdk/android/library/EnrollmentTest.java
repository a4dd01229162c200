/*
 * Enrolls for mobile authentication without an earlier login, so the client authorizes first and
 * asks for a PIN. Success is checked by a push to the stub and by the strength of the key pair
 * held by the enrollment client. A second enrollment with an empty push token must then fail,
 * without a PIN prompt.
 */
package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.openpgp.jcajce.JcaPGPPublicKeyRing;

import unnamed.ServiceRegistry;

/** Enrolment for mobile authentication. */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {

    @Test
    public void authorizesThenEnrollsAndReportsARefusedStep() throws Exception {
        final StubHarness h = new StubHarness();
        final String[] scopes = {"profile"};
        // No session exists yet, so createPin is expected before enrollmentSuccess.
        h.client.enrollForMobileAuthentication("registration-1", scopes, h.record(MirovelMobileAuthEnrollmentHandler.class));
        assertTrue(h.awaitCall("enrollment"));
        assertEquals("[createPin, enrollmentSuccess]", h.calls.toString());
        h.stub.push(h.stub.lastClientId(), "enrolled?", false, "login", 1); // throws unless the app's key reached the server
        // The key pair is read through the ServiceRegistry singleton, which the harness must
        // already have initialized; its public key must be 2048 bits.
        assertEquals(2048, new JcaPGPPublicKeyRing(ServiceRegistry.getEnrollmentClient().getKeyPair().second()).getPublicKey().getBitStrength());

        h.calls.clear(); // already authorized: no PIN; the server refuses an empty push token
        h.client.enrollForMobileAuthentication("", scopes, h.record(MirovelMobileAuthEnrollmentHandler.class));
        assertTrue(h.awaitCall("enrollment"));
        // Only the call count and that it is not a success are checked, leaving the exact error
        // callback open.
        assertEquals(1, h.calls.size());
        assertNotEquals("enrollmentSuccess", h.calls.get(0));
    }
}
