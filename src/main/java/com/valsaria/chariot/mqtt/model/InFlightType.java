package com.valsaria.chariot.mqtt.model;

/**
 * Inflight types for tracking purposes<br>
 * INBOUND indicates an incoming QoS 1/2 message from an external client<br>
 * OUTBOUND indicates an outgoing QoS 1/2 message to an internal or external client<br>
 * NONE indicates a non-inflight QoS 1/2 message (most likely QoS 0)
 * 
 *
 */
public enum InFlightType {
	/**
	 * The order of constants is part of the serialized form of any InternalMessage holding one, so
	 * reordering changes nothing at runtime but renaming breaks stored messages.
	 */
	INBOUND,
	OUTBOUND,
	NONE;
}
