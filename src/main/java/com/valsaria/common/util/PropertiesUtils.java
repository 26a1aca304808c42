package com.valsaria.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

/**
 * Helpers for turning component configuration into java.util.Properties.
 */
public class PropertiesUtils {

	private PropertiesUtils() {
	}

	/**
	 * Copies a configuration map into Properties, every value as its string form (arrays and
	 * collections as their elements joined with commas). Null keys and values are left out,
	 * since Properties cannot hold them.
	 */
	public static Properties toProperties(Map<String, ?> config) {
		Properties props = new Properties();
		if (config == null) {
			return props;
		}
		for (Map.Entry<String, ?> entry : config.entrySet()) {
			if (entry.getKey() != null && entry.getValue() != null) {
				props.setProperty(entry.getKey(), valueToString(entry.getValue()));
			}
		}
		return props;
	}

	private static String valueToString(Object value) {
		// Array.get boxes primitive elements, so an int[] {1, 2} gives "1,2". A null element is
		// appended as "null", and a nested array as its default toString.
		if (value.getClass().isArray()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < Array.getLength(value); i++) {
				if (i > 0) {
					sb.append(',');
				}
				sb.append(Array.get(value, i));
			}
			return sb.toString();
		} else if (value instanceof Collection) {
			// A collection goes through its array form, so List.of("a", "b") gives "a,b" in its
			// iteration order.
			return valueToString(((Collection<?>) value).toArray());
		}
		return value.toString();
	}
}
