package com.valsaria.chariot.mqtt.model;

/**
 * Base object class for various message context identifiers
 * Stores a description and the source client id
 * 
 *
 */
public class MessageContext {
	
	/**
	 * Null for a context that has no originating client, as with the one-argument PublishContext
	 * constructor.
	 */
	private String sourceClientId;
	private String description;
	
	public MessageContext(String description, String sourceClientId) {
		this.description = description;
		this.sourceClientId = sourceClientId;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * @return the sourceClientId - if applicable
	 */
	public String getSourceClientId() {
		return sourceClientId;
	}	
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("MessageContext [sourceClientId=");
		sb.append(sourceClientId);
		sb.append(", description=");
		sb.append(description);
		sb.append("]");
		return sb.toString();
	}

}
