/*
 * Encrypts and decrypts OpenPGP messages through the Bouncy Castle API. encrypt takes the first
 * encryption-capable key from a public key block, wraps the plaintext as a binary literal packet
 * inside ZIP compression, and encrypts that for the key with CAST5 and an integrity packet.
 * decrypt finds the encrypted data list, matches it with the first recipient whose key id is in
 * the secret key block, and unlocks that key with the passphrase. It then unwraps optional
 * compression and the literal packet, and checks integrity last. Library errors become
 * ClientException; a public block without an encryption key throws IllegalArgumentException.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Date;
import java.util.Iterator;

import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openpgp.PGPCompressedData;
import org.spongycastle.openpgp.PGPCompressedDataGenerator;
import org.spongycastle.openpgp.PGPEncryptedDataGenerator;
import org.spongycastle.openpgp.PGPEncryptedDataList;
import org.spongycastle.openpgp.PGPException;
import org.spongycastle.openpgp.PGPLiteralData;
import org.spongycastle.openpgp.PGPLiteralDataGenerator;
import org.spongycastle.openpgp.PGPObjectFactory;
import org.spongycastle.openpgp.PGPOnePassSignatureList;
import org.spongycastle.openpgp.PGPPrivateKey;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPPublicKeyEncryptedData;
import org.spongycastle.openpgp.PGPPublicKeyRing;
import org.spongycastle.openpgp.PGPPublicKeyRingCollection;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.PGPSecretKeyRingCollection;
import org.spongycastle.openpgp.PGPUtil;
import org.spongycastle.openpgp.operator.PublicKeyDataDecryptorFactory;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;
import org.spongycastle.bcpg.SymmetricKeyAlgorithmTags;

public final class PgpCrypto
{
	static
	{
		// Runs at class load and puts the provider first in the search order. If a provider of
		// that name is already installed, the JCA call leaves it where it is.
		Security.insertProviderAt(new BouncyCastleProvider(), 1);
	}

	/**
	 * Builds a public-key encrypted message for the first encryption-capable key in the given key
	 * block. The plaintext is compressed and wrapped as a literal packet first, then encrypted
	 * with an integrity packet. Parse or format errors are rethrown as ClientException.
	 */
	public static byte[] encrypt(final byte[] clearTextBytes, final byte[] publicKey)
	{
		// The key is resolved first, so an unreadable or keyless block fails before any output is
		// built.
		final PGPPublicKey encryptionKey = getPublicKey(publicKey);
		final ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		// One SecureRandom feeds both the session-key encryptor and the key encryption method.
		final SecureRandom secureRandom = new SecureRandom();
		final JcePGPDataEncryptorBuilder encryptor = new JcePGPDataEncryptorBuilder(
				SymmetricKeyAlgorithmTags.CAST5).setWithIntegrityPacket(true)
				.setSecureRandom(secureRandom)
				.setProvider(decode(238, DATA[173] - 1, DATA[44]));
		final PGPEncryptedDataGenerator dataGen = new PGPEncryptedDataGenerator(encryptor);
		dataGen.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(encryptionKey)
				.setProvider(decode(238, DATA[173] - 1, DATA[44])).setSecureRandom(secureRandom));
		// Compression and literal wrapping happen fully in memory first, because open below needs
		// the exact length of what will be written.
		final byte[] outLit = compress(clearTextBytes);
		try
		{
			final OutputStream out = dataGen.open(bOut, outLit.length);
			out.write(outLit);
			// Closing the encrypted stream writes the end of the packet, including the integrity
			// check, so toByteArray has to come after it.
			out.close();
			bOut.close();
		}
		catch (final PGPException e)
		{
			throw new ClientException(decode(155, 41, DATA[24]), e);
		}
		catch (final IOException e)
		{
			throw new ClientException(decode(155, 41, DATA[24]), e);
		}
		return bOut.toByteArray();
	}

	/**
	 * Returns a ZIP compressed packet that holds one binary literal packet with an empty file
	 * name, the input length and the current time as its date.
	 */
	private static byte[] compress(final byte[] outLit)
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final PGPCompressedDataGenerator comData = new PGPCompressedDataGenerator(
				PGPCompressedData.ZIP);
		try
		{
			final OutputStream cos = comData.open(out);
			final PGPLiteralDataGenerator lData = new PGPLiteralDataGenerator();
			final OutputStream pOut = lData.open(cos, PGPLiteralData.BINARY, "",
					outLit.length, new Date());
			pOut.write(outLit);
			// Closing the literal generator before the compressed one lets the inner packet finish
			// before the outer compression stream ends.
			lData.close();
			comData.close();
		}
		catch (final IOException e)
		{
			throw new ClientException(decode(155, 41, DATA[24]), e);
		}
		return out.toByteArray();
	}

	public static byte[] decrypt(final byte[] encrypted, final byte[] privateKey, final char[] passwd)
	{
		final ByteArrayOutputStream clearDataStream;
		try
		{
			// getDecoderStream accepts both ASCII-armored and binary input.
			final PGPEncryptedDataList enc = getEncryptedDataList(PGPUtil
					.getDecoderStream(new ByteArrayInputStream(encrypted)));
			final Iterator<?> it = enc.getEncryptedDataObjects();
			PGPPrivateKey sKey = null;
			PGPPublicKeyEncryptedData pbe = null;
			// Stops at the first recipient entry whose key id is in the secret block and skips
			// entries for other keys. Each attempt parses the whole key block again. A wrong
			// passphrase throws from getPrivateKey instead of moving on.
			while ((sKey == null) && it.hasNext())
			{
				pbe = (PGPPublicKeyEncryptedData) it.next();
				sKey = getPrivateKey(privateKey, pbe.getKeyID(), passwd);
			}
			// Reached when no entry matched, including an empty list.
			if (sKey == null)
			{
				final byte b = DATA[44];
				throw new ClientException(decode(b, b | 0x1E, DATA[44]));
			}
			// Both the session-key decryption and the content decryption use the named provider.
			final PublicKeyDataDecryptorFactory factory = new JcePublicKeyDataDecryptorFactoryBuilder()
					.setProvider(decode(238, DATA[173] - 1, DATA[44]))
					.setContentProvider(decode(238, DATA[173] - 1, DATA[44])).build(sKey);
			final InputStream clear = pbe.getDataStream(factory);
			final PGPObjectFactory pgpFact = new PGPObjectFactory(clear);
			final Object objectData = pgpFact.nextObject();
			final Object message;
			// Compression is optional: a compressed packet is opened and its first inner object
			// read; otherwise the first object itself is taken as the message.
			if (objectData instanceof PGPCompressedData)
			{
				final PGPCompressedData cData = (PGPCompressedData) objectData;
				final PGPObjectFactory pgpFact2 = new PGPObjectFactory(
						cData.getDataStream());
				message = pgpFact2.nextObject();
			}
			else
			{
				message = objectData;
			}
			clearDataStream = new ByteArrayOutputStream();
			if (message instanceof PGPLiteralData)
			{
				final PGPLiteralData ld = (PGPLiteralData) message;
				final InputStream dataStream = ld.getInputStream();
				int ch;
				// Copies one byte at a time to the end, so the whole plaintext is buffered before
				// integrity is checked.
				while ((ch = dataStream.read()) >= 0)
				{
					clearDataStream.write(ch);
				}
			}
			else if (message instanceof PGPOnePassSignatureList)
			{
				// A signed message is refused here rather than read past its signature list.
				throw new ClientException(decode(300, DATA[44], DATA[91]));
			}
			else
			{
				throw new ClientException(decode(208, DATA[30], DATA[39]));
			}
			// A message without integrity protection, or whose integrity check fails, is rejected.
			if (!pbe.isIntegrityProtected() || !pbe.verify())
			{
				// Runs only after the literal data is read to the end, because verify works on the
				// fully consumed stream; no plaintext is returned when the check fails.
				throw new ClientException(decode(237, 0x21, DATA[39]));
			}
		}
		catch (final PGPException e)
		{
			// Parse and decryption errors from the library become ClientException with the cause
			// attached.
			throw new ClientException(decode(-DATA[23], 41, DATA[24]), e);
		}
		catch (final IOException e)
		{
			throw new ClientException(decode(-DATA[23], 41, DATA[24]), e);
		}
		return clearDataStream.toByteArray();
	}

	/**
	 * Skips any objects that come before the encrypted data list and returns the first list found.
	 */
	private static PGPEncryptedDataList getEncryptedDataList(final InputStream main)
	{
		final PGPObjectFactory pgpF = new PGPObjectFactory(main);
		Object o;
		try
		{
			while ((o = pgpF.nextObject()) != null)
			{
				if (o instanceof PGPEncryptedDataList)
				{
					return (PGPEncryptedDataList) o;
				}
			}
		}
		catch (final IOException e)
		{
			throw new ClientException(decode(-DATA[23], 41, DATA[24]));
		}
		// Reached when the stream ends without an encrypted data list.
		throw new ClientException(decode(97, -DATA[129], DATA[24]));
	}

	/**
	 * Walks key rings in collection order and the keys of each ring in order, returning the first
	 * one that can encrypt. A ring whose primary key can only sign still yields its encryption
	 * subkey.
	 */
	private static PGPPublicKey getPublicKey(final byte[] keyBlock)
	{
		final ByteArrayInputStream byteIn = new ByteArrayInputStream(keyBlock);
		final PGPPublicKeyRingCollection col;
		try
		{
			final InputStream keyIn = PGPUtil.getDecoderStream(byteIn);
			col = new PGPPublicKeyRingCollection(keyIn);
		}
		catch (final IOException e)
		{
			throw new ClientException(decode(47, 36, DATA[24]), e);
		}
		catch (final PGPException e)
		{
			throw new ClientException(decode(47, 36, DATA[24]), e);
		}
		final Iterator<?> rIt = col.getKeyRings();
		while (rIt.hasNext())
		{
			final Iterator<?> kIt = ((PGPPublicKeyRing) rIt.next()).getPublicKeys();
			while (kIt.hasNext())
			{
				final PGPPublicKey key = (PGPPublicKey) kIt.next();
				if (key.isEncryptionKey())
				{
					return key;
				}
			}
		}
		// A readable block with no encryption-capable key ends here with IllegalArgumentException
		// rather than ClientException.
		throw new IllegalArgumentException(decode(134, 0x19, DATA[42]));
	}

	/**
	 * Returns null only when keyId is not in the block. A bad passphrase or a malformed block
	 * throws ClientException instead.
	 */
	private static PGPPrivateKey getPrivateKey(final byte[] keyBlock, final long keyId, final char[] pass)
	{
		try
		{
			final ByteArrayInputStream decIn = new ByteArrayInputStream(keyBlock);
			final PGPSecretKeyRingCollection pgpSec = new PGPSecretKeyRingCollection(
					PGPUtil.getDecoderStream(decIn));
			// getSecretKey looks up the 64-bit key id across all rings, subkeys included.
			final PGPSecretKey pgpSecKey = pgpSec.getSecretKey(keyId);
			if (pgpSecKey == null)
			{
				return null;
			}
			// Supplies the digest calculators that the passphrase-based key decryption needs.
			final JcaPGPDigestCalculatorProviderBuilder builder = new JcaPGPDigestCalculatorProviderBuilder()
			.setProvider(decode(238, DATA[173] - 1, DATA[44]));
			final JcePBESecretKeyDecryptorBuilder dec = new JcePBESecretKeyDecryptorBuilder(
					builder.build());
			dec.setProvider(decode(238, DATA[173] - 1, DATA[44]));
			// Decrypts the secret key material with the passphrase; the caller's char array is
			// used as is and not cleared here.
			return pgpSecKey.extractPrivateKey(dec.build(pass));
		}
		catch (final PGPException e)
		{
			throw new ClientException(decode(325, 0x25, DATA[24]), e);
		}
		catch (final IOException e)
		{
			throw new ClientException(decode(325, 0x25, DATA[24]), e);
		}
	}

	/**
	 * Holds the deltas decode reads; some entries are also passed as decode arguments at the call
	 * sites.
	 */
	private static final byte[] DATA = {17, -48, 92, 27, -29, -10, -5, 5, -1, 66,
			-86, 3, 77, -72, -5, -7, 8, 66, -82, -4, 7, -15, 19, -21, 13, 67, -77,
			4, -22, -43, 9, -17, -9, 7, -6, 13, -1, 66, -79, 6, -16, -2, 16, -8, 0,
			67, -69, -14, -1, -8, 17, -10, -7, -7, 81, -67, 63, -85, 8, 0, -9, 7,
			-1, 66, -79, 6, -16, -2, 16, -8, 0, 67, -15, 11, -80, -3, -7, 82, -78,
			1, -13, 13, -15, 15, -13, 74, -70, 1, -21, 17, 49, 14, -26, -16, -2, 16,
			-8, 0, 67, -72, 3, -10, -5, 5, -1, 66, -75, -7, -8, 13, -4, -13, 7, -13,
			-7, 87, -69, -7, 1, 0, -10, -26, -16, -2, 16, -8, 0, 67, -75, -12, 81,
			-80, -3, -7, 82, -67, 63, -85, 8, -6, -5, 2, 5, 67, -71, -11, 9, -17, -9,
			7, -6, 13, -1, 66, -72, -5, -5, 5, 67, -15, 11, -86, -7, 7, 9, 67, -87,
			5, 1, -5, -3, -10, 7, 62, -29, -10, -5, 5, -1, 66, -86, 3, 77, -71, -11,
			9, -17, -9, 7, -6, 82, -70, 1, -21, 17, -32, -15, 69, -79, 82, -72, -5,
			-7, 8, 66, -71, -11, 9, -17, -9, 7, -6, 9, -8, -1, 76, -77, 4, -22, 87,
			-75, -7, 76, -77, 4, -22, 87, -84, 7, -7, 5, 55, -29, -10, -5, 5, -1, 66,
			-86, 3, 77, -70, -3, 0, -17, -9, 7, -6, 82, -70, 1, -21, 17, 63, -70,
			-19, 14, 67, -86, 3, 77, -79, 2, -12, -2, 8, -7, 5, 69, -79, 10, -19, 5,
			4, -15, 80, -82, 13, -4, -10, 4, -17, -29, -10, -5, 5, -1, 66, -86, 3,
			77, -70, -3, 0, -14, 9, -3, 67, -82, -7, 17, -12, 1, 4, 65, -77, 4, -22,
			-29, -10, -5, 5, -1, 66, -86, 3, 77, -70, -3, 0, -17, -9, 7, -6, 82, -70,
			1, -21, 17, -20, 0, -17, 11, -17, 82, -77, 4, -22, 87, -72, -11, -5, 80,
			-79, 6, -16, -2, 16, -8, 0, 67, -80, -3, -7, 82, -72, -11, -8, 5, 8,
			52};

	// Rebuilds an obfuscated string from the deltas stored in DATA.
	private static String decode(final int index, final int length, final int seed)
	{
		// The result has 63 minus length bytes. The first byte is 83 minus seed, and each next
		// byte subtracts the DATA entry read from 329 minus index onward, and 2 more.
		int c = 83 - seed;
		final byte[] d = DATA;
		int a = 329 - index;
		final int n = 63 - length;
		int b = 0;
		final byte[] e = new byte[n];
		while (true)
		{
			e[b++] = (byte) c;
			if (b == n)
			{
				break;
			}
			c = c - d[a++] - 2;
		}
		return new String(e, 0).intern();
	}
}
