/*
 * Callbacks that an application implements to learn of arriving messages, connect success or
 * failure, subscribe results and loss of the connection.
 */
package com.valsaria.chariot.server.client;

import com.valsaria.chariot.mqtt.control.SubscribeReturnCode;
import com.valsaria.chariot.mqtt.control.SubscribeTopicFilter;

import java.util.List;

public interface MqttClientCallback {

	public void messageArrived(MqttMessage message) throws Exception;

	/**
	 * The server address arrives as two strings, and reconnect separates a repeat connect from the
	 * first one.
	 */
	public void connectComplete(String serverIp, String serverPort, boolean reconnect);
	
	public void connectFailed(String serverIp, String serverPort,String message);

	public void subscribeComplete(List<SubscribeTopicFilter> requests, List<SubscribeReturnCode> returnCodes);

	/**
	 * This method is called when the connection to the server is lost.
	 *
	 */
	public void connectionLost(Throwable cause);

}
