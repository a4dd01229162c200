/*
 * Checks Ocra.generateOCRA against the one-way challenge-response vectors, covering SHA1, SHA256
 * and SHA512 suites that mix a counter, a numeric question, a password hash and a timestamp. Each
 * call passes its inputs as strings in a fixed order: suite, key, counter, question, password,
 * session and timestamp, with an empty string for each input the suite does not use. Questions are
 * written in decimal and turned into the hex that generateOCRA expects by q.
 */
package com.mirovel.ocra;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;

import org.junit.Test;

/**
 * One-way challenge-response vectors of RFC 6287 Appendix C.1.
 */
public class OcraTest {

    /**
     * 40 hex digits, a 20-byte key for the SHA1 suite.
     */
    private static final String KEY20 = "3132333435363738393031323334353637383930";
    /**
     * 40 + 24 = 64 hex digits, a 32-byte key for the SHA256 suites.
     */
    private static final String KEY32 = KEY20 + "313233343536373839303132";
    /**
     * 3 × 40 + 8 = 128 hex digits, a 64-byte key for the SHA512 suites.
     */
    private static final String KEY64 = KEY20 + KEY20 + KEY20 + "31323334";
    /**
     * 40 hex digits, the 20-byte value passed as the password input where a suite ends in PSHA1.
     */
    private static final String PIN_1234_SHA1 = "7110eda4d09e062aa5e4a390b0a572ac0d2c0220";

    /** A numeric question as RFC 6287 encodes it: the decimal value in hex. */
    private static String q(String decimal) {
        // For example, "11111111" becomes BigInteger 11111111, which is "a98ac7" in base 16 and
        // "A98AC7" after upper-casing; "00000000" gives just "0".
        return new BigInteger(decimal).toString(16).toUpperCase();
    }

    @Test
    public void sha1Question() {
        String suite = "OCRA-1:HOTP-SHA1-6:QN08";
        assertEquals("237653", Ocra.generateOCRA(suite, KEY20, "", q("00000000"), "", "", ""));
        assertEquals("243178", Ocra.generateOCRA(suite, KEY20, "", q("11111111"), "", "", ""));
        assertEquals("653583", Ocra.generateOCRA(suite, KEY20, "", q("22222222"), "", "", ""));
        assertEquals("388898", Ocra.generateOCRA(suite, KEY20, "", q("55555555"), "", "", ""));
        assertEquals("294470", Ocra.generateOCRA(suite, KEY20, "", q("99999999"), "", "", ""));
    }

    @Test
    public void sha256CounterQuestionPassword() {
        String suite = "OCRA-1:HOTP-SHA256-8:C-QN08-PSHA1";
        // The counter is given as plain decimal with no padding ("0", "1", …), while
        // sha512CounterQuestion pads it to five digits; both forms yield the expected answers.
        assertEquals("65347737", Ocra.generateOCRA(suite, KEY32, "0", q("12345678"), PIN_1234_SHA1, "", ""));
        assertEquals("86775851", Ocra.generateOCRA(suite, KEY32, "1", q("12345678"), PIN_1234_SHA1, "", ""));
        assertEquals("10104329", Ocra.generateOCRA(suite, KEY32, "4", q("12345678"), PIN_1234_SHA1, "", ""));
        assertEquals("08522129", Ocra.generateOCRA(suite, KEY32, "9", q("12345678"), PIN_1234_SHA1, "", ""));
    }

    @Test
    public void sha256QuestionPassword() {
        String suite = "OCRA-1:HOTP-SHA256-8:QN08-PSHA1";
        assertEquals("83238735", Ocra.generateOCRA(suite, KEY32, "", q("00000000"), PIN_1234_SHA1, "", ""));
        assertEquals("01501458", Ocra.generateOCRA(suite, KEY32, "", q("11111111"), PIN_1234_SHA1, "", ""));
        assertEquals("17957585", Ocra.generateOCRA(suite, KEY32, "", q("22222222"), PIN_1234_SHA1, "", ""));
        assertEquals("86807031", Ocra.generateOCRA(suite, KEY32, "", q("44444444"), PIN_1234_SHA1, "", ""));
    }

    @Test
    public void sha512CounterQuestion() {
        String suite = "OCRA-1:HOTP-SHA512-8:C-QN08";
        assertEquals("07016083", Ocra.generateOCRA(suite, KEY64, "00000", q("00000000"), "", "", ""));
        assertEquals("63947962", Ocra.generateOCRA(suite, KEY64, "00001", q("11111111"), "", "", ""));
        assertEquals("33203315", Ocra.generateOCRA(suite, KEY64, "00004", q("44444444"), "", "", ""));
        assertEquals("31409299", Ocra.generateOCRA(suite, KEY64, "00009", q("99999999"), "", "", ""));
    }

    @Test
    public void sha512QuestionTimestamp() {
        String suite = "OCRA-1:HOTP-SHA512-8:QN08-T1M";
        // The timestamp is passed as lower-case hex without padding; the suite's T1M gives a
        // one-minute time step.
        assertEquals("95209754", Ocra.generateOCRA(suite, KEY64, "", q("00000000"), "", "", "132d0b6"));
        assertEquals("55907591", Ocra.generateOCRA(suite, KEY64, "", q("11111111"), "", "", "132d0b6"));
        assertEquals("22048402", Ocra.generateOCRA(suite, KEY64, "", q("22222222"), "", "", "132d0b6"));
        assertEquals("36209546", Ocra.generateOCRA(suite, KEY64, "", q("44444444"), "", "", "132d0b6"));
        // the 16-digit form the SDK's caller passes
        assertEquals("95209754", Ocra.generateOCRA(suite, KEY64, "", q("00000000"), "", "", "000000000132D0B6"));
    }
}
