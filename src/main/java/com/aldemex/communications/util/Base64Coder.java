package com.aldemex.communications.util;

/**
 * Standard Base64 (no line breaks) with the encoded text as a char array.
 */
public class Base64Coder {

	public static char[] encode(byte[] in) {
		return Base64.encodeBytes(in).toCharArray();
	}

	public static byte[] decode(String s) {
		return Base64.decode(s);
	}
}
