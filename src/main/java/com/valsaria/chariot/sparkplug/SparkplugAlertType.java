/*
 * Lists the Sparkplug alert kinds, each with a slash-separated path string and a default priority.
 */
package com.valsaria.chariot.sparkplug;

public enum SparkplugAlertType {
	/**
	 * The first two constants have default priority 1 and the other three have 3.
	 */
	SPARKPLUG_SEQ_NUM_ERROR("SPARKPLUG/SEQ_NUM_ERROR", 1),
	SPARKPLUG_GROUP_EDGE_COLLISION("SPARKPLUG/GROUP_EDGE_COLLISION", 1),
	SPARKPLUG_NONCOMPLIANT_LWT_TOPIC("SPARKPLUG/NONCOMPLIANT_LWT_TOPIC", 3),
	SPARKPLUG_TEMPLATE_DEF_COLLISION("SPARKPLUG/TEMPLATE_DEF_COLLISION", 3),
	SPARKPLUG_COMPRESSION_WARNING("SPARKPLUG/COMPRESSION_WARNING", 3);

	private String path;
	private int defaultPriority;

	SparkplugAlertType(String path, int priority) {
		this.path = path;
		this.defaultPriority = priority;
	}

	public String getPath() {
		return path;
	}

	public int getDefaultPriority() {
		return defaultPriority;
	}

}
