/*
 * Produces an OCRA response from a device secret. The public generate takes the question and an
 * optional time step from a ClientConfig, falling back to the count of five-minute windows since
 * the epoch. The private generate turns that count into an 8-byte big-endian hex timestamp and
 * uses the hex of the secret's bytes as the key. It passes a fixed suite from decode to
 * Ocra.generateOCRA with empty counter, password and session values.
 */
package unnamed;

import com.mirovel.ocra.Ocra;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientConfig;

public final class OcraResponseGenerator {
	private static final byte[] DATA = {
			'Y', 0xffffffb8, 0xffffff9f, '3', 0xfffffff5, 0xffffffe8, 0xffffffdd, 0x1, 0xffffffea, 0x5, 0xffffffe5, 0xffffffe2, 0xfffffffa, 0xffffffff, 0x4, 0xfffffffd, 0xfffffffb, 0xfffffff2, 0xffffffd3, 0x1c, 0xffffffeb, 0xffffffef, 0xffffffe7, 0xfffffff9, 0xfffffff7, 0xffffffed, 0x1, 0xfffffff8, 0xd, 0xffffffe6, 0xffffffeb, 0xfffffff4, 0xffffffef, 0x1d, 0xffffffd7, '.',
	};

	// Builds an obfuscated string from the byte deltas in DATA.
	private static String decode(int offset, int start, int size) {
		// The result has size*24+5 bytes. The first byte is 85-start*6, and each next byte adds
		// the DATA entry read from 4*offset+4 onward, plus 10.
		int length = size * 24;
		length += 5;
		int index = 0;
		byte[] data = DATA;
		int value = 85 - start * 6;
		int position = 4 * offset;
		position += 4;
		byte[] result = new byte[length];
		length--;
		while (true) {
			result[index] = (byte) value;
			if (index == length) {
				return new String(result, 0);
			}
			index++;
			byte delta = data[position];
			position++;
			value = value + delta + 10;
		}
	}

	public static String generate(String deviceSecret, ClientConfig authConfig) {
		// Without an explicit time step, use the current 5-minute window.
		return generate(deviceSecret, authConfig.getQuestion(), authConfig.getTimeStep() == null ? System.currentTimeMillis() / 300000L : authConfig.getTimeStep().longValue());
	}

	private static String generate(String secret, String question, long time) {
		// ByteBuffer writes big-endian, so a count of 2 becomes 0000000000000002: 16 hex
		// characters, the 8 bytes the OCRA T input takes.
		String timeStamp = toHex(ByteBuffer.allocate(8).putLong(time).array());
		byte suiteIndex = DATA[7];
		String suite = decode(suiteIndex, suiteIndex, suiteIndex).intern();
		int charsetIndex = DATA[7] - 1;
		String charsetName = decode(charsetIndex, charsetIndex, charsetIndex).intern();
		// The secret's characters become the HMAC key bytes in the charset named by decode; empty
		// strings fill the inputs the suite does not use.
		return Ocra.generateOCRA(suite, toHex(secret.getBytes(Charset.forName(charsetName))), "", question, "", "", timeStamp);
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length);
		int i = 0;
		String hex = "";
		while (i < bytes.length) {
			byte b = bytes[i];
			hex = Integer.toHexString(b & 255);
			if (hex.length() < 2) {
				// Appends the int 0 as the character '0', so byte 0x0A gives 0A rather than A.
				sb.append(0);
			}
			sb.append(hex.toUpperCase());
			i++;
		}
		return sb.toString();
	}
}
