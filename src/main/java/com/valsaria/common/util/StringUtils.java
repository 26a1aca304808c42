package com.valsaria.common.util;

/**
 * String helpers.
 */
public class StringUtils {

	private StringUtils() {
	}

	/**
	 * Concatenates the string forms of the given parts, in order, with no separator. A null part
	 * adds nothing; a null or empty array gives an empty string.
	 */
	public static String join(Object... parts) {
		// Reached only when the array itself is null, as in join((Object[]) null).
		if (parts == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			if (part != null) {
				sb.append(part);
			}
		}
		return sb.toString();
	}
}
