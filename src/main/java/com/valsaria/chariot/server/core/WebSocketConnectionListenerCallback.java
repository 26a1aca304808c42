/*
 * Receives the errors and startup notice that the WebSocket connection listener forwards.
 */
package com.valsaria.chariot.server.core;

import org.java_websocket.WebSocket;

public interface WebSocketConnectionListenerCallback {

	public void onError(WebSocket conn, Exception ex);

	public void onStart();
}
