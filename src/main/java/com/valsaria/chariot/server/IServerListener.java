package com.valsaria.chariot.server;

import com.valsaria.chariot.mqtt.control.Connect;
import com.valsaria.chariot.mqtt.control.Publish;
import com.valsaria.chariot.mqtt.control.Subscribe;
import com.valsaria.chariot.mqtt.control.Unsubscribe;

/**
 * Instances of this interface can register with an MQTT server implementation in order to 
 * be notified of various events.
 */
public interface IServerListener {
	
	/**
	 * Gets this listener's id.
	 * 
	 * @return The listener id.
	 */
	String getId();
	
	/**
	 * Notifies listener of an inbound PUBLISH message.
	 * 
	 * @param sender Information about the client publishing the message.
	 * @param topic The Topic string.
	 * @param qos The quality of service.
	 * @param payload The payload.	
	 * @param retained Indicates whether this message is retained 
	 * (true) or not (false).
	 */
	void notifyInboundPublish(ClientInfo sender, String topic, int qos, byte[] payload, boolean retained);
	
	/**
	 * Notifies listener of an inbound PUBLISH message.
	 * 
	 * @param sender Information about the client publishing the message.
	 * @param message The PUBLISH message.
	 */
	void notifyInboundPublish(ClientInfo sender, Publish message);
	
	/**
	 * Notifies listener of an outbound PUBLISH message.
	 * 
	 * @param sender Information about the client receiving the message.
	 * @param topic The Topic string.
	 * @param qos The quality of service.
	 * @param payload The payload.	
	 * @param retained Indicates whether this message is retained 
	 * (true) or not (false).
	 */
	void notifyOutboundPublish(ClientInfo sender, String topic, int qos, byte[] payload, boolean retained);
	
	/**
	 * Notifies listener of an outbound PUBLISH message.
	 * 
	 * @param sender Information about the client receiving the message.
	 * @param message The PUBLISH message.
	 */
	void notifyOutboundPublish(ClientInfo sender, Publish message);
	
	/**
	 * Notifies this listener of a CONNECT.
	 * 
	 * @param sender Information about the client that originated the message.
	 * @param message The CONNECT message.
	 */
	void notifyConnect(ClientInfo sender, Connect message);
	
	/**
	 * Notifies this listener of a client disconnection.
	 * 
	 * @param sender Information about the client that disconnected.
	 * @param reason A description of the reason why the client disconnected.
	 */
	void notifyDisconnect(ClientInfo sender, String reason);
	
	/**
	 * Notifies this listener of a SUBSCRIBE.
	 * 
	 * @param sender Information about the client that originated the message.
	 * @param message The SUBSCRIBE message.
	 */
	void notifySubscribe(ClientInfo sender, Subscribe message);
	
	/**
	 * Notifies this listener of an UNSUBSCRIBE.
	 * 
	 * @param sender Information about the client that originated the message.
	 * @param message The UNSUBSCRIBE message.
	 */
	void notifyUnsubscribe(ClientInfo sender, Unsubscribe message);
	
}
