/*
 * Computes an RFC 6287 OCRA response. generateOCRA splits the suite string, builds the DataInput
 * as hex from the suite text, a zero separator byte and each input the suite lists in that order,
 * and computes an HMAC over it with the key and the suite's hash. It then truncates the MAC to the
 * suite's digit count. The private helpers pad hex values to fixed byte sizes and convert between
 * hex and bytes.
 */
package com.mirovel.ocra;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OCRA, the OATH Challenge-Response Algorithm of RFC 6287.
 */
public final class Ocra {

    private Ocra() {
    }

    /**
     * Computes the OCRA response for {@code ocraSuite} (e.g. {@code OCRA-1:HOTP-SHA256-8:C-QN08-PSHA1}).
     * All other values are hex strings as RFC 6287 section 7 encodes them: the question already converted
     * from its N/A/H format, the password as its hash; values the suite does not use may be empty.
     */
    public static String generateOCRA(String ocraSuite, String key, String counter, String question, String password,
            String sessionInformation, String timeStamp) {
        // For OCRA-1:HOTP-SHA256-8:C-QN08-PSHA1, parts[1] is HOTP-SHA256-8, which gives hash
        // SHA256 and 8 digits, and parts[2] is C-QN08-PSHA1. A suite with fewer than three colon
        // parts throws ArrayIndexOutOfBoundsException.
        String[] parts = ocraSuite.split(":");
        String[] cryptoFunction = parts[1].split("-");
        int digits = Integer.parseInt(cryptoFunction[2]);

        // DataInput = OCRASuite | 00 | C | Q | P | S | T, in the order the suite lists them
        StringBuilder message = new StringBuilder(toHex(ocraSuite.getBytes(Charset.forName("US-ASCII")))).append("00");
        for (String input : parts[2].split("-")) {
            switch (input.charAt(0)) {
            case 'C':
                // The counter takes 8 bytes on the left, so hex "1" becomes fifteen zeros followed
                // by 1.
                message.append(padLeft(counter, 8));
                break;
            case 'Q':
                // The question is padded on the right to 128 bytes; the N/A/H length in the suite,
                // such as 08, is not checked here.
                message.append(padRight(question, 128));
                break;
            case 'P':
                String hash = input.substring(1);
                // PSHA1 gives 20 bytes; PSHA256 takes "256" after "SHA" and divides it by 8,
                // giving 32 bytes.
                message.append(padLeft(password, "SHA1".equals(hash) ? 20 : Integer.parseInt(hash.substring(3)) / 8));
                break;
            case 'S':
                // S064 gives 64 bytes, and a bare S also defaults to 64.
                message.append(padLeft(sessionInformation, input.length() > 1 ? Integer.parseInt(input.substring(1)) : 64));
                break;
            case 'T':
                message.append(padLeft(timeStamp, 8));
                break;
            default:
                // Any input letter other than C, Q, P, S or T rejects the whole suite.
                throw new IllegalArgumentException(ocraSuite);
            }
        }

        byte[] hmac;
        try {
            // The JCA name comes from the suite's hash, e.g. SHA256 gives HmacSHA256; an
            // unsupported name fails in getInstance.
            String algorithm = "Hmac" + cryptoFunction[1];
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(fromHex(key), algorithm));
            hmac = mac.doFinal(fromHex(message.toString()));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }

        // Dynamic truncation as in RFC 4226 section 5.3
        int offset = hmac[hmac.length - 1] & 0xf;
        // The low 4 bits of the last MAC byte choose the offset of the four bytes read. Masking
        // the first of them with 0x7f keeps the int non-negative.
        int binary = (hmac[offset] & 0x7f) << 24 | (hmac[offset + 1] & 0xff) << 16
                | (hmac[offset + 2] & 0xff) << 8 | hmac[offset + 3] & 0xff;
        // With 8 digits the modulus is 100000000; a remainder of 1234 is then left-padded to
        // 00001234.
        StringBuilder result = new StringBuilder(Long.toString(binary % (long) Math.pow(10, digits)));
        while (result.length() < digits) {
            result.insert(0, '0');
        }
        return result.toString();
    }

    /**
     * Pads to bytes*2 hex characters; longer input is kept whole, not cut.
     */
    private static String padLeft(String hex, int bytes) {
        StringBuilder sb = new StringBuilder(hex);
        while (sb.length() < bytes * 2) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    private static String padRight(String hex, int bytes) {
        StringBuilder sb = new StringBuilder(hex);
        while (sb.length() < bytes * 2) {
            sb.append('0');
        }
        return sb.toString();
    }

    private static byte[] fromHex(String hex) {
        // Integer division drops the last character of an odd-length string.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masks after shifting so negative bytes still give their two low nibbles; the digits
            // come out lower case.
            sb.append(Character.forDigit(b >> 4 & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
