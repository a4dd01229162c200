package com.mirovel.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

/**
 * The example's host: Robolectric runs ExampleActivity and its main looper, and this class stands
 * in for the push service. Start the server stand-in first (see the README), then
 * {@code mvn -B -q -Pexample test}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    /**
     * Applies to each step and to each push poll separately.
     */
    private static final long TIMEOUT_MILLIS = 30000;

    private ExampleActivity app;

    @Test
    public void run() throws Exception {
        // setup() runs onCreate, which prints one line before any step.
        app = Robolectric.buildActivity(ExampleActivity.class).setup().get(); // prints the setup
        // Order matters: showUser needs login's token, and the push step needs the resource
        // answer's client_id and the enrolment.
        step(app::login);
        step(app::showUser);
        step(app::callResource);
        step(app::enroll);
        step(this::pushOneRequest);
        step(app::logout);
        step(app::disconnect);
    }

    /**
     * Stands in for the push service: the app's own server (it knows from the resource call which
     * client the user's token is for) has the OAuth server start an authentication transaction,
     * whose push message reaches the app as the extras of a Bundle. Then the server tells how the
     * app answered. The stand-in's API: see its README.
     */
    private void pushOneRequest() {
        try {
            // resourceAnswer must be JSON holding the client_id of the token's client.
            final String clientId = new JSONObject(app.resourceAnswer).getString("client_id");
            final JSONObject extras = post("/stub/push", "client_id=" + encode(clientId)
                    + "&message=" + encode("Sign in to the example web site?") + "&pin=true"
                    + "&notification_type=login&max_attempts=3");
            final Bundle bundle = new Bundle();
            for (final Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                bundle.putString(key, extras.getString(key));
            }
            // content is a JSON text nested inside the extras.
            final String transactionId = new JSONObject(extras.getString("content")).getString("og_transaction_id");
            app.onPushMessage(bundle);
            String state = "pending";
            final long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
            // Any state other than pending ends the poll.
            while (state.equals("pending") && System.currentTimeMillis() < end) {
                // Runs the library's posted callbacks, which answer the push dialog.
                idle();
                state = get("/stub/transaction/" + transactionId).getString("state");
            }
            if (state.equals("pending")) {
                app.fail("push: transaction " + transactionId + " still pending");
            } else {
                app.print("push: the server recorded transaction " + transactionId + " as " + state);
            }
        } catch (final Exception e) {
            app.fail("push: " + e);
        }
    }

    /** Runs one step and waits, running the main looper, until it has printed its outcome; stops at a failure. */
    private void step(final Runnable step) throws InterruptedException {
        // A step is done at its first new printed line. Any later line from the same step counts
        // toward the next step.
        final int before = app.outcomes;
        step.run();
        final long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (app.outcomes == before) {
            if (System.currentTimeMillis() > end) {
                // Throws an AssertionError, which ends the run.
                fail("no outcome within " + TIMEOUT_MILLIS + " ms");
            }
            idle();
        }
        // failures never goes down, so the run stops at the first failed step.
        assertEquals("failed outcomes", 0, app.failures);
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // Gives the background network threads time between looper runs.
        Thread.sleep(20);
    }

    private JSONObject post(final String path, final String form) throws Exception {
        final HttpsURLConnection connection = app.open(app.getBaseUrl() + path);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return read(connection);
    }

    private JSONObject get(final String path) throws Exception {
        return read(app.open(app.getBaseUrl() + path));
    }

    private static JSONObject read(final HttpsURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream(); Scanner body = new Scanner(in, "UTF-8")) {
            // "\\A" makes the whole body one token; an empty body throws NoSuchElementException.
            return new JSONObject(body.useDelimiter("\\A").next());
        }
    }

    private static String encode(final String value) throws Exception {
        // Form encoding turns a space into '+'.
        return URLEncoder.encode(value, "UTF-8");
    }
}
