/*
 * Keeps one process-wide OkClient, created by the first init call and read by getClient. The
 * constructor installs a fresh CookieManager as the default handler, sets its policy from the
 * config and chooses a timeout. It then builds a pinned client through ClientBuilder, rethrowing
 * any failure there as SecurityException. getClient only works after a successful init.
 */
package unnamed;

import android.content.res.Resources;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import retrofit.client.OkClient;

public final class ClientProvider {
    /**
     * Set by the first init; later calls keep it even when given another config.
     */
    private static ClientProvider instance;
    private final OkClient client;
    private static final byte[] ENCODED;

    private ClientProvider(Resources resources, MirovelClientConfigModel mirovelConfigModel) {
        CookieManager cookieManager = new CookieManager();
        // Must run before building, since the builder reads CookieHandler.getDefault().
        CookieHandler.setDefault(cookieManager);
        if (mirovelConfigModel.shouldStoreCookies()) {
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        } else {
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_NONE);
            // With cookies off, anything already stored is also cleared.
            if (cookieManager.getCookieStore() != null) {
                cookieManager.getCookieStore().removeAll();
            }
        }
        int timeout = mirovelConfigModel.getHttpClientTimeout();
        // Zero or negative falls back to 60000 ms; for example, a configured 0 gives 60-second
        // connect and read timeouts.
        if (timeout <= 0) {
            timeout = 60000;
        }
        try {
            this.client = new ClientBuilder().connectTimeout(timeout).readTimeout(timeout).cookieHandler(CookieHandler.getDefault()).pinCertificate(resources, mirovelConfigModel.getCertificatePinningKeyStore(), mirovelConfigModel.getKeyStoreHash()).build();
            return;
        }
        catch (Exception ex) {
            throw new SecurityException(ClientProvider.decode(ENCODED[18], ENCODED[18], ENCODED[18]).intern(), ex);
        }
    }

    public static void init(Resources resources, MirovelClientConfigModel mirovelConfigModel) {
        if (instance == null) {
            instance = new ClientProvider(resources, mirovelConfigModel);
        }
    }

    public static OkClient getClient() {
        // Throws NullPointerException if init has not completed.
        return instance.client;
    }

    // Builds a string from the ENCODED table.
    private static String decode(int indexSeed, int lengthSeed, int charSeed) {
        // Output has 25 - 2 * lengthSeed bytes, starting at 70 - 2 * charSeed. Each next byte
        // subtracts table[index] and adds 2, reading from index 4 + 4 * indexSeed onward.
        int index = 4 + indexSeed * 4;
        int value = 70 - charSeed * 2;
        int length = 25 - (lengthSeed << 1);
        byte[] table = ENCODED;
        byte[] out = new byte[length];
        int position = 0;
        do {
            out[position++] = (byte)value;
            if (position == length) {
                return new String(out, 0);
            }
            value = value - table[index] + 2;
            ++index;
        } while (true);
    }

    static {
        ENCODED = new byte[]{97, -113, -7, -46, -25, -6, -1, 9, 3, 70, -82, 7, 81, -78, 9, -3, 80, -65, 0, -11, 0, 13, 5, -1, 8, 4, -17, 17};
    }
}
