package com.valsaria.chariot.mqtt.model;

/**
 * Internal message states for managing queued messages<br>
 * UNSENT indicates a message that has not yet been sent on the wire<br>
 * SENT indicates a message that has been previously sent<br>
 * COMPLETE indicates a message that has completed it's send process (ie. has last QoS ack)
 * 
 *
 */
public enum MessageState {
	/**
	 * Order matches the send lifecycle: UNSENT, then SENT, then COMPLETE once the final QoS
	 * acknowledgement arrives.
	 */
	UNSENT,
	SENT,
	COMPLETE;
}
