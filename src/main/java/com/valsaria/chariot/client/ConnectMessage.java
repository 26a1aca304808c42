/*
 * Turns an MQTT connect return code into a readable message for a connect response; any code the
 * switch does not name falls through to "Unknown error".
 */
package com.valsaria.chariot.client;

import com.valsaria.chariot.mqtt.control.ConnectReturnCode;

public class ConnectMessage {
	public static String getMessage(ConnectReturnCode returnCode) {
		// A null return code throws NullPointerException at this switch rather than reaching the
		// fallback message.
		switch(returnCode) {
			case ACCEPTED:
				return "Connection accepted";
			case REFUSED_PROTOCOL_VERSION:
				return "Protocol version not supported";
			case REFUSED_ID_REJECTED:
				return "Client ID rejected";
			case REFUSED_UNAVAILABLE:
				return "Service unavailable";
			case REFUSED_BAD_USERNAME_PASSWORD:
				return "Malformed username or password";
			case REFUSED_NOT_AUTHORIZED:
				return "Not authorized to connect";
		}
		
		return "Unknown error";
	}
}
