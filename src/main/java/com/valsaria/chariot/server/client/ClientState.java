/*
 * Holds the connection state of one client, starting at DISCONNECTED when no state is given. The
 * three is-methods each compare against one constant.
 */
package com.valsaria.chariot.server.client;

import com.valsaria.chariot.common.model.ConnectionState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains state for an MQTT client
 */
public class ClientState {
	static final Logger logger = LoggerFactory.getLogger(ClientState.class);

	private ConnectionState connectionState;

	public ClientState() {
		connectionState = ConnectionState.DISCONNECTED;
	}

	public ClientState(ConnectionState connectionState) {
		super();
		this.connectionState = connectionState;
	}

	public ConnectionState getConnectionState() {
		return connectionState;
	}

	public void setConnectionState(ConnectionState connectionState) {
		this.connectionState = connectionState;
	}

	public boolean isConnected() {
		// Comparing from the constant side means a null state, set through the setter or
		// constructor, gives false instead of throwing.
		return ConnectionState.CONNECTED.equals(connectionState);
	}
	public boolean isDisconnected() {
		return ConnectionState.DISCONNECTED.equals(connectionState);
	}
	public boolean isConnecting() {
		return ConnectionState.CONNECTING.equals(connectionState);
	}

}
