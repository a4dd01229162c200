package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.Activity;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The client's setup keeps state for the whole process, so the refused setup runs first. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MirovelClientSetupTest {

    @Test
    public void a_keyStoreWithAnotherHashIsRefused() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final TestConfig config = new TestConfig(activity);
        config.keyStoreHash = "0" + config.keyStoreHash;
        try {
            MirovelClient.setupInstance(activity, config);
            fail("a key store whose hash is not the config's must be refused");
        } catch (final SecurityException expected) {
            assertNull(MirovelClient.getInstance());
        }
    }

    @Test
    public void b_setupJoinsThePartsAndGetInstanceReturnsIt() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final MirovelClient client = MirovelClient.setupInstance(activity, new TestConfig(activity));
        assertSame(client, MirovelClient.getInstance());
        assertNotNull(client.getRetrofitClient());
        client.isRegistered();
    }
}
