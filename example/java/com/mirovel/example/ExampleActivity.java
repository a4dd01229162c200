package com.mirovel.example;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.Gson;
import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelDisconnectHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelLogoutHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelPinProvidedHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelResourceHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelURLHandler;
import com.mirovel.mobile.sdk.android.library.handlers.PinConfirmationHandler;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.mobile.sdk.android.library.model.entity.OpenIdUser;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.AlertInterface;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationDialogSelector;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithPin;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCreatePinDialog;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCurrentPinDialog;

import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The example app: one Activity that configures {@link MirovelClient}, supplies its dialogs and
 * opens the authorize page, then logs in, reads the user, calls the resource server, enrols for
 * mobile authentication, answers a pushed request, logs out and disconnects. Each outcome is
 * printed as one line. Settings (system properties) stand in for the app's build values and for
 * what its user types; ExampleRun is its host.
 */
public class ExampleActivity extends Activity implements MirovelClientConfigModel, MirovelURLHandler,
        MirovelCreatePinDialog, MirovelCurrentPinDialog, ConfirmationWithPin {

    /** localhost, not 127.0.0.1: the library checks the host against the certificate's DNS names. */
    static final String SERVER_URL = System.getProperty("example.server.url", "https://localhost:8443");
    /** Hash of res/raw/server_keystore.bks as the library computes it (unnamed.CryptoUtils.hashStream). */
    static final String KEY_STORE_HASH = System.getProperty("example.keystore.hash",
            "77F970DA80C04EEAE6DE1B1AEAFD7F4D050B8F4366910F3AA18038D75BBAB4BE");
    /** The app secret the server knows this app by; it proves it when it registers a client. */
    static final String APP_SECRET = System.getProperty("example.app.secret", "test-app-secret");
    /** What the user types: the new PIN, the current PIN, and yes or no to a pushed request. */
    static final String NEW_PIN = System.getProperty("example.pin", "58213");
    /**
     * Defaults to NEW_PIN, so the later PIN prompts answer with the PIN that login stored; set it
     * apart only to exercise a wrong PIN.
     */
    static final String CURRENT_PIN = System.getProperty("example.current.pin", NEW_PIN);
    /**
     * Boolean.parseBoolean gives true only for "true" in any case, so any other value makes both
     * push dialogs decline.
     */
    static final boolean CONFIRM = Boolean.parseBoolean(System.getProperty("example.confirm", "true"));
    /** The push service's registration id of this device (a real app gets it from the push service). */
    static final String PUSH_TOKEN = System.getProperty("example.push.token", "example-push-token");
    /** The library adds "openid" to these, since shouldGetIdToken() is true. */
    static final String[] SCOPES = {"profile", "email", "resource"};

    /**
     * Set in onCreate; every step needs the activity set up first.
     */
    MirovelClient client;
    /** The resource server's last answer. */
    String resourceAnswer;
    /** Lines printed so far, and how many of them are failures: the host waits on these. */
    int outcomes;
    /**
     * Only fail() raises this, and it also raises outcomes because it goes through print().
     */
    int failures;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pins the server's key store: throws SecurityException when its hash is not KEY_STORE_HASH.
        client = MirovelClient.setupInstance(this, this);
        // The dialogs and URL handler are set before any step runs: login asks createPin and opens
        // the authorize page through onOpenURL.
        client.setCreatePinDialog(this);
        client.setCurrentPinDialog(this);
        client.setConfirmationWithPinDialog(this);
        client.setConfirmationDialogSelector(new YesNoDialog());
        client.setMirovelURLHandler(this);
        print("setup: client ready for " + getBaseUrl() + ", key store pinned, registered " + client.isRegistered());
    }

    // ---- the steps ----

    /** Registers a client, signs in through the authorize page, then stores the refresh token under a new PIN. */
    void login() {
        client.authorize(SCOPES, new MirovelAuthorizationHandler() {
            @Override public void authorizationSuccess() {
                print("login: access token " + client.getAccessToken() + ", refresh token stored under the new PIN");
            }
            @Override public void authorizationError() { fail("login: error"); }
            @Override public void authorizationException(final Exception e) { fail("login: " + e); }
            @Override public void authorizationErrorInvalidRequest() { fail("login: invalid request"); }
            @Override public void authorizationErrorClientRegistrationFailed() { fail("login: client registration failed"); }
            @Override public void authorizationErrorInvalidState() { fail("login: invalid state"); }
            @Override public void authorizationErrorInvalidGrant(final int attemptsLeft) { fail("login: wrong PIN, " + attemptsLeft + " left"); }
            @Override public void authorizationErrorNotAuthenticated() { fail("login: not authenticated"); }
            @Override public void authorizationErrorInvalidScope() { fail("login: invalid scope"); }
            @Override public void authorizationErrorNotAuthorized() { fail("login: not authorized"); }
            @Override public void authorizationErrorInvalidGrantType() { fail("login: invalid grant type"); }
            @Override public void authorizationErrorTooManyPinFailures() { fail("login: too many PIN failures"); }
            @Override public void authorizationClientConfigFailed() { fail("login: client config failed"); }
        });
    }

    /** The claims of the id token the server signed. */
    void showUser() {
        // Null when there is no id token; that counts as a failure, not a crash.
        final OpenIdUser user = client.getUser();
        if (user == null) {
            fail("getUser: no id token");
        } else {
            print("getUser: " + new Gson().toJson(user));
        }
    }

    /** Calls the resource server with the access token (ExampleResource). */
    void callResource() {
        // A new ExampleResource per call; SCOPES goes along for the login the library may repeat.
        new ExampleResource(client).performResourceAction(new MirovelResourceHandler<String>() {
            @Override public void resourceCallSuccess(final String body) {
                // Trimmed because ExampleRun parses this text as JSON to read client_id.
                resourceAnswer = body.trim();
                print("resource: " + resourceAnswer);
            }
            @Override public void resourceCallError() { fail("resource: error"); }
            @Override public void resourceCallErrorAuthenticationFailed() { fail("resource: authentication failed"); }
            @Override public void resourceCallBadRequest() { fail("resource: bad request"); }
            @Override public void getUnauthorizedClient() { fail("resource: unauthorized client"); }
            @Override public void getScopeError() { fail("resource: scope refused"); }
            @Override public void getInvalidGrantType() { fail("resource: invalid grant type"); }
        }, SCOPES);
    }

    /** Sends the server this device's push token and exchanges PGP public keys with it. */
    void enroll() {
        client.enrollForMobileAuthentication(PUSH_TOKEN, SCOPES, new MirovelMobileAuthEnrollmentHandler() {
            @Override public void enrollmentSuccess() { print("enrolment: enrolled for mobile authentication, push token " + PUSH_TOKEN); }
            @Override public void enrollmentError() { fail("enrolment: error"); }
            @Override public void enrollmentInvalidRequest() { fail("enrolment: invalid request"); }
            @Override public void enrollmentInvalidClientCredentials() { fail("enrolment: invalid client credentials"); }
            @Override public void enrollmentDeviceAlreadyEnrolled() { fail("enrolment: device already enrolled"); }
            @Override public void enrollmentUserAlreadyEnrolled() { fail("enrolment: user already enrolled"); }
        });
    }

    /** What the app's push receiver does with a message's extras: the library fetches the request and asks the user. */
    void onPushMessage(final Bundle extras) {
        client.handlePushNotification(extras);
    }

    void logout() {
        client.logout(new MirovelLogoutHandler() {
            @Override public void revokeSuccess() { print("logout: tokens revoked"); }
            @Override public void revokeError() { fail("logout: error"); }
        });
    }

    void disconnect() {
        client.disconnect(new MirovelDisconnectHandler() {
            @Override public void revokeSuccess() { print("disconnect: client tokens revoked, registered " + client.isRegistered()); }
            @Override public void revokeError() { fail("disconnect: error"); }
        });
    }

    // ---- the browser: MirovelURLHandler ----

    /**
     * Stands in for the browser: the authorize page signs the user in at once and redirects to this
     * app's scheme, which a real app receives in an intent filter and hands to the client.
     */
    @Override
    public void onOpenURL(final Uri url) {
        // The HTTP request runs on its own thread, off the main thread. Its result is posted back,
        // so the client and the unsynchronized counters are only touched on the main thread, where
        // ExampleRun idles the looper.
        new Thread(() -> {
            try {
                final HttpsURLConnection page = open(url.toString().replace(" ", "%20")); // as a browser escapes the scope
                // Redirects are not followed, so the authorize page's 3xx answer keeps the
                // app-scheme URL in Location.
                final String redirect = page.getHeaderField("Location");
                // Only the header is needed; the body is never read.
                page.disconnect();
                runOnUiThread(() -> client.handleAuthorizationCallback(Uri.parse(redirect)));
            } catch (final Exception e) {
                runOnUiThread(() -> fail("login: authorize page: " + e));
            }
        }).start();
    }

    /** An HTTPS connection that trusts only the pinned key store and does not follow redirects. */
    HttpsURLConnection open(final String url) throws Exception {
        // The same raw key store the library pins, so these requests trust the same server.
        final KeyStore keyStore = KeyStore.getInstance("BKS");
        try (InputStream in = getResources().openRawResource(R.raw.server_keystore)) {
            keyStore.load(in, new char[0]);
        }
        final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust comes from this key store alone, not from the system's certificates.
        trust.init(keyStore);
        final SSLContext tls = SSLContext.getInstance("TLS");
        // No key managers, so no client certificate is sent.
        tls.init(null, trust.getTrustManagers(), null);
        final HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setSSLSocketFactory(tls.getSocketFactory());
        // Without this, onOpenURL could not read the redirect to the app scheme.
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    // ---- the dialogs: PINs and answers come from the settings instead of the keyboard ----

    @Override
    public void createPin(final MirovelPinProvidedHandler handler) {
        // toCharArray returns a new array each time, so the handler may clear it without touching
        // the constant.
        handler.onPinProvided(NEW_PIN.toCharArray());
    }

    @Override
    public void getCurrentPin(final MirovelPinProvidedHandler handler) {
        handler.onPinProvided(CURRENT_PIN.toCharArray());
    }

    // The server's PIN policy rejected the new PIN.
    @Override public void pinTooShort() { fail("PIN: too short"); }
    /**
     * With a fixed PIN nothing can be retyped, so each policy refusal ends the step as a failure.
     */
    @Override public void pinShouldNotBeASequence() { fail("PIN: a sequence"); }
    @Override public void pinShouldNotUseSimilarDigits(final int maxSimilarDigits) { fail("PIN: a digit more than " + maxSimilarDigits + " times"); }
    @Override public void pinBlackListed() { fail("PIN: black-listed"); }

    /** A pushed request that needs the PIN. */
    @Override
    public void showDialog(final String message, final int attempt, final int maxAttempts, final PinConfirmationHandler handler) {
        // Written with System.out, not print(), so it is no outcome: the push step ends only on
        // the server's transaction state. Attempt is shown one-based; 0 prints as "attempt 1 of
        // 3".
        System.out.println("push: asked \"" + message + "\" (attempt " + (attempt + 1) + " of " + maxAttempts + "), "
                + (CONFIRM ? "confirming with the PIN" : "declining"));
        if (CONFIRM) {
            handler.confirmed(CURRENT_PIN.toCharArray());
        } else {
            handler.canceled();
        }
    }

    /** A pushed request that needs only yes or no. */
    static final class YesNoDialog implements ConfirmationDialogSelector, AlertInterface {
        /**
         * One dialog serves every notification type.
         */
        @Override public AlertInterface selectConfirmationDialog(final String notificationType) { return this; }
        /**
         * Nothing is drawn, so no context is kept.
         */
        @Override public void setContext(final Context context) { }

        @Override
        public void showAlert(final String title, final String message, final String positiveLabel, final String negativeLabel,
                              final AlertHandler alertHandler) {
            // Not counted as an outcome, for the same reason as showDialog.
            System.out.println("push: asked \"" + message + "\", answering " + (CONFIRM ? positiveLabel : negativeLabel));
            if (CONFIRM) {
                alertHandler.alertPositiveClick();
            } else {
                alertHandler.alertNegativeClick();
            }
        }
    }

    /**
     * Each printed line ends the step that ExampleRun is waiting on.
     */
    void print(final String line) {
        System.out.println(line);
        outcomes++;
    }

    void fail(final String line) {
        print(line);
        failures++;
    }

    // ---- MirovelClientConfigModel ----

    @Override public String getBaseUrl() { return SERVER_URL; }
    /**
     * Resource paths are appended to this; "/resource" becomes SERVER_URL + "/api/resource".
     */
    @Override public String getResourceBaseUrl() { return SERVER_URL + "/api"; }
    @Override public int getCertificatePinningKeyStore() { return R.raw.server_keystore; }
    @Override public String getKeyStoreHash() { return KEY_STORE_HASH; }
    @Override public String getAppSecret() { return APP_SECRET; }
    @Override public String getAppIdentifier() { return "com.mirovel.example"; }
    /** The redirect after sign-in comes back to this scheme. */
    @Override public String getAppScheme() { return "mirovel-example"; }
    @Override public String getAppPlatform() { return "android"; }
    @Override public String getAppVersion() { return "1.0"; }
    @Override public String getDeviceName() { return "Example device"; }
    @Override public int getMaxPinFailures() { return 3; }
    @Override public boolean shouldConfirmNewPin() { return false; }
    @Override public boolean shouldDirectlyShowPushMessage() { return false; }
    /**
     * showUser reads the id token, so this stays true.
     */
    @Override public boolean shouldGetIdToken() { return true; }
    @Override public boolean shouldStoreCookies() { return false; }
    /**
     * Kept below ExampleRun's 30000 ms wait per step, so a request that times out still reports
     * before the host gives up.
     */
    @Override public int getHttpClientTimeout() { return 10000; }
}
