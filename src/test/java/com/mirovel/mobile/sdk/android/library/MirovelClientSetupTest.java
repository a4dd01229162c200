/*
 * Covers MirovelClient's process-wide setup: a refused key store, a successful setup, and the
 * trust manager's checks on certificate chains. The tests run in name order. The refusal must come
 * before any successful setup, so that getInstance can still be shown to return null.
 */
package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.Activity;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.PinningTrustManager;

/** The client's setup keeps state for the whole process, so the refused setup runs first. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MirovelClientSetupTest {

    @Test
    public void a_keyStoreWithAnotherHashIsRefused() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final TestConfig config = new TestConfig(activity);
        // Prefixing "0" makes the string differ from the key store's real hash, so setup has to
        // detect the mismatch.
        config.keyStoreHash = "0" + config.keyStoreHash;
        try {
            MirovelClient.setupInstance(activity, config);
            fail("a key store whose hash is not the config's must be refused");
        } catch (final SecurityException expected) {
            // The refused setup leaves no instance behind. This only holds because no earlier test
            // in the process has set one up.
            assertNull(MirovelClient.getInstance());
        }
    }

    @Test
    public void b_setupJoinsThePartsAndGetInstanceReturnsIt() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final MirovelClient client = MirovelClient.setupInstance(activity, new TestConfig(activity));
        assertSame(client, MirovelClient.getInstance());
        assertNotNull(client.getRetrofitClient());
        // The result is unused; the call only has to complete without throwing on a freshly set up
        // client.
        client.isRegistered();
    }

    /** The pinned root signs an expired leaf and a certificate that is no CA, which signs a leaf. */
    @Test
    public void c_chainsBelowThePinnedCertificateNeedValidDatesAndCaSigners() throws Exception {
        // The PEM resource must list the four certificates in this order. toArray fills the given
        // array when it has room for them.
        final X509Certificate[] c = new X509Certificate[4]; // root, not a CA, expired leaf, leaf
        try (InputStream in = getClass().getResourceAsStream("/pinning-chain.pem")) {
            CertificateFactory.getInstance("X.509").generateCertificates(in).toArray(c);
        }
        final KeyStore pinned = KeyStore.getInstance("BKS");
        // Loading with null creates an empty BKS store, which then holds only the pinned root.
        pinned.load(null, null);
        pinned.setCertificateEntry("root", c[0]);
        final PinningTrustManager trust = new PinningTrustManager(pinned);
        // The first chain is the expired leaf directly under the root. The second is a valid leaf
        // signed by the certificate that is not a CA, which itself sits under the root.
        for (final X509Certificate[] chain : new X509Certificate[][] {{c[2], c[0]}, {c[3], c[1], c[0]}}) {
            try {
                trust.checkServerTrusted(chain, "RSA");
                // The message shows the leaf's expiry and the second certificate's subject, so a
                // failure shows which chain was accepted.
                fail("accepted " + chain[0].getNotAfter() + " " + chain[1].getSubjectX500Principal());
            } catch (final CertificateException expected) {
                // refused
            }
        }
    }
}
