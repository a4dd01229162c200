/*
 * Provides the library's symmetric-cipher, hashing and randomness helpers. It registers a Bouncy
 * Castle provider at class load when the named one is missing. It encrypts and decrypts with a
 * hex-encoded key through a cipher whose transformation and provider names come from decode,
 * hashes streams and byte arrays to hex, and makes random bytes. deriveKey ties these together: it
 * keeps a random Base64 salt in private SharedPreferences, created on first use, and hashes the
 * password bytes followed by the salt bytes.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class CryptoUtils {
	private static final byte[] DATA = {
			29, 24, -100, -36, 1, -12, -23, 13, -14, -9, -5, -18, 7, 5, 3, -12, 0, 20, -1, -7,
			13, 7, -36, 20, 17, 2, -9, 7, -5, 14, 6, 16, -9, -5, -14, 33, 4, -2, -5, 6,
			16, -34, 22, 1, 3, -18, 33, 3, 3, -13, 5, 2, 7, 7, -5, 19, 20, 2, -81,
			82, -6, 12, -15, 20, -12, -67, 85, 4, -3, 2, -2, -1, -2, 1, -66, 69, 0, 15, 2,
			3, 7, -82, 68, 5, -67, 71, 10, 5, 6, 7, -86, -16, 13, 10,
	};
	// Builds an obfuscated string from the byte deltas in DATA.
	private static String decode(int base, int value, int offset) {
		// The result has 37 minus base bytes. The first byte is value+48, and each next byte adds
		// the DATA entry read from offset+4 onward, minus 2.
		offset += 4;
		byte[] data = DATA;
		int index = 0;
		int length = 37 - base;
		value += 48;
		byte[] result = new byte[length];
		length--;
		while (true) {
			result[index] = (byte) value;
			if (index == length) {
				return new String(result, 0).intern();
			}
			byte delta = data[offset];
			index++;
			offset++;
			value = value + delta - 2;
		}
	}
	private static int mask = 0xcf;
	static {
		// Runs once at class load, so the methods below can ask for the provider by name; a
		// provider already registered under that name is left in place.
		if (Security.getProvider(decode(35, 35, DATA[36])) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	/**
	 * Gives upper-case hex, two characters per byte, e.g. {0x0A, (byte) 0xFF} becomes 0AFF; an
	 * empty array gives an empty string.
	 */
	public static String toHex(byte[] bytes) {
		char[] h = new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
		char[] buf = new char[bytes.length << 1];
		int idx = 0;
		while (idx < bytes.length) {
			int x = bytes[idx] & 0xFF;
			buf[idx << 1] = h[x >>> 4];
			buf[(idx << 1) + 1] = h[x & 0x0F];
			idx++;
		}
		return new String(buf);
	}

	/**
	 * Reads two hex characters per byte and accepts either case. An odd-length string throws
	 * StringIndexOutOfBoundsException at its last character.
	 */
	public static byte[] fromHex(String hex) {
		int length = hex.length();
		byte[] ret = new byte[length / 2];
		for (int idx = 0; idx < length; idx += 2) {
			ret[idx / 2] = (byte) ((Character.digit(hex.charAt(idx), 16) << 4) + Character.digit(hex.charAt(idx + 1), 16));
		}
		return ret;
	}

	private static final String TAG = CryptoUtils.class.getName();
	/**
	 * One generator per instance, passed to every cipher init.
	 */
	private final SecureRandom random = new SecureRandom();

	/**
	 * Encrypts the whole array in one doFinal with a zero-filled IV the size of the cipher block.
	 * decrypt builds the same IV, which is what lets it reverse this output with the same key.
	 */
	public final byte[] encrypt(String key, byte[] data) throws GeneralSecurityException {
		SecretKeySpec keySpec = getKeySpec(key);
		Cipher cipher = getCipher();
		cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(new byte[cipher.getBlockSize()]), random);
		return cipher.doFinal(data);
	}

	/**
	 * A wrong key or damaged input surfaces as the GeneralSecurityException the cipher throws.
	 */
	public final byte[] decrypt(String key, byte[] data) throws GeneralSecurityException {
		SecretKeySpec keySpec = getKeySpec(key);
		Cipher cipher = getCipher();
		cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(new byte[cipher.getBlockSize()]), random);
		return cipher.doFinal(data);
	}

	/**
	 * Hex-decodes the key, so 32 hex characters give a 16-byte key. A null or empty key throws
	 * IllegalArgumentException before any cipher work.
	 */
	private static SecretKeySpec getKeySpec(String key) {
		if (!(key == null || key.isEmpty())) {
			return new SecretKeySpec(fromHex(key), decode(-DATA[41], DATA[24], 26));
		} else {
			byte base = DATA[16];
			int start = base | 0x20;
			throw new IllegalArgumentException(decode(base, start, start | 0x13));
		}
	}

	private static Cipher getCipher() throws GeneralSecurityException {
		// Asks only the named provider, so this depends on the static block having registered it.
		return Cipher.getInstance(decode(DATA[17], DATA[24], 35), decode(35, 35, DATA[36]));
	}

	/**
	 * Reads 1024-byte chunks until read returns -1 and returns the digest as upper-case hex. The
	 * stream is left open for the caller. A missing algorithm or a read error is logged and gives
	 * null.
	 */
	public static String hashStream(InputStream stream) {
		try {
			int base = DATA[0] + 1;
			MessageDigest digest = MessageDigest.getInstance(decode(base, base + 5, DATA[13]));
			byte[] bytes = new byte[1024];
			while (true) {
				int length = stream.read(bytes);
				if (length == -1) {
					break;
				}
				digest.update(bytes, 0, length);
			}
			return toHex(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, e.getMessage());
			return null;
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			return null;
		}
	}

	/**
	 * Returns 20 bytes from a SecureRandom of the named algorithm. When that algorithm is
	 * unavailable it returns an empty array, never null.
	 */
	public static byte[] randomBytes() {
		byte[] array = new byte[20];
		try {
			SecureRandom.getInstance(decode(DATA[0], 35, DATA[0] - 1)).nextBytes(array);
			return array;
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, e.getMessage());
			return new byte[0];
		}
	}

	private static String hash(byte[] data) {
		int base = DATA[0] + 1;
		// Uses the same digest name as hashStream, but the hex comes out lower case through
		// hexDigest.
		return hexDigest(data, decode(base, base + 5, DATA[13]));
	}

	/**
	 * Returns lower-case hex, or an empty string when the algorithm is missing; the raw digest
	 * bytes are zeroed once converted.
	 */
	private static String hexDigest(byte[] data, String name) {
		try {
			MessageDigest digest = MessageDigest.getInstance(name);
			digest.update(data);
			byte[] ret = digest.digest();
			StringBuilder sb = new StringBuilder();
			for (byte x : ret) {
				String value = Integer.toHexString(x & 0xFF);
				while (value.length() < 2) {
					byte base = DATA[16];
					// toHexString gives one character for bytes under 0x10, e.g. 0x0A gives "a",
					// so a fixed prefix from decode is added until the value has at least two
					// characters.
					value = new StringBuilder().append(decode(-DATA[3], base, base | 0x1a)).append(value).toString();
				}
				sb.append(value);
			}
			Arrays.fill(ret, (byte) 0);
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, e.getMessage());
			return "";
		}
	}

	/**
	 * The result is the hash of the password bytes followed by the salt bytes. The same password
	 * gives the same value only while the stored salt stays the same; once the preferences are
	 * cleared, a new salt yields a new value.
	 */
	public static String deriveKey(char[] password, Context context) {
		SharedPreferences preferences = context.getSharedPreferences(decode(DATA[42] - 1, -DATA[65], mask & 0x3b), Context.MODE_PRIVATE);
		int keyStart = -DATA[65];
		// Reads the salt under a fixed preference key; null means no salt has been stored yet.
		String salt = preferences.getString(decode(DATA[35], keyStart, keyStart | 0x14), null);
		if (salt == null) {
			// First use: create and store a random salt.
			byte[] bytes = randomBytes();
			byte[] array = Base64.encode(bytes, Base64.NO_WRAP);
			int charsetStart = DATA[35] - 1;
			// 20 random bytes become a 28-character Base64 string, and that string is what is
			// stored and hashed.
			salt = new String(array, Charset.forName(decode(charsetStart, charsetStart + 5, DATA[16])));
			// commit writes synchronously, so the salt is saved before the hash that depends on it
			// is returned.
			preferences.edit().putString(decode(DATA[35], keyStart, keyStart | 0x14), salt).commit();
			Arrays.fill(bytes, (byte) 0);
		}
		char[] chars = salt.toCharArray();
		int length = password.length;
		byte[] passwordAndSalt = new byte[length + chars.length];
		int i = 0;
		while (i < length) {
			// Each char is cast to a byte and keeps only its low 8 bits. The caller's array is not
			// changed here; wipe can clear it afterwards.
			passwordAndSalt[i] = (byte) password[i];
			i++;
		}
		int j = 0;
		while (j < chars.length) {
			passwordAndSalt[j + length] = (byte) chars[j];
			j++;
		}
		String hash = hash(passwordAndSalt);
		// Clears the combined buffer once the hash is taken.
		Arrays.fill(passwordAndSalt, (byte) 0);
		return hash;
	}

	/**
	 * Overwrites every char with zero in place; a null array throws NullPointerException.
	 */
	public static void wipe(char[] array) {
		Arrays.fill(array, (char) 0);
	}
}
