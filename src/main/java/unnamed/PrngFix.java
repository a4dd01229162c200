/*
 * Hardens SecureRandom on older Android releases. On API 16–18 it passes createRandomSeed bytes to
 * a static method on a reflectively loaded class. It then calls a second static method with a
 * string and 1024, and requires 1024 back. On API 18 and below it installs SecureRandomProvider at
 * top priority and checks that both new SecureRandom() and a getInstance lookup resolve to it.
 * Each request is then served by UrandomSpi through shared streams on URANDOM_FILE. The static
 * seed must exist before any of this, so it is built during class initialisation.
 */
package unnamed;

import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.Security;

@SuppressWarnings("all")
public final class PrngFix {
    /**
     * Built once at class load and fixed for the process. It is appended to every createRandomSeed
     * result.
     */
    private static final byte[] seed;
    private static final byte[] table =
            {38, -65, 100, -48, 8, -19, 86, -52, -19, 1, -19, 2, 12, 18, -16, -14, 9, -12, 1, 68,
                    -2, 8, -67, 0, -3, -9, 5, 0, 67, -67, -24, 88, -88, 4, 2, 0, 6, 70, -49, -35,
                    2, -8, 12, 4, -2, -14, 55, 25, 0, 13, 24, -12, 10, 6, 15, -32, -3, 3, 6, 38,
                    -79, -2, -6, 83, -66, -22, 20, -9, -4, 10, -2, -11, 6, -26, 8, -20, 7, 10, 1,
                    -18, 14, 0, 67, -79, -8, 7, 10, -4, -14, 81, -80, 8, 69, -67, -24, 4, 14, -15,
                    82, -83, 12, 3, -4, 67, -71, -13, 2, 1, 76, -45, -30, -6, -8, -4, 87, -49, -3,
                    3, 6, 12, 25, -19, 1, -19, 2, 12, 18, -16, -14, 9, -12, 1, 62, -38, 10, 6, 15,
                    -32, -3, 3, 6, 16, -14, 9, -28, -21, 13, -1, 0, -28, -9, -4, 6, 0, 67, -85, 4,
                    78, -84, 13, -1, 0, 67, -48, -34, 10, -10, 26, -1, 6, 43, -49, -3, 3, 6, -19,
                    1, -19, 2, 12, 18, -16, -14, 9, -12, 1, 62, -58, 1, -16, 42, -38, -6, -2, 18,
                    -14, 10, -3, 60, 5, -50, 10, 6, 15, -32, -3, 3, 6, 36, -8, 8, -67, 0, -3, -9,
                    5, 0, 67, -67, -24, 88, -88, 4, 2, 0, 6, 70, -49, -35, 2, -8, 12, 4, -2, -14,
                    55, 25, -4, 10, 56, -52, -16, 14, -3, -6, 2, 54, -59, 6, -18, 4, -3, 0, -12,
                    74, -75, 9, 8, -16, 69, -67, -3, 2, -8, 12, 4, -2, -14, 67, -61, -10, -1, 13,
                    54, -33, -20, -20, 10, -14, 16, 33, -48, -8, 8, -5, 4, -28, -9, -4, 6, 0, 67,
                    -85, 4, 78, -72, 1, -10, 8, -14, 16, -20, 14, 68, -84, 13, -1, 0, -54, -2, -18,
                    70, -71, 2, 16, -14, 9, -12, 1, 10, 6, 15, -32, -3, 3, 6, 13, -14, 8, 7, -12, 0,
                    13, 24, -12, 23, -70, -10, 10, -13, 10, -6, -6, 6, 70, -79, -2, -6, 83, -84,
                    -3, 4, -1, 0, -4, -3, 14, 0, 16, -14, 9, -28, -14, -4, 13, -4, 4, -8, -4, -4,
                    6};
    private static int mask = 91;

    static {
        seed = computeSeed();
    }

    private PrngFix() {
    }

