/*
 * Carries the outcome of one connect attempt: a success flag, a readable message and the managed
 * client. fromConnectToken derives the first two from the token's connect return code.
 */
package com.valsaria.chariot.client;

import com.valsaria.chariot.mqtt.control.ConnectReturnCode;
import com.valsaria.chariot.server.client.ConnectToken;

public class ConnectResponse {
	private boolean success;
	private String message;
	private IManagedClient client;
	
	public ConnectResponse(boolean success, String message, IManagedClient client) {
		this.success = success;
		this.message = message;
		this.client = client;
	}
	
	public static ConnectResponse fromConnectToken(ConnectToken token, IManagedClient client) {
		ConnectReturnCode returnCode = token.getConnectReturnCode();
		// Only ACCEPTED counts as success; for example REFUSED_NOT_AUTHORIZED gives false with the
		// message "Not authorized to connect".
		boolean success = returnCode == ConnectReturnCode.ACCEPTED ? true : false;
		String message = ConnectMessage.getMessage(returnCode);
		return new ConnectResponse(success, message, client);
	}
	
	public boolean isSuccess() {
		return success;
	}
	
	public String getMessage() {
		return message;
	}
	
	public IManagedClient getClient() {
		return client;
	}
}
