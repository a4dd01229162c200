/*
 * Builds HTTP Authorization header values from fields set through chained setters.
 * toClientCredentialsHeader joins the client id, a fixed separator from decode and the client
 * secret, then prefixes a fixed scheme to the URL-safe Base64 of those bytes. toAccessTokenHeader
 * puts another fixed prefix before the access token. Any field left unset is appended as the text
 * "null".
 */
package unnamed;

import android.util.Base64;

public final class AuthorizationHeader {
	private static final byte[] DATA = {
			'/', '}', 'A', '!', ':', '\u0013', '(', '\n', '$', 0xffffffc5, '6', ')',
			'\r', '\u0011', 0xffffffd4,
	};
	private static int mask = 55;

	// Builds an obfuscated string from the byte deltas in DATA.
	private static String decode(int offset, int start, int shorten) {
		// The result has 7 minus shorten bytes. The first byte is start*8+58, and each next byte
		// adds the DATA entry read from offset+5 onward, minus 23.
		int length = 7 - shorten;
		int value = start << 3;
		value += 58;
		offset += 4;
		byte[] data = DATA;
		int index = -1;
		byte[] result = new byte[length];
		length--;
		while (true) {
			index++;
			result[index] = (byte) value;
			offset++;
			if (index == length) {
				return new String(result, 0);
			}
			value = value + data[offset] - 23;
		}
	}

	private String clientId;
	private String clientSecret;
	private String accessToken;

	public final AuthorizationHeader setClientId(String clientId) {
		this.clientId = clientId;
		return this;
	}

	public final AuthorizationHeader setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
		return this;
	}

	public final AuthorizationHeader setAccessToken(String accessToken) {
		this.accessToken = accessToken;
		return this;
	}

	public final String toClientCredentialsHeader() {
		String text = new StringBuilder().append(clientId).append(decode(DATA[7], 0, 6).intern()).append(clientSecret).toString();
		int offset = mask & 0xd;
		int start = offset - 4;
		// getBytes uses the platform default charset, and NO_WRAP keeps the Base64 on one line
		// with no trailing newline.
		return new StringBuilder().append(decode(offset, start, start).intern()).append(Base64.encodeToString(text.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP)).toString();
	}

	public final String toAccessTokenHeader() {
		return new StringBuilder().append(decode(-1, 1, 0).intern()).append(accessToken).toString();
	}
}
