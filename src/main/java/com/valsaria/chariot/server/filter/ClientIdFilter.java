/*
 * Matches clients whose id contains the given text, case-sensitively; for example "sensor" matches
 * "sensor-42".
 */
package com.valsaria.chariot.server.filter;

import com.valsaria.chariot.server.ClientInfo;

public class ClientIdFilter extends MqttClientFilter {

	public ClientIdFilter(String match) {
		this.match = match;
	}

	@Override
	public boolean apply(ClientInfo status) {
		return status.getClientId().contains(match);
	}

}
