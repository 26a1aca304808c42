package com.valsaria.chariot.common.model;

/**
 * The Enum SessionState.
 */
public enum SessionState {
	
	/** The connecting. */
	CONNECTING,
	/** The connected. */
	CONNECTED,
	/** The disconnected. */
	DISCONNECTED,
	/** The unknown. */
	UNKNOWN;
}
