/*
 * Holds one message sent to or from a client, tagged with a server id and a message type. A
 * no-argument constructor and a setter for each field let Jackson build it from JSON; the other
 * constructor fills all three fields at once.
 */
package com.valsaria.chariot.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ClientMessage {
	private String serverId;
	private Object message;
	@JsonProperty(required = true)
	private MessageType messageType;
	
	public ClientMessage() { }
	
	public ClientMessage(String serverId, Object message, MessageType messageType) {
		this.serverId = serverId;
		this.message = message;
		this.messageType = messageType;
   }
	
	public String getServerId() {
		return serverId;
	}

	public MessageType getMessageType() {
		return messageType;
	}
	
	public Object getMessage() {
		return message;
	}
	
	public void setMessageType(MessageType messageType) {
		this.messageType = messageType;
	}
	
	public void setMessage(Object message) {
		this.message = message;
	}
	
	public void setServerId(String serverId) {
		this.serverId = serverId;
	}
}
