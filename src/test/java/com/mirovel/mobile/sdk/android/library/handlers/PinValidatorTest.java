/*
 * Builds a PinValidator from a ClientConfig parsed with Gson, and records each rejection in a
 * string through a stub dialog. The strict policy rejects one PIN per rule and accepts two good
 * ones. An empty PIN is rejected with no dialog call. A lenient policy that allows sequences and
 * up to five repeats accepts what the strict one refuses.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientConfig;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelPinValidationDialog;

import org.junit.Test;

/** The PIN policy rules, each rejection with its own dialog call. */
public class PinValidatorTest {

    /**
     * A field of the instance, so each test method starts with an empty record.
     */
    private final StringBuilder calls = new StringBuilder();

    private final MirovelPinValidationDialog dialog = new MirovelPinValidationDialog() {
        @Override public void pinTooShort() { calls.append("short "); }
        @Override public void pinShouldNotBeASequence() { calls.append("sequence "); }
        @Override public void pinShouldNotUseSimilarDigits(int max) { calls.append("similar" + max + " "); }
        @Override public void pinBlackListed() { calls.append("blacklisted "); }
    };

    /**
     * The strict policy: no sequences, at most 2 equal digits, and a single black-listed PIN.
     */
    private final PinValidator validator = new PinValidator(new Gson().fromJson(
            "{\"sequences_allowed\":false,\"max_repeated_digits\":2,\"black_list\":[\"19283\"]}", ClientConfig.class));

    private boolean valid(final String pin) {
        return validator.validatePin(pin.toCharArray(), dialog);
    }

    @Test
    public void rejectsEachBrokenRuleAndAcceptsAGoodPin() {
        // In order: too short with 4 digits, rising by 2, falling by 1, three 1s against a limit
        // of 2, and the black-listed PIN.
        assertFalse(valid("1928"));
        assertFalse(valid("13579"));
        assertFalse(valid("54321"));
        assertFalse(valid("11213"));
        assertFalse(valid("19283"));
        assertEquals("short sequence sequence similar2 blacklisted ", calls.toString());
        assertTrue(valid("19284"));
        // The step breaks from 2 to 4 and then to 3, so this is not a sequence.
        assertTrue(valid("12435"));
        assertFalse(valid(""));
        // The string is unchanged, so the empty PIN was rejected without calling the dialog.
        assertEquals("short sequence sequence similar2 blacklisted ", calls.toString());
    }

    @Test
    public void policyAllowingSequencesAndRepeatsOnlyChecksLength() {
        final PinValidator lenient = new PinValidator(new Gson().fromJson(
                "{\"sequences_allowed\":true,\"max_repeated_digits\":5,\"black_list\":[]}", ClientConfig.class));
        assertTrue(lenient.validatePin("12345".toCharArray(), dialog));
        // Five equal digits are still within a limit of 5.
        assertTrue(lenient.validatePin("11111".toCharArray(), dialog));
        assertEquals("", calls.toString());
    }
}
