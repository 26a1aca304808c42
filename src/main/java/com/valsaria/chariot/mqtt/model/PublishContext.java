/*
 * Describes where an incoming publish came from: a description, an optional source client id, and
 * a flag for messages that arrived from a bridge.
 */
package com.valsaria.chariot.mqtt.model;

/**
 * Context for an Incoming Publish message
 * 
 *
 */
public class PublishContext extends MessageContext {

	private boolean fromBridge = false;
	
	public PublishContext(String description) {
		super(description, null);
	}
	
	public PublishContext(String description, String sourceClientId) {
		super(description, sourceClientId);
	}

	/**
	 * Only this constructor can set fromBridge; the other two leave it false.
	 */
	public PublishContext(String description, String sourceClientId, boolean fromBridge) {
		super(description, sourceClientId);
		this.fromBridge = fromBridge;
	}
	
	public boolean isFromBridge(){
		return this.fromBridge;
	}

}
