/*
 * Holds a decoded fixed header's type, flags and remaining length, and computes the length of the
 * header and of the whole packet on the wire.
 */
package com.valsaria.chariot.mqtt.control;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a ControlPacket's fixed header including the type+flags and
 * remaining length.
 */
public class FixedHeader {

	final static Logger logger = LoggerFactory.getLogger(ControlPacket.class);

	/**
	 * Five bytes: one type-and-flags byte plus up to four remaining-length bytes.
	 */
	public static final int MAX_FIXED_LENGTH = 5;
	
	protected static final byte[] EMPTY = new byte[0];

	private ControlPacketType type;
	private ControlPacketTypeFlags flags;
	private int remainingLength;

	public FixedHeader(ControlPacketType type, ControlPacketTypeFlags flags,
			int remainingLength) {
		this.type = type;
		this.flags = flags;
		this.remainingLength = remainingLength;
	}
	
	/**
	 * @return the type
	 */
	public ControlPacketType getType() {
		return type;
	}

	/**
	 * @return the flags
	 */
	public ControlPacketTypeFlags getFlags() {
		return flags;
	}

	/**
	 * @return the remainingLength
	 */
	public int getRemainingLength() {
		return remainingLength;
	}

	/**
	 * @return the length of the FixedHeader
	 */
	public int getHeaderLength() {
		// The remaining length uses seven bits per byte, so each threshold is a power of 128; e.g.
		// 200 needs two length bytes, giving 3.
		return remainingLength < 128 ? 2
				: remainingLength < 16384 ? 3
						: remainingLength < 2097152 ? 4 : 5;
	}

	@Override
	public String toString() {
		return new StringBuffer()
				.append("[type:").append(type.toString())
				.append(",flags:").append(flags)
				.append(",remainingLength:").append(remainingLength)
				.append("]")
				.toString();
	}
	
	public int getControlPacketLength() {
		// E.g. a remaining length of 200 gives 3 + 200 = 203 bytes.
		return this.getHeaderLength() + this.remainingLength;
	}
}
