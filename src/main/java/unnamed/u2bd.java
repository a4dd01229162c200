package unnamed;

import android.util.Base64;

public final class u2bd {
	private static final byte[] DATA = {
			'/', '}', 'A', '!', ':', '\u0013', '(', '\n', '$', 0xffffffc5, '6', ')',
			'\r', '\u0011', 0xffffffd4,
	};
	private static int mask = 55;

	// Builds an obfuscated string from the byte deltas in DATA.
	private static String decode(int offset, int start, int shorten) {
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

	private String first;
	private String second;
	private String third;

	public final u2bd setFirst(String a) {
		this.first = a;
		return this;
	}

	public final u2bd setSecond(String a) {
		this.second = a;
		return this;
	}

	public final u2bd setThird(String str) {
		this.third = str;
		return this;
	}

	public final String encode() {
		String text = new StringBuilder().append(first).append(decode(DATA[7], 0, 6).intern()).append(second).toString();
		int offset = mask & 0xd;
		int start = offset - 4;
		return new StringBuilder().append(decode(offset, start, start).intern()).append(Base64.encodeToString(text.getBytes(), 10)).toString();
	}

	public final String toSuffix() {
		return new StringBuilder().append(decode(-1, 1, 0).intern()).append(third).toString();
	}
}
