/*
 * Reads a JSON string stored under one key of an Android Bundle and keeps two string fields from
 * it. The constructor looks up the entry, parses it and stores both values, and decode builds each
 * key name from the ENCODED table at run time.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public final class BundleEntity {
    private static final byte[] ENCODED = {106, -24, 75, 46, -11, 2, -5, 16, -8, -5, 9, 9, -20, 3, 18, -12, -4, 19, -1, -16, 12, -5, 2, 16, -9, 6, 9, 9, -13, 9, -13, 1, 19, -5, 3};
    private String primaryValue;
    private String secondaryValue;

    public BundleEntity(Bundle bundle) {
        try {
            // If parsing or either field lookup throws JSONException, the stack trace is printed
            // and any field not yet set stays null, so getPrimaryValue can return null.
            JSONObject objectFromBundle = new JSONObject(bundle.getString(decode(ENCODED[18], ENCODED[31], ENCODED[31] - 1).intern()));
            this.primaryValue = objectFromBundle.getString(decode(-ENCODED[6], (-ENCODED[6]) - 5, ((-ENCODED[6]) - 5) | 10).intern());
            this.secondaryValue = objectFromBundle.getString(decode(21, ENCODED[31] - 1, ENCODED[13]).intern());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final String getPrimaryValue() {
        return this.primaryValue;
    }

    // Decodes an obfuscated string from ENCODED.
    private static String decode(int offset, int seed, int length) {
        byte[] source = ENCODED;
        // The result holds length + 7 bytes. The first byte is 111 - seed * 12, and each later
        // byte is the previous one minus the next table entry plus 1, with entries read upward
        // from offset + 5. The String(byte[], int) constructor with high byte 0 maps each byte to
        // one char.
        byte[] result = new byte[(length + 7)];
        int value = 111 - seed * 12;
        int position = offset + 4;
        int last = length + 6;
        int index = 0;
        while (true) {
            position++;
            result[index] = (byte) value;
            if (index++ == last) {
                return new String(result, 0);
            }
            value = value - source[position] + 1;
        }
    }
}
