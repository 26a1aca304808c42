/*
 * Defines the operations on one managed MQTT client: connect, subscribe or unsubscribe a topic,
 * publish a message, and disconnect. Every operation is declared to throw CirrusException.
 */
package com.valsaria.chariot.client;

import com.valsaria.chariot.mqtt.control.SubscribeTopicFilter;
import com.valsaria.chariot.server.client.MqttMessage;
import com.valsaria.common.util.exception.CirrusException;

public interface IManagedClient {
	public ConnectResponse connect() throws CirrusException;
	
	public SubscribeTopicState subscribe(SubscribeTopicFilter subscribeTopicFilter) throws CirrusException;
	
	/**
	 * removeFromList chooses whether the topic also leaves the stored subscription list, or is
	 * only marked as unsubscribed.
	 */
	public SubscribeTopicState unsubscribe(String topic, boolean removeFromList) throws CirrusException;
	
	public boolean publish(MqttMessage message) throws CirrusException;
	
	public DisconnectResponse disconnect() throws CirrusException;
}