    /**
     * The two version checks are independent. On API 16–18 both blocks run, and below 16 only the
     * provider block runs.
     */
    public static void applyWorkaround() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && Build.VERSION.SDK_INT <= 18) {
            // Reflective calls that must report the expected byte count
            try {
                Class.forName(decodeString(0x00000079, table[49], mask & 0x000001E0)).getMethod(decodeString(
                        0x000000D9, table[246], -table[39])
                        , byte[].class).invoke(null, new Object[]{createRandomSeed()});
                final Method method = Class.forName(decodeString(0x00000079, table[49], mask & 0x000001E0))
                        .getMethod(decodeString(table[23], -table[38], -table[39]), new Class[] {String.class, long.class});
                final int value = (Integer) method.invoke(null,
                        new Object[] {decodeString(-table[200], -table[200] + 1, table[23]), 1024});
                // A mismatch throws IOException inside the try. The catch wraps this and any
                // reflection failure into a SecurityException with the cause attached.
                if (value != 1024) {
                    throw new IOException(decodeString(0x0000011D, table[80], table[0]) + value);
                }
            } catch (Exception e) {
                throw new SecurityException(decodeString(0x000000D1, table[208], table[335]), e);
            }
        }
        if (Build.VERSION.SDK_INT <= 18) {
            final Provider[] providers = Security.getProviders(decodeString(0x000000ED, table[190], table[208]));
            // The provider is inserted only when the first provider matching the filter is not
            // already ours. A repeated call therefore does not add another copy at position 1.
            if (providers == null || providers.length <= 0
                    || !SecureRandomProvider.class.equals(providers[0].getClass())) {
                Security.insertProviderAt(new SecureRandomProvider(), 1);
            }
            // The default constructor picks the highest-priority provider. A mismatch reports the
            // provider class it actually got.
            final SecureRandom random = new SecureRandom();
            if (!SecureRandomProvider.class.equals(random.getProvider().getClass())) {
                throw new SecurityException(decodeString(0x00000162, table[13], table[13] | 0x2D)
                        + random.getProvider().getClass());
            }
            final SecureRandom randomUrandom;
            try {
                // A lookup by name must also land on our provider, or the check below fails.
                randomUrandom = SecureRandom.getInstance(decodeString(table[0] + 1, table[46], table[208]));
            } catch (NoSuchAlgorithmException e) {
                throw new SecurityException(decodeString(0x00000132, table[190] - 1, table[208]), e);
            }
            if (!SecureRandomProvider.class.equals(randomUrandom.getProvider().getClass())) {
                throw new SecurityException(decodeString(0x000000B7, table[23], table[208])
                        + randomUrandom.getProvider().getClass());
            }
        }
    }

    /**
     * Registers a provider with version 1.0. One property maps to the UrandomSpi class name, and a
     * second maps to a decoded value.
     */
    static class SecureRandomProvider extends Provider {
        private static final byte[] encoded = {118, -92, 123, 122, -28, 9, -14, -3, 22, -17, 13, -29, -5, -7, -3, 40,
                -2, 4, 7, -18, 2, -18, 3, 13, 19, -15, -13, 10, -11, 2, 63, -37, 11, 7, 16, -31,
                -2, 4, 7, -18, 2, -18, 3, 13, 19, -15, -13, 10, -11, 2, 63, -37, 11, 7, 16, -31,
                -2, 4, 7, 39, -41, -36, -3, 4, 7, -8, 8, -9, -6, 15, 1, 27, -37, 33, -44, -29,
                -5, -7, -3, 75, -70, 3, 11, 2, -6, 3, -3, 6, 67, -82, 17, -13, 10, -11, 2,
                77, -78, -7, 8, 11, -3, -13, 82, -80, -2, 3, -7, 13, 5, -1, -13, 82, -84, 12,
                7, -19, 84, -85, 2, 14, -14, 83, -15, -53, -1, -17, 71, -70, 3, 17, -13, 10,
                -11, 2};
        private static int mask = 2;

        public SecureRandomProvider() {
            super(decode(encoded[70], encoded[18], mask | 0x3C), 1.0, decode(mask | 0x34, -encoded[19], mask - 2));
            put(decode(encoded[10], mask - 2, (mask - 2) | 0x36), UrandomSpi.class.getName());
            put(decode(encoded[71], mask - 2, (mask - 2) | 0x22), decode(mask - 2, mask - 2, (mask - 2) | 0x45));
        }

        // Rebuilds a string from running differences stored in the table
        private static String decode(int s, int j, int k) {
            // The output has s + 8 bytes. The first byte is 83 - j, and each later byte subtracts
            // encoded[73 - k + n] from the previous one.
            int ck = 73 - k;
            int cj = 0;
            s += 8;
            int i = 83 - j;
            byte[] buffer = new byte[s];
            s--;
            while (true) {
                buffer[cj] = (byte) i;
                if (cj == s) {
                    return new String(buffer, 0).intern();
                }
                cj++;
                i -= encoded[ck];
                ck++;
            }
        }
    }

    /**
     * The input and output streams are static and shared by all instances, opened lazily under
     * sLock. Only mSeeded is per instance.
     */
    public static class UrandomSpi extends SecureRandomSpi {
        private static final byte[] encoded = {78, 14, -75, 124, -29, -10, -5, 5, -1, 66, -86, 3, 77, -79, 2, -17, 86, -85, 12,
                -2, -1, 66, -75, -7, -8, 3, 77, -72, -11, -5, 80, -84, 11, 2, -5, -7, -7, 5, -55, -3, -19, 69, -72,
                1, 15, -15, 8, -13, 0, -29, -10, -5, 5, -1, 66, -86, 3, 77, -81, -3, 9, -11, 76, -29, -10, -5, 5, -1,
                66, -86, 3, 77, -84, 11, 2, -5, 66, -72, -14, 1, 0, 75};
        private static int mask = 204;
        private static final File URANDOM_FILE;
        private static final Object sLock = new Object();
        private static DataInputStream sUrandomIn;
        private static OutputStream sUrandomOut;
        /**
         * Tracks whether this instance has written a seed. engineNextBytes checks it before its
         * first read.
         */
        private boolean mSeeded;

        static {
            URANDOM_FILE = new File(decode(encoded[18], encoded[44], 34));
        }

        @Override
        protected void engineSetSeed(byte[] bytes) {
            try {
                OutputStream out;
                synchronized (sLock) {
                    // The stream is fetched under sLock, but the write and flush happen outside
                    // that lock.
                    out = getUrandomOutputStream();
                }
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                Log.w(PrngFix.class.getSimpleName(), decode(encoded[48], encoded[48] | 0x00000026, encoded[48])
                        + URANDOM_FILE);
            } finally {
                mSeeded = true;
            }
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            if (!mSeeded) {
                // The first read on an unseeded instance mixes time, pid, uid and the static seed
                // into URANDOM_FILE.
                engineSetSeed(PrngFix.createRandomSeed());
            }
            try {
                DataInputStream in;
                synchronized (sLock) {
                    in = getUrandomInputStream();
                }
                // Locking the shared stream keeps one request's bytes contiguous when several
                // threads read at once.
                synchronized (in) {
                    // readFully blocks until the array is full. An early end of stream raises
                    // EOFException, which is an IOException and becomes a SecurityException.
                    in.readFully(bytes);
                }
            } catch (IOException e) {
                throw new SecurityException(decode(mask & 0x00000017, (mask & 0x00000017) | 0x00000022, 59)
                        + URANDOM_FILE, e);
            }
        }

        @Override
        protected byte[] engineGenerateSeed(int size) {
            // A size of 0 returns an empty array. A negative size throws
            // NegativeArraySizeException before any read.
            byte[] seed = new byte[size];
            engineNextBytes(seed);
            return seed;
        }

        private DataInputStream getUrandomInputStream() {
            synchronized (sLock) {
                // If opening fails the field stays null, so the next call tries again.
                if (sUrandomIn == null) {
                    try {
                        sUrandomIn = new DataInputStream(new FileInputStream(URANDOM_FILE));
                    } catch (IOException e) {
                        throw new SecurityException(decode(encoded[60], 38, 45) + URANDOM_FILE
                                + decode(encoded[18], encoded[48], encoded[48] | 0x00000017), e);
                    }
                }
                return sUrandomIn;
            }
        }

        private OutputStream getUrandomOutputStream() throws IOException {
            synchronized (sLock) {
                if (sUrandomOut == null) {
                    // An open failure propagates as IOException to engineSetSeed, which logs it.
                    sUrandomOut = new FileOutputStream(URANDOM_FILE);
                }
                return sUrandomOut;
            }
        }

        // Rebuilds a string from running differences stored in the table
        private static String decode(int s, int j, int k) {
            // The output has 24 - s bytes. The first byte is j + 32, and each later byte is the
            // previous one minus encoded[k + 4 + n], minus 2.
            k += 4;
            int i = j + 32;
            int length = 24 - s;
            int cj = 0;
            byte[] buffer = new byte[length];
            length--;
            while (true) {
                buffer[cj] = (byte) i;
                if (cj == length) {
                    return new String(buffer, 0).intern();
                }
                cj++;
                i = i - encoded[k] - 2;
                k++;
            }
        }
    }

    /**
     * The layout is big-endian: an 8-byte wall-clock time, an 8-byte nanoTime, 4-byte pid and uid,
     * then seed. With a 40-byte seed the result is 24 + 40 = 64 bytes.
     */
    private static byte[] createRandomSeed() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = (new DataOutputStream(bos));
            dos.writeLong(System.currentTimeMillis());
            dos.writeLong(System.nanoTime());
            dos.writeInt(android.os.Process.myPid());
            dos.writeInt(android.os.Process.myUid());
            dos.write(seed);
            dos.close();
            return bos.toByteArray();
        } catch (IOException e) {
            throw new SecurityException(decodeString(-table[295], 0x00000028, table[335]), e);
        }
    }

    private static String getSerialNumber() {
        try {
            // Reads a static Build field by name through reflection. Any failure, such as a
            // missing field, returns null so computeSeed skips it.
            return (String) Build.class.getField(decodeString(-table[55], -table[55] | 0x00000019, table[208])).get(null);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] computeSeed() {
        final StringBuilder s = new StringBuilder();
        String fingerprint = Build.FINGERPRINT;
        // Each part is optional. If both are null the seed is empty, and createRandomSeed then
        // yields just its 24 fixed bytes.
        if (fingerprint != null) {
            s.append(fingerprint);
        }
        String serial = getSerialNumber();
        if (serial != null) {
            s.append(serial);
        }
        try {
            return s.toString().getBytes(decodeString(0x00000136, -table[187], table[0]));
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name is rethrown as an unchecked exception without the original
            // cause.
            throw new RuntimeException(decodeString(mask & 0x0000003F, -table[39], table[0]));
        }
    }

    // Rebuilds a string from running differences stored in the table
    private static String decodeString(final int offset, int i, int j) {
        // The output has 63 - i bytes and starts at byte value j + 47. cj starts at 357 - offset
        // and is incremented before each read, so the first difference used is table[358 -
        // offset].
        j += 0x0000002F;
        int cj = 0x00000165 - offset;
        int length = 0x0000003F - i;
        byte[] bytes = new byte[length];
        int index = 0;
        length--;
        while (true) {
            bytes[index] = (byte) j;
            if (index == length) {
                return new String(bytes, 0).intern();
            }
            cj++;
            index++;
            // Each later byte is the previous one minus the table entry, minus 1.
            j = j - table[cj] - 0x00000001;
        }
    }
}
