/*
 * Lists the server alert kinds, each pairing a slash-separated path with a default level, read
 * back through getPath and getDefaultLevel.
 */
package com.valsaria.chariot.server;

public enum ServerAlertType {
	MQTT_DISCONNECT("MQTT/DISCONNECT", 3),
	MQTT_CONNECTION_LOST("MQTT/CONNECTION_LOST", 2),
	MQTT_LWT_NOT_REGISTERED("MQTT/LWT_NOT_REGISTERED", 3),
	MQTT_CLIENT_ID_COLLISION("MQTT/CLIENT_ID_COLLISION", 2),
	MQTT_SUBSCRIBE_FAILED("MQTT/SUBSCRIBE_FAILED", 2);
	
	private String path;
	private int defaultLevel;
	
	/**
	 * Each constant's path and level are fixed when the enum loads, and no method changes them
	 * afterwards.
	 */
	private ServerAlertType(String path, int level) {
		this.path = path;
		this.defaultLevel = level;
	}
	
	public String getPath() {
		return path;
	}
	
	public int getDefaultLevel() {
		return defaultLevel;
	}
	
}
