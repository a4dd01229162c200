/*
 * Creates a passphrase-protected OpenPGP RSA key and returns the encodings of the secret key and
 * the public key. generate gets a fresh RSA pair from the JCA. toPublicKey wraps its public half
 * as an OpenPGP key dated now, and createSecretKey builds the matching private key and a
 * self-certified, encrypted secret key for the user ID. The static block registers the
 * SpongyCastle provider before any call, and algorithm names, provider names and error messages
 * are decoded from ENCODED at run time. Each checked failure is rethrown as ClientException with
 * the original as its cause.
 */
package unnamed;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Date;

import org.spongycastle.bcpg.RSASecretBCPGKey;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openpgp.PGPException;
import org.spongycastle.openpgp.PGPKeyPair;
import org.spongycastle.openpgp.PGPPrivateKey;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.operator.PGPDigestCalculator;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPKeyConverter;
import org.spongycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;
import org.spongycastle.bcpg.HashAlgorithmTags;
import org.spongycastle.bcpg.PublicKeyAlgorithmTags;
import org.spongycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.spongycastle.openpgp.PGPSignature;

public final class PgpKeyGenerator {
    private static final byte[] ENCODED = {109, 15, -122, -94, -14, 3, -16, 29, 10, 5, -5, 1, -66, 86, -3, -77, 70, 3, 0, 14, -9, 3, -67, 82, 7, -17, 12, -1, -4, -65, 77, -4, 22, 29, 10, 5, -5, 1, -66, 86, -3, -77, 73, 0, 11, -7, 15, -15, 21, -13, -67, 77, -4, 22, -87, 82, -13, 10, 11};
    /**
     * Read only in generateRsaKeyPair, where mask & 30 forms one decode argument.
     */
    private static int mask = 249;

    static {
        // Inserting at position 1 puts this provider ahead of the others. If a provider with the
        // same name is already installed, the call returns -1 and leaves the installed one in
        // place.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    public static ByteArrayPair generate(String userId, char[] passphrase) {
        try {
            PGPSecretKey secretKey = createSecretKey(userId, passphrase, generateRsaKeyPair());
            // Both arrays come from getEncoded. The secret key bytes carry the private material
            // encrypted under the passphrase, and the public key bytes carry the
            // self-certification made in createSecretKey.
            return new ByteArrayPair(secretKey.getEncoded(), secretKey.getPublicKey().getEncoded());
        } catch (IOException e) {
            byte[] encoded = ENCODED;
            throw new ClientException(decode(encoded[7], encoded[18], -encoded[49]).intern(), e);
        }
    }

    private static KeyPair generateRsaKeyPair() {
        try {
            byte[] encoded = ENCODED;
            // The key size is fixed at 2048 bits, so changing it here changes every generated key.
            KeyPairGenerator instance = KeyPairGenerator.getInstance(decode(encoded[11], mask & 30, encoded[11]).intern(), decode(encoded[18], encoded[18] | 25, encoded[18]).intern());
            instance.initialize(2048);
            // Each call generates a new pair, and nothing is cached between calls.
            return instance.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            byte[] encoded = ENCODED;
            throw new ClientException(decode(encoded[7], encoded[18], -encoded[49]).intern(), e);
        } catch (NoSuchProviderException e) {
            byte[] encoded = ENCODED;
            throw new ClientException(decode(encoded[7], encoded[18], -encoded[49]).intern(), e);
        }
    }

    private static PGPSecretKey createSecretKey(String userId, char[] passphrase, KeyPair keyPair) {
        PGPPublicKey publicKey = toPublicKey(keyPair);
        RSAPrivateCrtKey privateCrtKey = (RSAPrivateCrtKey) keyPair.getPrivate();
        // The key ID and public packet come from the converted public key, so both halves describe
        // the same key. The private key must be an RSAPrivateCrtKey, or the cast throws an
        // unchecked ClassCastException that is not wrapped.
        PGPPrivateKey privateKey = new PGPPrivateKey(publicKey.getKeyID(), publicKey.getPublicKeyPacket(), new RSASecretBCPGKey(privateCrtKey.getPrivateExponent(), privateCrtKey.getPrimeP(), privateCrtKey.getPrimeQ()));
        PGPKeyPair pgpKeyPair = new PGPKeyPair(publicKey, privateKey);
        try {
            // SHA-1 is used both for the key checksum and for passphrase encryption.
            PGPDigestCalculator digestCalculator = new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1);
            // DEFAULT_CERTIFICATION self-signs the user ID, and the two nulls mean no hashed or
            // unhashed signature subpackets. The private key is encrypted with CAST5 under a key
            // derived from the passphrase with the SHA-1 calculator.
            byte[] encoded = ENCODED;
            // The content signer uses SHA-1 with the public key algorithm.
            return new PGPSecretKey(PGPSignature.DEFAULT_CERTIFICATION, pgpKeyPair, userId, digestCalculator, null, null, new JcaPGPContentSignerBuilder(pgpKeyPair.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA1), new JcePBESecretKeyEncryptorBuilder(SymmetricKeyAlgorithmTags.CAST5, digestCalculator).setProvider(decode(encoded[18], encoded[18] | 25, encoded[18]).intern()).build(passphrase));
        } catch (PGPException e) {
            byte[] encoded = ENCODED;
            throw new ClientException(decode(encoded[7], encoded[18], -encoded[49]).intern(), e);
        }
    }

    private static PGPPublicKey toPublicKey(KeyPair keyPair) {
        try {
            // The creation time is part of the OpenPGP fingerprint, so converting the same RSA key
            // at different seconds gives different key IDs.
            return new JcaPGPKeyConverter().getPGPPublicKey(PublicKeyAlgorithmTags.RSA_GENERAL, keyPair.getPublic(), new Date());
        } catch (PGPException e) {
            byte[] encoded = ENCODED;
            // This handler passes encoded[5] as the first decode argument, where the other
            // handlers pass encoded[7].
            throw new ClientException(decode(encoded[5], encoded[18], -encoded[49]).intern(), e);
        }
    }

    // Decodes an obfuscated string from ENCODED.
    private static String decode(int offset, int lengthSeed, int valueSeed) {
        int length = 27 - lengthSeed;
        // Produces 27 - lengthSeed bytes, so lengthSeed must be below 27. A value of 27 fails on
        // the first write, and anything larger gives a negative array size.
        byte[] result = new byte[length];
        int position = offset + 4;
        int value = 83 - valueSeed;
        int index = 0;
        while (true) {
            result[index] = (byte) value;
            if (++index == length) {
                return new String(result, 0);
            }
            // Additions wrap when cast to byte. For example, a value of 120 plus an entry of 20
            // minus 2 is 138, which is stored as -118 and then read back as char 138.
            value = value + ENCODED[position] - 2;
            position++;
        }
    }
}
