/*
 * Kinds of client message, each with an integer code from toInt.
 */
package com.valsaria.chariot.client;

public enum MessageType {
	PING(0),
	STATUS(1),
	MESSAGE(2);

	int value;
	
	private MessageType(int value) {
		this.value = value;
	}
	
	public int toInt() {
		return this.value;
	}
}
