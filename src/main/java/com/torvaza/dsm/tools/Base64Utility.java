package com.torvaza.dsm.tools;

import java.util.Base64;

/**
 * Base64 text of keys and encrypted values.
 */
public class Base64Utility {

	public static String encodeBytes(byte[] source) {
		return Base64.getEncoder().encodeToString(source);
	}

	/** Characters outside the Base64 alphabet, such as padding blanks, are skipped. */
	public static byte[] decode(String s) {
		return Base64.getDecoder().decode(s.replaceAll("[^A-Za-z0-9+/=]", ""));
	}

	public static byte[] decode(byte[] source, int offset, int length) {
		return decode(new String(source, offset, length));
	}
}
