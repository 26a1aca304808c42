/*
 * Holds a regex that accepts only letters, digits, dots, underscores and hyphens; the class cannot
 * be instantiated.
 */
package com.valsaria.chariot.common.util;

public class ValidationUtils {

	public static final String SAFE_STRING_PATTERN = "[a-zA-Z0-9._\\-]+";
	
	private ValidationUtils() {
	}
}
