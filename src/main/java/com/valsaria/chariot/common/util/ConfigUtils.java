/*
 * Copies every entry of a String-keyed map into a new Properties; because Properties is a
 * Hashtable, a null value throws NullPointerException.
 */
package com.valsaria.chariot.common.util;

import java.util.Map;
import java.util.Properties;

public class ConfigUtils {

	public static Properties toProperties(Map<String, Object> map) {
		final Properties props = new Properties();
		map.keySet().stream().forEach(key->{
			Object value = map.get(key);
			props.put(key, value);
		});
		return props;
	}
	
	
}
