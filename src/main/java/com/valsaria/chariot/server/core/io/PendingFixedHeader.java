/*
 * Saved progress of a fixed header whose remaining-length bytes were split across reads. It keeps
 * the type and flags from the first byte, the length summed so far, how many header bytes have
 * been counted, and the multiplier the next length byte will use.
 */
package com.valsaria.chariot.server.core.io;

import com.valsaria.chariot.mqtt.control.ControlPacketType;
import com.valsaria.chariot.mqtt.control.ControlPacketTypeFlags;

public class PendingFixedHeader {
	private ControlPacketType type;
	private ControlPacketTypeFlags flags;
	private int remainingLength;
	private int byteCount;
	private int multiplier;
	
	public PendingFixedHeader(ControlPacketType type, ControlPacketTypeFlags flags, int remainingLength, int byteCount, int multiplier) {
		this.type = type;
		this.flags = flags;
		this.remainingLength = remainingLength;
		this.byteCount = byteCount;
		this.multiplier = multiplier;
	}
	
	public int getRemainingLength() {
		return remainingLength;
	}
	
	public int getByteCount() {
		return byteCount;
	}
	
	public int getMultiplier() {
		return multiplier;
	}

	public ControlPacketType getType() {
		return type;
	}

	public ControlPacketTypeFlags getFlags() {
		return flags;
	}
}
