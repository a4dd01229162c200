package unnamed;

import android.net.Uri;

/**
 * Each setter overwrites the previous value, and toUri reads the fields when it is called, so one
 * builder can produce several URIs.
 */
public final class AuthorizeUriBuilder
{
	private String baseUrl;
	private String scheme;
	private String clientId;
	private String redirectUri;
	private String scope;
	private String state;

	public final AuthorizeUriBuilder useDefaultScheme()
	{
		// This sets a fixed value. Calling setScheme-style methods is not possible, so this is the
		// only way to give scheme a value.
		scheme = decode(DATA[8], -DATA[57], DATA[4]);
		return this;
	}

	public final AuthorizeUriBuilder setBaseUrl(final String baseUrl)
	{
		this.baseUrl = baseUrl;
		return this;
	}

	public final AuthorizeUriBuilder setClientId(final String clientId)
	{
		this.clientId = clientId;
		return this;
	}

	public final AuthorizeUriBuilder setRedirectUri(final String redirectUri)
	{
		this.redirectUri = redirectUri;
		return this;
	}

	public final AuthorizeUriBuilder setScope(final String scope)
	{
		this.scope = scope;
		return this;
	}

	public final AuthorizeUriBuilder setState(final String state)
	{
		this.state = state;
		return this;
	}

	/**
	 * Joins baseUrl with decoded separators and the set fields, then parses the result. baseUrl
	 * must be set, because a null StringBuilder argument throws. The scope part is left out
	 * entirely when it is null or empty, the state part when it is null. Scheme, client id and
	 * redirect URI are appended unconditionally.
	 */
	public final Uri toUri()
	{
		final StringBuilder b = new StringBuilder(baseUrl);
		b.append(decode(68, DATA[42], 34));
		byte c = DATA[49];
		b.append(decode(52, c, 0x39 | c));
		b.append(decode(DATA[6] - 1, DATA[18], DATA[20]));
		c = DATA[0];
		byte d = DATA[49];
		b.append(decode(c, d, 0x39 | d));
		// scheme is null unless useDefaultScheme has run. In that case the text "null" goes into
		// the query.
		b.append(scheme);
		b.append(decode(77, DATA[49], DATA[9]));
		b.append(decode(DATA[8], DATA[60], 49));
		c = DATA[0];
		d = DATA[49];
		b.append(decode(c, d, 0x39 | d));
		b.append(clientId);
		b.append(decode(77, DATA[49], DATA[9]));
		b.append(decode(DATA[6] - 1, -DATA[3], DATA[9]));
		c = DATA[0];
		d = DATA[49];
		b.append(decode(c, d, 0x39 | d));
		b.append(redirectUri);
		// An empty scope is left out, but an empty state is still appended with its separators.
		if (scope != null && !scope.isEmpty())
		{
			b.append(decode(77, DATA[49], DATA[9]));
			b.append(decode(DATA[49], DATA[9], DATA[49]));
			c = DATA[0];
			d = DATA[49];
			b.append(decode(c, d, 0x39 | d));
			b.append(scope);
		}
		if (state != null)
		{
			b.append(decode(77, DATA[49], DATA[9]));
			b.append(decode(DATA[49], DATA[9], DATA[42]));
			c = DATA[0];
			d = DATA[49];
			b.append(decode(c, d, 0x39 | d));
			b.append(state);
		}
		return Uri.parse(b.toString());
	}

	private static final byte[] DATA = {54, 72, -117, -11, 19, -9, 2, 14, 16, 4,
			-2, -6, 16, 5, -14, 24, -19, 6, 12, 2, 22, -16, 18, -9, 14, 2, 16, -11,
			6, 4, 4, -2, 17, 9, -18, -2, 12, 14, -61, 17, -17, 4, 15, 60, -47, -17,
			4, 15, -4, 0, 12, -14, 24, -6, 6, 7, -6, -3, 24, -7, 8};

	// Rebuilds an obfuscated string from the deltas stored in DATA.
	private static String decode(final int seed, final int toEncrypt, final int offSet)
	{
		// The output length is toEncrypt + 1 bytes. The first byte is 115 - seed. Each following
		// byte adds 3 - DATA[k], starting at k = offSet + 4.
		int len = toEncrypt + 1;
		final byte[] data = DATA;
		// toEncrypt must be at least 0. offSet + 3 + toEncrypt must stay below DATA's 61 entries,
		// or the read throws ArrayIndexOutOfBoundsException.
		int start = offSet + 4;
		int i = 0;
		int decrypted = 115 - seed;
		final byte[] decryptedText = new byte[len];
		--len;
		while (true)
		{
			// The byte cast keeps only the low 8 bits, so the running value may leave 0..255
			// without error.
			decryptedText[i] = (byte) decrypted;
			if (i++ == len)
			{
				break;
			}
			// For example, a byte of 100 followed by DATA[k] = 5 gives 98.
			decrypted += 3 - data[start++];
		}
		// The result is interned, so equal outputs share one String instance.
		return new String(decryptedText, 0).intern();
	}
}
