/*
 * Encodes a byte array as Base64 text: each pass packs up to three bytes into 24 bits and writes
 * four characters, padding with '=' when the last group is short.
 */
package ru.solrato.ds.taxi;

public final class Base64 {

	public static String encode(byte[] source) {
		// The output length rounds up to whole groups of four: 4 bytes give ((4+2)/3)*4 = 8 chars,
		// and the last two are '=' because ab and bc stay false.
		char[] out = new char[((source.length + 2) / 3) * 4];
		int a;
		int b;
		int c;
		boolean ab;
		boolean bc;
		int i = 0, index = 0;

		while (i < source.length) {
			b = 0;
			ab = false;
			bc = false;
			a = (source[i] & 0xFF) << 8;
			if ((i + 1) < source.length) {
				a = a | (source[i + 1] & 0xFF);
				ab = true;
			}
			a = a << 8;
			if ((i + 2) < source.length) {
				a = a | (source[i + 2] & 0xFF);
				bc = true;
			}
			c = a & 63;
			a = a >> 6;
			b = a & 63;
			a = a >> 6;
			out[index + 3] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="
					.charAt(bc ? c : 64);
			c = a & 63;
			a = a >> 6;
			out[index + 2] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="
					.charAt(ab ? b : 64);
			out[index + 1] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="
					.charAt(c);
			out[index] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="
					.charAt(a & 63);
			i += 3;
			index += 4;
		}
		return new String(out);
	}
}
