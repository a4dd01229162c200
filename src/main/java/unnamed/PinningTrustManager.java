package unnamed;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager built on a given key store. Server chains that fail the store's standard checks
 * get a second check after reordering.
 */
public final class PinningTrustManager
implements X509TrustManager {
    private final TrustManager[] trustManagers;
    private final KeyStore keyStore;
    private static final byte[] ENCODED = new byte[]{108, -92, 87, -59, 22, -8, -22};

    public PinningTrustManager(KeyStore store) throws NoSuchAlgorithmException, KeyStoreException {
        this.keyStore = store;
        // The factory algorithm name comes from the table.
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(PinningTrustManager.decode().intern());
        trustManagerFactory.init(store);
        this.trustManagers = trustManagerFactory.getTrustManagers();
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
    }

    /*
     * Checks the chain with the key store's trust managers. If that fails, the chain is
     * reordered from its root down and checked again; a chain already in order is accepted
     * when one of its certificates is in the key store and every certificate below it is
     * within its validity dates and signed by the next one in the chain, and every signer
     * below the stored one is a CA.
     */
    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            // Every trust manager from the factory must accept the chain. The first rejection
            // moves to the fallback below.
            for (TrustManager trustManager : this.trustManagers) {
                ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
            }
            return;
        }
        catch (CertificateException e) {
            try {
                // ordered is filled from the end: the root goes in the last slot and each child
                // one slot lower, so the leaf ends up at index 0.
                X509Certificate[] ordered = new X509Certificate[chain.length];
                List<X509Certificate> certificates = Arrays.asList(chain);
                int index = chain.length - 1;
                // The root is the first certificate whose issuer is missing from the chain or is itself.
                X509Certificate root = null;
                for (X509Certificate certificate : certificates) {
                    X509Certificate issuer = null;
                    for (X509Certificate candidate : certificates) {
                        if (candidate.getSubjectDN().equals(certificate.getIssuerDN())) {
                            issuer = candidate;
                            break;
                        }
                    }
                    if (issuer == null || issuer.equals(certificate)) {
                        root = certificate;
                        break;
                    }
                }
                ordered[index] = root;
                X509Certificate current = root;
                while (true) {
                    X509Certificate child = null;
                    for (X509Certificate candidate : certificates) {
                        Principal subject = current.getSubjectDN();
                        if (candidate.getIssuerDN().equals(subject) && !candidate.equals(current)) {
                            child = candidate;
                            break;
                        }
                    }
                    current = child;
                    // The walk stops when no child is found or the array is full. If the result
                    // differs from the given chain, the whole check reruns on the reordered array.
                    if (child == null || index <= 0) {
                        if (!Arrays.equals(chain, ordered)) {
                            checkServerTrusted(ordered, authType);
                            return;
                        }
                        // The chain is accepted at the first position i whose certificate is in
                        // the key store, provided each certificate below i is valid now and verifies
                        // against the next one's public key, and each signer below i is a CA.
                        // checkValidity and verify throw on a failure.
                        for (int i = 0; i < chain.length; i++) {
                            if (this.keyStore.getCertificateAlias(ordered[i]) != null) {
                                for (int j = 0; j < i; j++) {
                                    ordered[j].checkValidity();
                                    ordered[j].verify(ordered[j + 1].getPublicKey());
                                    if (j > 0 && ordered[j].getBasicConstraints() < 0) {
                                        throw e;
                                    }
                                }
                                return;
                            }
                        }
                        throw e;
                    }
                    --index;
                    ordered[index] = child;
                }
            }
            catch (Exception ignored) {
                throw e;
            }
        }
    }

    // Builds a string from the ENCODED table.
    private static String decode() {
        // Produces four bytes starting at 88. Each next byte is the previous one minus
        // table[index] minus 13, reading from index 4 onward.
        int value = 88;
        int index = 4;
        byte[] table = ENCODED;
        int position = 0;
        byte[] out = new byte[4];
        do {
            out[position++] = (byte)value;
            if (position == 4) {
                return new String(out, 0);
            }
            value = value - table[index] - 13;
            ++index;
        } while (true);
    }
}
