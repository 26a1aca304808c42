/*
 * Chooses whether the tracker decodes payloads and registers metrics when births and LWTs arrive.
 */
package com.valsaria.chariot.sparkplug;

public enum SparkplugTrackerMode {
	NORMAL,
	LITE
}
