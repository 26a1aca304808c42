/*
 * Lists the protocol level byte values with their expected protocol names; each masked variant is
 * the same level with bit 0x80 set.
 */
package com.valsaria.chariot.mqtt.control;

public enum ProtocolLevel {
	// input is value (masked levels have the 0x80 bit set),
	// then protocol name
	UNKNOWN(0, null),
	MQTT_v3_1(0x03, "MQIsdp"),
	MQTT_v3_1_MASKED(0x80 | 0x03, "MQIsdp"),
	MQTT_v3_1_1(0x04, "MQTT"),
	MQTT_v3_1_1_MASKED(0x80 | 0x04, "MQTT"),
	MQTT_v5_0(0x05, "MQTT");
	
	private int value;
	private String name;
	
	ProtocolLevel(int value, String name) {
		this.value = value;
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}
	
	public int toInt() {
		return value;
	}
	
	public int toMaskedInt(int bitmask) {
		return value | bitmask;
	}
	
	/**
	 * Values not listed, including 0, map to UNKNOWN rather than null.
	 */
	public static ProtocolLevel fromInt(int value) {
		switch(value) {
		case 3:
			return MQTT_v3_1;
		case 4:
			return MQTT_v3_1_1;
		case 5:
			return MQTT_v5_0;
		case 0x80 | 0x03:
			return MQTT_v3_1_MASKED;
		case 0x80 | 0x04:
			return MQTT_v3_1_1_MASKED;
		default:
			return UNKNOWN;
		}
	}
}
