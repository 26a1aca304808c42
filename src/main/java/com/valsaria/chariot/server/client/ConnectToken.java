/*
 * A token whose connect return code stays null until setConnectReturnCode is called.
 */
package com.valsaria.chariot.server.client;

import com.valsaria.chariot.mqtt.control.ConnectReturnCode;

public class ConnectToken extends MqttToken {

	private ConnectReturnCode connectReturnCode;

	public ConnectToken() {
		super();
	}

	public ConnectToken(MqttTokenCallback callback) {
		super(callback);
	}

	public ConnectReturnCode getConnectReturnCode() {
		return connectReturnCode;
	}

	public void setConnectReturnCode(ConnectReturnCode connectReturnCode) {
		this.connectReturnCode = connectReturnCode;
	}

}
