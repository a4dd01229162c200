/*
 * Keeps one secret in a SecretKeyStore under a fixed decoded alias. Every store call also receives
 * a SecretKeySpec built from bytes kept Base64-encoded in a private SharedPreferences file. put
 * turns hex clearText into bytes and encrypts them with CryptoUtils, using a value derived from
 * the password and context. It then stores the ciphertext as the key material of a SecretKeySpec.
 * get reads that material back, decrypts it with the same derived value and returns hex.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyStoreException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings("ALL")
public final class SecurePrefs {
    private SecretKeyStore keyStore = null;
    private Context context = null;
    private final CryptoUtils crypto;
    private static final byte[] table =
            {9, 30, 80, -14, 12, -27, -6, -22, 8, 1, -7, 21, -31, -25, 8, -6, -17, 8, -19, 6, 15,
                    -32, -1, 1, -14, 9, -3, -23, -2, 4, -16, -10, 33, -23, -20, -5, 6, -10, 2, -17};

    public SecurePrefs(final Context context) {
        super();
        keyStore = new SecretKeyStore(context);
        this.context = context;
        crypto = new CryptoUtils();
    }

    public final String get(final char[] password) throws GeneralSecurityException {
        final SecretKey secretKey = keyStore.getKey(decodeString(table[29], table[4] - 1, -table[21])
                .intern(), getOrCreateKey(context));
        if (secretKey == null) {
            // An absent entry yields an empty string, not null or an exception.
            return "";
        } else {
            // The value from deriveKey is the first argument to decrypt, as it is to encrypt in
            // put. The same password must therefore be supplied to read what put wrote.
            final String ivString = CryptoUtils.deriveKey(password, context);
            return CryptoUtils.toHex(crypto.decrypt(ivString, secretKey.getEncoded()));
        }
    }

    public final void put(final char[] password, final String clearText) throws GeneralSecurityException {
        final String ivString = CryptoUtils.deriveKey(password, context);
        final byte[] cipheredText = crypto.encrypt(ivString, CryptoUtils.fromHex(clearText));
        // The ciphertext bytes become the key material. The algorithm name is the same decoded
        // string that getOrCreateKey uses.
        final SecretKeySpec cipherKey = new SecretKeySpec(cipheredText, decodeString(table[4] + 1, table[11], table[9] - 1).intern());
        keyStore.setKey(decodeString(table[29], table[4] - 1, -table[21]).intern(), cipherKey, getOrCreateKey(context));
    }

    public final void remove() throws KeyStoreException {
        keyStore.deleteKey(decodeString(table[29], table[4] - 1, -table[21]).intern(), getOrCreateKey(context));
    }

    public final boolean contains() throws Exception {
        // Any exception from the key store or key creation propagates to the caller.
        return keyStore.getKey(decodeString(table[29], table[4] - 1, -table[21]).intern(), getOrCreateKey(context)) != null ? true : false;
    }

    @SuppressLint("CommitPrefEdits")
    private static SecretKeySpec getOrCreateKey(final Context context) {
        final SharedPreferences preferences = context.getSharedPreferences(decodeString(table[9] - 1, table[9] - 1, table[32]).intern(), Context.MODE_PRIVATE);
        String secretString = preferences.getString(decodeString(-table[10], -table[18], -table[18] - 1).intern(), null);
        byte[] secret;
        if (secretString != null) {
            // Reuses the bytes saved by an earlier call, so every method passes the same
            // SecretKeySpec to the key store.
            secret = Base64.decode(secretString, Base64.DEFAULT);
        } else {
            secret = CryptoUtils.randomBytes();
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putString(decodeString(-table[10], -table[18], -table[18] - 1).intern(), new String(Base64.encode(secret, Base64.DEFAULT)));
            // commit writes synchronously, so the new bytes are persisted before the key built
            // from them is returned.
            editor.commit();
        }
        return new SecretKeySpec(secret, decodeString(table[4] + 1, table[11], table[9] - 1).intern());
    }

    // Rebuilds a string from running differences stored in the table
    private static String decodeString(final int s, final int j, int k) {
        int cj = 0;
        // The output has 16 - s bytes and starts at byte value k + 82. table is read from index 25
        // - j, and each later byte subtracts the entry plus 5. Unlike the other decoders, the
        // result is not interned here, so the callers intern it.
        int length = 16 - s;
        k += 0x00000052;
        int index = 25 - j;
        byte[] buffer = new byte[length];
        length--;
        while (true) {
            buffer[cj] = (byte) k;
            if (cj == length) {
                return new String(buffer, 0);
            }
            byte b = table[index];
            cj++;
            index++;
            k = k - b - 0x00000005;
        }
    }
}
