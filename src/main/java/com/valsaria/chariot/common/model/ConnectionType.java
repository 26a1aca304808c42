package com.valsaria.chariot.common.model;

/**
 * The transport an MQTT connection uses: plain TCP, TLS, WebSocket or secure WebSocket; NONE
 * until a connection is known.
 */
public enum ConnectionType {
	/**
	 * Each description equals its constant's name.
	 */
	NONE("NONE"),
	MQTT("MQTT"),
	MQTTS("MQTTS"),
	WS("WS"),
	WSS("WSS");

	private final String description;

	ConnectionType(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
