package com.mirovel.mobile.sdk.android.library;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.mobile.sdk.android.library.test.R;

import java.io.IOException;
import java.io.InputStream;

import unnamed.CryptoUtils;

/** The test app's configuration: the stand-in server's address and its pinned key store. */
public class TestConfig implements MirovelClientConfigModel {
    public String baseUrl = // localhost: the library checks the host against the certificate's DNS names
            "https://localhost:" + System.getProperty("stub.server.port", "8443");
    /**
     * Computed from the same raw resource that getCertificatePinningKeyStore names, so the two
     * match unless a test alters it.
     */
    public String keyStoreHash;
    public String appSecret = "test-app-secret";
    /**
     * Passed through shouldGetIdToken.
     */
    public boolean idToken = true;

    public TestConfig(final Context context) throws IOException {
        try (InputStream in = context.getResources().openRawResource(R.raw.server_keystore)) {
            keyStoreHash = CryptoUtils.hashStream(in);
        }
    }

    @Override public String getResourceBaseUrl() { return baseUrl + "/api"; }
    @Override public String getAppIdentifier() { return "com.mirovel.test"; }
    @Override public String getAppScheme() { return "mirovel-test"; }
    @Override public String getAppPlatform() { return "android"; }
    @Override public String getAppVersion() { return "1.0"; }
    @Override public String getBaseUrl() { return baseUrl; }
    @Override public String getAppSecret() { return appSecret; }
    /**
     * This limit of 3 produces the remaining-attempt counts of 2 and 1 seen in the login tests.
     */
    @Override public int getMaxPinFailures() { return 3; }
    /**
     * Creating a PIN asks for it once, so the harness's single createPin answer is enough.
     */
    @Override public boolean shouldConfirmNewPin() { return false; }
    @Override public boolean shouldDirectlyShowPushMessage() { return false; }
    @Override public int getCertificatePinningKeyStore() { return R.raw.server_keystore; }
    @Override public String getKeyStoreHash() { return keyStoreHash; }
    @Override public String getDeviceName() { return "Robolectric"; }
    @Override public boolean shouldGetIdToken() { return idToken; }
    @Override public boolean shouldStoreCookies() { return false; }
    @Override public int getHttpClientTimeout() { return 10000; }
}
