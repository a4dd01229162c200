/*
 * Runs isPushNotificationEnabled on a Robolectric device twice. Without Play Services installed it
 * returns false and shows an error dialog. After the shadow package manager installs the Play
 * Services package, it returns true and shows no further dialog.
 */
package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Push notifications need Play Services; without them the user is shown why. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationEnabledTest {

    @Test
    public void falseWithErrorDialogWithoutPlayServicesTrueWithThem() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final MirovelClient client = MirovelClient.setupInstance(activity, new TestConfig(activity));

        assertFalse(client.isPushNotificationEnabled(activity));
        final Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());

        final PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Installing a package under this name through the shadow package manager is what changes
        // the result of the second call.
        shadowOf(activity.getPackageManager()).installPackage(playServices);
        assertTrue(client.isPushNotificationEnabled(activity));
        // The latest dialog is still the first one, so the enabled case showed no new dialog.
        assertSame(error, ShadowDialog.getLatestDialog());
    }
}
