/*
 * Parses an int after trimming surrounding blanks, and repeats a string through commons-lang.
 */
package com.torvaza.util;

import org.apache.commons.lang.StringUtils;

public class ALPUtil {

	public static int parseInt(String s) {
		return Integer.parseInt(s.trim());
	}

	public static String repeat(String s, int count) {
		return StringUtils.repeat(s, count);
	}
}
