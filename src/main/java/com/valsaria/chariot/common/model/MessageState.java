package com.valsaria.chariot.common.model;

/**
 * The Enum MessageState.
 */
public enum MessageState {
	
	/** The unsent. */
	UNSENT,
 /** The sent. */
 SENT,
 /** The complete. */
 COMPLETE;
}
