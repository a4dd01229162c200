/*
 * Configures one OkHttpClient through chained calls and wraps it in a Retrofit OkClient. The
 * timeout and cookie setters act on the client at once. pinCertificate hashes a raw resource and
 * compares the result with the expected hash. Only on a match does it load the resource as a key
 * store, which then supplies both the key managers and a PinningTrustManager for a new SSL socket
 * factory. The KeyStore type, the SSLContext protocol and the mismatch message all come from
 * decode over the ENCODED table.
 */
package unnamed;

import android.content.res.Resources;

import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

import retrofit.client.OkClient;

public final class ClientBuilder {
    /**
     * Single client shared by every setter and handed to OkClient by build.
     */
    private OkHttpClient client = new OkHttpClient();
    /**
     * One password both opens the key store and unlocks its keys for the key manager factory.
     */
    private static final char[] PASSWORD;
    private static final byte[] ENCODED;

    public final ClientBuilder connectTimeout(int timeout) {
        this.client.setConnectTimeout(timeout, TimeUnit.MILLISECONDS);
        return this;
    }

    public final ClientBuilder readTimeout(int timeout) {
        this.client.setReadTimeout(timeout, TimeUnit.MILLISECONDS);
        return this;
    }

    public final ClientBuilder cookieHandler(CookieHandler cookieHandler) {
        this.client.setCookieHandler(cookieHandler);
        return this;
    }

    private ClientBuilder loadKeyStore(InputStream in) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableKeyException, KeyManagementException {
        KeyStore keyStore = KeyStore.getInstance(ClientBuilder.decode(ENCODED[26], ENCODED[52], ENCODED[52]).intern());
        keyStore.load(in, PASSWORD);
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        TrustManager[] trustManagers = new TrustManager[]{new PinningTrustManager(keyStore)};
        keyManagerFactory.init(keyStore, PASSWORD);
        SSLContext sslContext = SSLContext.getInstance(ClientBuilder.decode(ENCODED[36], ENCODED[52], ENCODED[26]).intern());
        // A null SecureRandom lets SSLContext use its default source.
        sslContext.init(keyManagerFactory.getKeyManagers(), trustManagers, null);
        // Hostnames are checked strictly, on top of the pinned trust manager's chain checks.
        this.client.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
        this.client.setSslSocketFactory(sslContext.getSocketFactory());
        return this;
    }

    public final ClientBuilder pinCertificate(Resources resources, int sResourceId, String keyStoreHash) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, UnrecoverableKeyException, KeyManagementException {
        InputStream in = resources.openRawResource(sResourceId);
        String hash = CryptoUtils.hashStream(in);
        // Rewinds the stream after hashing so loadKeyStore reads it from the start; this depends
        // on the resource stream supporting reset.
        in.reset();
        // A null, empty or differing hash (compared ignoring case) skips loading and throws
        // SecurityException.
        if (hash != null && !hash.equals("") && hash.equalsIgnoreCase(keyStoreHash)) {
            this.loadKeyStore(in);
            return this;
        }
        throw new SecurityException(ClientBuilder.decode(ENCODED[52], ENCODED[26], ENCODED[26]).intern());
    }

    public final OkClient build() {
        return new OkClient(this.client);
    }

    // Builds a string from the ENCODED table.
    private static String decode(int indexSeed, int lengthSeed, int charSeed) {
        // Output length is lengthSeed * 44 + 3 and the first byte is charSeed * 18 + 66. Each
        // following byte adds table[index] - 1, starting at index 8 - 2 * indexSeed and moving one
        // step per byte.
        int length = lengthSeed * 44 + 3;
        int value = charSeed * 18 + 66;
        int position = -1;
        int index = 8 - (indexSeed << 1);
        byte[] table = ENCODED;
        byte[] out = new byte[length];
        int last = length - 1;
        do {
            out[++position] = (byte)value;
            if (position == last) {
                // Each byte becomes one char with a zero high byte, so only chars 0 to 255 can
                // result.
                return new String(out, 0);
            }
            value = value + table[index] - 1;
            ++index;
        } while (true);
    }

    static {
        PASSWORD = new char[0];
        ENCODED = new byte[]{109, 47, -41, -93, -7, 8, 10, 9, 21, -2, -68, 68, 3, 14, 3, -10, -2, 4, -5, -1, 20, -14, -68, 81, -6, 6, 1, -4, 6, -6, -70, 76, -5, 21, -88, 84, 2, -4, 4, -12, -68, 88, -21, 19, -82, 85, -18, 13, 4, -10, 14, -12, 0, -53};
    }
}
