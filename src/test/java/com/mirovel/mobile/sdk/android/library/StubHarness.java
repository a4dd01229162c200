package com.mirovel.mobile.sdk.android.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelPinProvidedHandler;
import com.mirovel.mobile.sdk.android.library.test.R;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCreatePinDialog;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCurrentPinDialog;
import com.mirovel.stub.server.StubServer;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.Robolectric;

/**
 * Runs the library against the stand-in server (started once per process, on a free port): the client set up
 * with an Activity and {@link TestConfig}, PIN dialogs answering {@link #newPin} / {@link #currentPin}, and a
 * URL handler that opens the authorize page like a browser and hands its redirect to the client.
 */
public final class StubHarness {
    /**
     * Static so that every harness in the process shares one server.
     */
    private static StubServer server;

    public final StubServer stub;
    public final Activity activity;
    public final TestConfig config;
    public final MirovelClient client;
    /** Every call of the dialogs and of the handlers made by {@link #record}: "name" or "name(arg, ...)". */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    public String newPin = "25836";
    public String currentPin = "25836";
    /** When false, the URL handler only keeps the redirect; the test hands it to the client itself. */
    public boolean deliverRedirect = true;
    public volatile Uri authorizeUrl;
    public volatile String redirect;

    public StubHarness() throws Exception {
        // Locked so that two harnesses built at once cannot start two servers.
        synchronized (StubHarness.class) {
            if (server == null) {
                // Port 0 lets the server take a free port. The real one is then published for
                // TestConfig, which reads it at construction below.
                System.setProperty("stub.server.port", "0");
                server = StubServer.start();
                System.setProperty("stub.server.port", String.valueOf(server.port()));
            }
        }
        stub = server;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        config = new TestConfig(activity);
        client = MirovelClient.setupInstance(activity, config);
        // One proxy serves both PIN dialogs. A call whose first argument is a
        // MirovelPinProvidedHandler is answered at once: createPin with newPin, anything else with
        // currentPin.
        final Object dialogs = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MirovelCreatePinDialog.class, MirovelCurrentPinDialog.class}, (proxy, method, args) -> {
                    calls.add(call(method.getName(), args));
                    if (args != null && args[0] instanceof MirovelPinProvidedHandler) {
                        ((MirovelPinProvidedHandler) args[0]).onPinProvided(
                                (method.getName().equals("createPin") ? newPin : currentPin).toCharArray());
                    }
                    // Every dialog method is treated as void; nothing else is answered.
                    return null;
                });
        client.setCreatePinDialog((MirovelCreatePinDialog) dialogs);
        client.setCurrentPinDialog((MirovelCurrentPinDialog) dialogs);
        // Stands in for the browser the client would open for the authorize page.
        client.setMirovelURLHandler(url -> {
            authorizeUrl = url;
            redirect = openAuthorizePage(url);
            // A null redirect means opening the page failed, and openAuthorizePage has already
            // recorded that.
            if (deliverRedirect && redirect != null) {
                client.handleAuthorizationCallback(Uri.parse(redirect));
            }
        });
    }

    /** A handler of the given interface that records its calls in {@link #calls}. */
    public <T> T record(final Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // Object methods are answered, not recorded. equals is by identity, every hashCode is
            // 0, and toString is the interface name.
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : type.getName();
            }
            calls.add(call(method.getName(), args));
            // Boolean methods answer false, because a proxy returning null for a primitive throws.
            return method.getReturnType() == boolean.class ? false : null;
        }));
    }

    public boolean has(final String call) {
        // Exact match, unlike awaitCall's prefix.
        return calls.contains(call);
    }

    /** Runs the main looper (where Retrofit delivers its callbacks) until the condition holds; false after 10 s. */
    public boolean await(final BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before any idling, so one that already holds returns true at
        // once.
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // idle runs the queued callbacks. The sleep gives background threads time to post
            // more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return true;
    }

    /** Waits (as {@link #await}) for a recorded call whose name starts with the prefix. */
    public boolean awaitCall(final String prefix) throws InterruptedException {
        return await(() -> calls.stream().anyMatch(call -> call.startsWith(prefix)));
    }

    /** Opens the page as a browser would, trusting the app's pinned certificate, and returns the redirect, or null. */
    String openAuthorizePage(final Uri url) {
        try {
            final KeyStore trusted = KeyStore.getInstance("BKS");
            try (InputStream in = activity.getResources().openRawResource(R.raw.server_keystore)) {
                trusted.load(in, null);
            }
            final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            final SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, trust.getTrustManagers(), null);
            // URL does not encode its input, so spaces are escaped here.
            final HttpsURLConnection page = (HttpsURLConnection) new URL(url.toString().replace(" ", "%20")).openConnection();
            page.setSSLSocketFactory(tls.getSocketFactory());
            // The redirect goes to the app's scheme, so it is read from Location rather than
            // followed.
            page.setInstanceFollowRedirects(false);
            page.getResponseCode();
            return page.getHeaderField("Location");
        } catch (final Exception e) {
            calls.add(call("openAuthorizePage", new Object[] {e}));
            return null;
        }
    }

    /**
     * Only numbers, strings and exceptions are shown; handlers and char arrays are left out, so
     * PINs never appear. pinShouldNotUseSimilarDigits with 3 becomes
     * "pinShouldNotUseSimilarDigits(3)", and createPin with a handler becomes "createPin".
     */
    private static String call(final String name, final Object[] args) {
        final StringBuilder call = new StringBuilder(name);
        if (args != null) {
            final List<String> shown = new ArrayList<>();
            for (final Object arg : args) {
                if (arg instanceof Number || arg instanceof String || arg instanceof Exception) {
                    shown.add(String.valueOf(arg));
                }
            }
            if (!shown.isEmpty()) {
                call.append('(').append(String.join(", ", shown)).append(')');
            }
        }
        return call.toString();
    }
}
