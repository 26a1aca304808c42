package com.valsaria.chariot.common.model;

/**
 * The Enum InFlightType.
 */
public enum InFlightType {
	
	/** The inbound. */
	INBOUND,
 /** The outbound. */
 OUTBOUND,
 /** The none. */
 NONE
}
