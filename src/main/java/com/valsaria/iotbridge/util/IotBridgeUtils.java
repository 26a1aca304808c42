/*
 * Converts between integer quality codes and three quality strings, and reads one named property
 * value from a metric's property set, returning null when the set or the property is absent.
 */
package com.valsaria.iotbridge.util;

import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.PropertySet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IotBridgeUtils {

	// Configure Logging
	private static final Logger logger = LoggerFactory.getLogger(IotBridgeUtils.class.getName());

	private static final int SPARKPLUG_STALE = -2147483132;
	private static final int SPARKPLUG_BAD = -2147483136;
	
	public static final String QUALITY_GOOD = "GOOD";
	public static final String QUALITY_BAD = "BAD";
	public static final String QUALITY_STALE = "STALE";
	
	public static Object getProperty(Metric metric, String prop) {
		PropertySet propertySet = metric.getProperties();
		logger.trace("Attempting to get property {} for {} with value: {}",
				new Object[] { prop, metric.getName(),
						propertySet != null && propertySet.getPropertyMap() != null
								? propertySet.getPropertyMap().toString()
								: "null" });
		// Returns the property's inner value rather than its wrapper; a null set or missing
		// property gives null, logged as assumed good.
		if (propertySet != null && propertySet.getPropertyValue(prop) != null) {
			return propertySet.getPropertyValue(prop).getValue();
		} else {
			logger.trace("No incoming {} for {} - assuming good", prop, metric.getName());
			return null;
		}
	}

	public static String fromSparkplugQualityCode(int qualityCode) {
		// Both 500 and SPARKPLUG_STALE give STALE, 192 gives GOOD, and every other code,
		// SPARKPLUG_BAD included, gives BAD.
		if (qualityCode == 500 || qualityCode == SPARKPLUG_STALE) {
			return QUALITY_STALE;
		} else if (qualityCode == 192) {
			return QUALITY_GOOD;
		} else {
			return QUALITY_BAD;
		}
	}

	public static int toSparkplugQuality(String qualityString) {
		// Not an exact inverse: STALE always returns SPARKPLUG_STALE, never 500, and null or
		// unknown strings return SPARKPLUG_BAD.
		if (QUALITY_STALE.equals(qualityString)) {
			return SPARKPLUG_STALE;
		} else if (QUALITY_GOOD.equals(qualityString)) {
			return 192;
		} else {
			return SPARKPLUG_BAD;
		}
	}
	
}
