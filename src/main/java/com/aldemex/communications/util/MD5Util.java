/*
 * Hashes the string's UTF-8 bytes with MD5 and writes the 16 digest bytes as hex.
 */
package com.aldemex.communications.util;

import java.security.MessageDigest;

/**
 * MD5 digest of a string as 32 lowercase hex characters.
 */
public class MD5Util {

	public static String md5Hash(String input) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes("UTF-8"));
			StringBuilder result = new StringBuilder();
			for (byte b : digest) {
				// %02x pads each byte to two digits, so 0x0a gives "0a".
				result.append(String.format("%02x", b & 0xff));
			}
			return result.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
