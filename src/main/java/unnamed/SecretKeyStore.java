/*
 * Keeps secret keys in a platform KeyStore whose whole serialized form is saved, Base64-encoded,
 * in a Preferences entry under the alias. The store password is the encoded bytes of a supplied
 * SecretKeySpec, read as a String. Every public call first runs ensureLoaded: on first use it
 * creates and saves an empty store when the alias has no saved entry, then loads the saved bytes
 * into a fresh KeyStore. After each change, save writes the whole store back. Most failures are
 * logged and swallowed, while setKey and deleteKey rethrow KeyStoreException.
 */
package unnamed;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class SecretKeyStore {
	private static final byte[] DATA = {
			'8', 0xffffffe9, '!', 0xffffff99, 0x1, 0x9, 0xfffffffe, 0xfffffffe, 0xfffffffb, 0x5, 0x16, 0xffffffee, 0x2, 0xfffffff1, 0xd, 0xfffffff1, '!', 0xffffffdf, 0x5, 0xfffffffd, 0xd, 0xfffffff7, 0xfffffff8, 0xffffffee, 0x2, 0xfffffff1, 0xd, 0xfffffff1, '!', 0xffffffdf, 0x5, 0xfffffffd, 0xd,
	};

	// Builds an obfuscated string from the byte deltas in DATA.
	private static String decode(int base, int length, int offset) {
		int index = 0;
		byte[] data = DATA;
		// The output is length+3 bytes. The first byte is 111-base, and each later byte subtracts
		// the next DATA entry, starting at DATA[offset+4], so length+2 entries are read.
		length += 3;
		int value = 111 - base;
		offset += 4;
		byte[] result = new byte[length];
		while (true) {
			result[index++] = (byte) value;
			if (index == length) {
				return new String(result, 0);
			}
			byte delta = data[offset];
			offset++;
			value -= delta;
		}
	}

	/**
	 * Set only after a successful load from storage and never cleared here, so later calls reuse
	 * the in-memory store without reading Preferences again.
	 */
	private boolean loaded = false;
	private final Preferences storage;
	/**
	 * Stays null if getInstance throws in the constructor; ensureLoaded replaces it with a new
	 * instance before loading.
	 */
	private KeyStore keyStore;

	public SecretKeyStore(Context context) {
		// A single Preferences name is used, so every alias shares one preferences file and keeps
		// its own copy of the serialized store.
		storage = new Preferences(context, decode(DATA[4] - 1, -DATA[13], DATA[4] - 1).intern());
		try {
			int start = DATA[4] - 1;
			keyStore = KeyStore.getInstance(decode(45, start, start | 0x11).intern());
		} catch (KeyStoreException e) {
			Log.w(decode(28, -DATA[22], 19).intern(), e.getMessage());
		}
	}

	/**
	 * Loading with a null stream and null password initializes an empty store. Failures are logged
	 * and give false, which the shown caller ignores.
	 */
	private boolean loadKeyStore() {
		try {
			keyStore.load(null, null);
			return true;
		} catch (NoSuchAlgorithmException e) {
			Log.w(decode(28, -DATA[22], 19).intern(), e.getMessage());
		} catch (CertificateException e) {
			Log.w(decode(28, -DATA[22], 19).intern(), e.getMessage());
		} catch (IOException e) {
			Log.w(decode(28, -DATA[22], 19).intern(), e.getMessage());
		}
		return false;
	}

	private boolean save(String alias, SecretKeySpec key) {
		boolean result = false;
		try {
			ByteArrayOutputStream keyStoreStream = new ByteArrayOutputStream();
			// The password chars come from the key bytes through the platform default charset, the
			// same conversion used when loading, so the two must stay in step.
			keyStore.store(keyStoreStream, new String(key.getEncoded()).toCharArray());
			keyStoreStream.close();
			// Overwrites any earlier value for the alias; on a caught failure nothing is written
			// and false is returned.
			storage.put(alias, Base64.encodeToString(keyStoreStream.toByteArray(), Base64.DEFAULT));
			result = true;
		} catch (NoSuchAlgorithmException e) {
			Log.w(decode(28, -DATA[22], 19).intern(), e.getMessage());
		} catch (CertificateException e) {
			Log.w(decode(28, -DATA[22], 19).intern(), e.getMessage());
		} catch (IOException e) {
			Log.w(decode(28, -DATA[22], 19).intern(), e.getMessage());
		} catch (KeyStoreException e) {
			Log.w(decode(28, -DATA[22], 19).intern(), e.getMessage());
		}
		return result;
	}

	public final SecretKey getKey(String alias, SecretKeySpec key) {
		ensureLoaded(alias, key);
		try {
			// A missing alias gives a null entry and so null. Any failure, including a wrong
			// password or a non-secret entry failing the cast, is logged and also gives null.
			KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore.getEntry(alias, new KeyStore.PasswordProtection(new String(key.getEncoded()).toCharArray()));
			return entry == null ? null : entry.getSecretKey();
		} catch (Exception e) {
			Log.w(decode(28, -DATA[22], 19).intern(), e.getMessage());
		}
		return null;
	}

	// A store that could not be loaded makes setEntry and deleteEntry throw; the failure reaches
	// the caller.
	public final void setKey(String alias, SecretKeySpec key, SecretKeySpec keyStorePassword) throws KeyStoreException {
		// The store password also protects the entry, so getKey must later be called with this
		// same spec.
		ensureLoaded(alias, keyStorePassword);
		KeyStore.SecretKeyEntry entry = new KeyStore.SecretKeyEntry(key);
		try {
			keyStore.setEntry(alias, entry, new KeyStore.PasswordProtection(new String(keyStorePassword.getEncoded()).toCharArray()));
			// save's result is ignored, so a failed persist leaves the change only in memory until
			// the next successful save.
			save(alias, keyStorePassword);
		} catch (KeyStoreException e) {
			Log.w(decode(28, -DATA[22], 19).intern(), e.getMessage());
			throw e;
		}
	}

	public final void deleteKey(String alias, SecretKeySpec keyStorePassword) throws KeyStoreException {
		ensureLoaded(alias, keyStorePassword);
		try {
			// Deleting an alias that is absent is left to KeyStore.deleteEntry; the store is saved
			// afterwards either way.
			keyStore.deleteEntry(alias);
			save(alias, keyStorePassword);
		} catch (KeyStoreException e) {
			Log.w(decode(28, -DATA[22], 19).intern(), e.getMessage());
			throw e;
		}
	}

	private boolean ensureLoaded(String alias, SecretKeySpec password) {
		if (loaded) {
			return true;
		}
		// When the alias has no saved bytes, an empty store is built and saved first, so the read
		// below finds data for the alias.
		if (!storage.contains(alias)) {
			loadKeyStore();
			save(alias, password);
		}
		try {
			byte[] encoded = Base64.decode(storage.getString(alias, ""), Base64.DEFAULT);
			InputStream stream = new ByteArrayInputStream(encoded);
			int start = DATA[4] - 1;
			// A new instance is created on each load attempt, so a half-loaded store from a failed
			// attempt is never reused.
			keyStore = KeyStore.getInstance(decode(45, start, start | 0x11).intern());
			keyStore.load(stream, new String(password.getEncoded()).toCharArray());
			stream.close();
			// Set only on success, so a failed load is retried on the next public call.
			loaded = true;
			return true;
		} catch (KeyStoreException e) {
			Log.w(decode(28, -DATA[22], 19).intern(), e.getMessage());
		} catch (CertificateException e) {
			Log.w(decode(28, -DATA[22], 19).intern(), e.getMessage());
		} catch (IOException e) {
			Log.w(decode(28, -DATA[22], 19).intern(), e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			Log.w(decode(28, -DATA[22], 19).intern(), e.getMessage());
		}
		return false;
	}
}
