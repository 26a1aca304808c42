/*
 * Maps CONNACK return codes 0 to 5 to named constants; toInt gives the wire value and fromInt
 * reverses it.
 */
package com.valsaria.chariot.mqtt.control;

public enum ConnectReturnCode {
	
	ACCEPTED(0),
	REFUSED_PROTOCOL_VERSION(1),
	REFUSED_ID_REJECTED(2),
	REFUSED_UNAVAILABLE(3),
	REFUSED_BAD_USERNAME_PASSWORD(4),
	REFUSED_NOT_AUTHORIZED(5);
	
	private int value;
	
	ConnectReturnCode(int value) {
		this.value = value;
	}
	
	public int toInt() {
		return value;
	}
	
	public static ConnectReturnCode fromInt(int value) {
		switch(value) {
		case 0:
			return ACCEPTED;
		case 1:
			return REFUSED_PROTOCOL_VERSION;
		case 2:
			return REFUSED_ID_REJECTED;
		case 3:
			return REFUSED_UNAVAILABLE;
		case 4:
			return REFUSED_BAD_USERNAME_PASSWORD;
		case 5:
			return REFUSED_NOT_AUTHORIZED;
		// Values outside 0 to 5 yield null, so Connack.getCode can return null after parsing.
		default:
			return null;
		}
	}
	
}
