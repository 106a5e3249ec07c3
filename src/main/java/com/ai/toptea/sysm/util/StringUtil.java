package com.ai.toptea.sysm.util;

import java.util.Base64;
import java.util.UUID;

/**
 * Static string helpers.
 */
public class StringUtil {

	/**
	 * Standard Base64 (with '+', '/' and '=' padding) of the bytes.
	 */
	public static String encodeBase64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * A new random UUID as text, e.g. "3f2b6c1e-...".
	 */
	public static String createUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Whether the whole content matches the regular expression; false when either is null. An
	 * invalid expression throws PatternSyntaxException.
	 */
	public static boolean checkRegex(String regex, String content) {
		if (regex == null || content == null) {
			return false;
		}
		return content.matches(regex);
	}

	/**
	 * Null-safe equality: two nulls are equal.
	 */
	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
