/*
 * Returns an identifier for the device and caches it in a Preferences store, so later calls return
 * the stored value without any lookup. On the first call it reads a Settings.Secure value. If that
 * value equals one decoded constant, it falls back to the SIM serial and then to a random UUID.
 * Every name, key and compared string is rebuilt at run time by decodeString from the byte table.
 */
package unnamed;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

public final class DeviceIdProvider {
    private final Preferences prefs;
    private final Context context;
    private static final byte[] table = {64, -100, -70, -35, -9, 6, -2, -10, 12, -11, 13, -4,
            -7, -6, -6, 9, -6, -3, -1, -4, 47, -48, 0, 45, -47, 1, -7, 50, -49, -2, 4, 41,
            -2, -10, 1, 1, 4, -6, -38, 32, 16, -14, -7, 1, -29, 26, -2, -10, 1, 1, 4, -6,
            -38, 32, 16, -14, -7, 1, -22, 33, -4, 0, -12, 12, 1, -12, -5, 13};
    private static int mask = 157;

    public DeviceIdProvider(final Context context) {
        super();
        this.context = context;
        prefs = new Preferences(context, decodeString(54, table[31] + 1, table[22]));
    }

    public final String getDeviceId() {
        // The same decoded key is used for contains, getString and put, so a stored id
        // short-circuits every later call.
        if (this.prefs.contains(decodeString(54, mask & 0x0000007E, mask & 0x0000002A))) {
            return this.prefs.getString(decodeString(54, mask & 0x0000007E, mask & 0x0000002A));
        }
        final String androidId = Settings.Secure.getString(this.context.getContentResolver(), decodeString(table[31] - 1,
                table[30], table[10]));
        String hwId = androidId;
        // equals is called on the decoded constant, so a null androidId does not throw here.
        if (decodeString(table[22], table[10], -table[12]).equals(androidId)) {
            hwId = getSimSerial();
            if (hwId == null) {
                // A UUID is used only when the SIM serial is also null. Storing it on the next
                // write keeps it stable across calls.
                hwId = UUID.randomUUID().toString();
            }
        }
        this.prefs.put(decodeString(54, mask & 0x0000007E, mask & 0x0000002A), hwId);
        return hwId;
    }

    private String getSimSerial() {
        try {
            return ((TelephonyManager) this.context.getSystemService(decodeString(55, table[22], table[22] | 0x00000012)))
                    .getSimSerialNumber();
        } catch (final Exception e) {
            // Any exception, including a null service that causes a NullPointerException, becomes
            // null so the caller moves on to its next fallback.
            return null;
        }
    }

    // Rebuilds a string from running differences stored in the table
    private static String decodeString(int offset, int i, final int j) {
        int index = 0x00000000;
        // The output length is 23 - j. The first byte is offset + 57, and each later byte adds
        // table[i + 4 + n] + 1 to the previous one.
        int length = 0x00000017 - j;
        offset += 0x00000039;
        i += 0x00000004;
        byte[] bytes = new byte[length];
        length--;
        while (true) {
            bytes[index] = (byte) offset;
            if (index == length) {
                // With a high byte of 0, each byte maps straight to a char from 0 to 255.
                return new String(bytes, 0).intern();
            }
            index++;
            byte b = table[i];
            i++;
            offset = offset + b + 0x00000001;
        }
    }
}
