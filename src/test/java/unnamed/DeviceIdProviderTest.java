/*
 * Checks that DeviceIdProvider stores the ANDROID_ID it reads first and keeps giving that value
 * after the setting changes, both from the same call and from a new provider built on the same
 * context.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdProviderTest {

    @Test
    public void theFirstIdIsStoredAndKeptWhenTheSettingChanges() {
        final Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "first-id");
        final String id = new DeviceIdProvider(context).getDeviceId();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "second-id");
        assertEquals("first-id", id);
        // A new provider still returns "first-id" although the setting now holds "second-id", so
        // the id must come from what the first provider stored.
        assertEquals(id, new DeviceIdProvider(context).getDeviceId());
    }
}
