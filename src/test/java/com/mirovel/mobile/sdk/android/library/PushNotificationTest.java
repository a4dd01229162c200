/*
 * Drives pushed authentication requests from the stub server through handlePushNotification. An
 * alert dialog answers requests without a PIN, and a PIN dialog answers the rest. The fields yes
 * and pins decide each answer, and the server's transaction state shows the outcome. The test also
 * checks four things: Bundles without a usable transaction are ignored, the client id never
 * reaches the log, and a request whose stored data is cleared while it is being fetched leaves no
 * dialog call.
 */
package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.AlertInterface;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationDialogSelector;

import java.io.File;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Answering pushed authentication requests, with or without the PIN. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private StubHarness h;
    /**
     * Sets whether the alert clicks positive (accepted) or negative (declined).
     */
    private boolean yes;
    /**
     * The PIN dialog takes the next PIN from this queue, each one counting as one attempt.
     */
    private final ArrayDeque<String> pins = new ArrayDeque<>(); // none left: the user cancels

    @Test
    public void answersWithAndWithoutPinIgnoresBundlesWithoutTransactionAndDropsOnesWhoseKeyIsCleared() throws Exception {
        h = new StubHarness();
        h.client.enrollForMobileAuthentication("reg", new String[] {"profile"}, h.record(MirovelMobileAuthEnrollmentHandler.class));
        assertTrue(h.awaitCall("enrollment"));
        // Every alert records its type and message, then clicks at once as yes says, so no UI is
        // needed.
        h.client.setConfirmationDialogSelector(new ConfirmationDialogSelector() {
            @Override public AlertInterface selectConfirmationDialog(final String type) {
                return (title, message, positive, negative, alert) -> {
                    h.calls.add("alert(" + type + ", " + message + ")");
                    if (yes) alert.alertPositiveClick(); else alert.alertNegativeClick();
                };
            }
            @Override public void setContext(final Context context) { }
        });
        // Records the message and the attempt number over the maximum; the attempt number starts
        // at 0.
        h.client.setConfirmationWithPinDialog((message, attempt, max, answer) -> {
            h.calls.add("pin(" + message + ", " + attempt + "/" + max + ")");
            if (pins.isEmpty()) answer.canceled(); else answer.confirmed(pins.poll().toCharArray());
        });
        final Bundle none = new Bundle();
        h.client.handlePushNotification(none);
        // Takes the key the stub uses for its push payload, but pairs it with an empty JSON object
        // that has no transaction id.
        none.putString(h.stub.push(h.stub.lastClientId(), "-", false, "login", 1).keySet().iterator().next(), "{}");
        h.client.handlePushNotification(none);
        // Work for the ignored Bundles would add calls before the expected list is checked, so
        // clearing here does not hide it.
        h.calls.clear();

        yes = true;
        assertEquals("accepted", answer("Pay 1?", false, 1));
        yes = false;
        assertEquals("declined", answer("Pay 2?", false, 1));
        pins.add(h.currentPin);
        // The correct PIN is taken on the first attempt, so the request is accepted at 0/3.
        assertEquals("accepted", answer("Pay 3?", true, 3));
        pins.addAll(List.of("11111", "22222"));
        // Two wrong PINs use both of the 2 attempts (0/2 and 1/2), and the request is declined.
        assertEquals("declined", answer("Pay 4?", true, 2));
        // The queue is empty, so the dialog cancels on its first attempt, which declines the
        // request.
        assertEquals("declined", answer("Pay 5?", true, 3));
        assertEquals("[alert(login, Pay 1?), alert(login, Pay 2?), pin(Pay 3?, 0/3), pin(Pay 4?, 0/2), pin(Pay 4?, 1/2), "
                + "pin(Pay 5?, 0/3)]", h.calls.toString());
        // Checks that no log line written so far contains the client id.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(h.stub.lastClientId())));

        // The app's data is cleared while a request is fetched: its answer finds no key and is dropped.
        h.calls.clear();
        // Flushes pending main-looper work, so the wait below only ends on work posted for the new
        // request.
        shadowOf(Looper.getMainLooper()).idle();
        final Map<String, String> extras = h.stub.push(h.stub.lastClientId(), "Pay 6?", false, "login", 1);
        final Bundle bundle = new Bundle();
        extras.forEach(bundle::putString);
        h.client.handlePushNotification(bundle);
        // Waits up to 1000 × 10 ms for the fetch to post its result to the main looper.
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        // Clears every shared preferences file in the app's data directory before the posted
        // result runs.
        for (final String prefs : new File(h.activity.getDataDir(), "shared_prefs").list()) {
            h.activity.getSharedPreferences(prefs.replace(".xml", ""), 0).edit().clear().commit();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Running the posted work adds no dialog call, so the request was dropped.
        assertEquals("[]", h.calls.toString());
    }

    /** Pushes a request, hands its Bundle to the client and waits for the transaction's answer. */
    private String answer(final String message, final boolean pin, final int maxAttempts) throws Exception {
        final Map<String, String> extras = h.stub.push(h.stub.lastClientId(), message, pin, "login", maxAttempts);
        final Bundle bundle = new Bundle();
        extras.forEach(bundle::putString);
        h.client.handlePushNotification(bundle);
        // The transaction id sits in the JSON value of the first extra.
        final String id = new JSONObject(extras.values().iterator().next()).getString("og_transaction_id");
        // Polls until the server has moved the transaction out of "pending", then returns that
        // state.
        h.await(() -> !"pending".equals(h.stub.transactionState(id)));
        return h.stub.transactionState(id);
    }
}
