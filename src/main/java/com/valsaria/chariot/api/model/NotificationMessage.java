/*
 * Plain mutable holder for a notification's title, description and a serialized form of the
 * message; every field starts null, and the three-argument constructor sets them through the same
 * setters callers use.
 */
package com.valsaria.chariot.api.model;

/**
 * Object holding the content of a notification message
 */
public class NotificationMessage {
	private String messageTitle = null;
	private String messageDescription = null;
	/**
	 * Carries the whole message as one string next to the title and description; nothing here
	 * parses or checks its format.
	 */
	private String messageSerialized = null;
	public NotificationMessage() {
		super();
	}

	public NotificationMessage(String title, String desc, String serializedMessage) {
		super();
		this.setMessageTitle(title);
		this.setMessageDescription(desc);
		this.setMessageSerialized(serializedMessage);
	}

	public String getMessageTitle() {
		return messageTitle;
	}

	public void setMessageTitle(String messageTitle) {
		this.messageTitle = messageTitle;
	}

	public String getMessageDescription() {
		return messageDescription;
	}

	public void setMessageDescription(String messageDescription) {
		this.messageDescription = messageDescription;
	}

	public String getMessageSerialized() {
		return messageSerialized;
	}

	public void setMessageSerialized(String messageSerialized) {
		this.messageSerialized = messageSerialized;
	}
	
	

}
