package com.valsaria.chariot.mqtt.control;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of all packets: subclasses supply the variable header and payload; this class adds the
 * fixed header.
 */
public abstract class ControlPacket {

	final static Logger logger = LoggerFactory.getLogger(ControlPacket.class);
	
	protected static final byte[] EMPTY = new byte[0];
	
	private ControlPacketType type;
	private ControlPacketTypeFlags flags;
	private int remainingLength;
	
	protected byte[] remainingBytes;
	
	private byte[] bytes = null;
	
	public ControlPacket(ControlPacketType type, ControlPacketTypeFlags flags, byte[] remainingBytes) {
		this.type = type;
		this.flags = flags;
		this.remainingBytes = remainingBytes;
	}
	
	protected ControlPacket(ControlPacketType type, ControlPacketTypeFlags flags) {
		this.type = type;
		this.flags = flags;
	}
	
	public ControlPacket(ControlPacketType type, ControlPacketTypeFlags flags, int remainingLength) {
		this.type = type;
		this.flags = flags;
		this.remainingLength = remainingLength;
	}

	public ControlPacketTypeFlags getFlags() {
		return flags;
	}

	public abstract byte[] getRemainingBytes() throws ControlPacketException;
	
	public abstract void parseRemainingBytes() throws ControlPacketException;
	
	public ControlPacketType getType() {
		return type;
	}

	public void setType(ControlPacketType type) {
		this.type = type;
	}

	/**
	 * Clears the cached bytes so the next getBytes call picks up the new DUP bit.
	 */
	public void setDup(boolean isDup) {
		this.flags.setDup(isDup);
		// reset bytes if we are changing the flags
		this.bytes = null;
	}

	public byte[] getBytes() {
		// check cached variable first
		if (this.bytes == null) {
			// Get the Control Packet bytes first because we need byte array length
			byte[] remaining;
			try {
				remaining = this.getRemainingBytes();
			} catch (ControlPacketException e) {
				logger.error("Error getting bytes from ControlPacket", e);
				return null;
			}
			// Create byte array to hold length bytes
			byte[] lengthBytes = new byte[4];
			// A null remaining array counts as length 0 here, but the copy below would still fail
			// on it.
			int length = remaining == null ? 0 : remaining.length;
			// The tricky part: basically chop off the length count by 7 bits at a time
			// At any point along the way if we've got extra bits left, turn on the MSB
			// and continue
			int index = 0;
			// Variable-length encoding, 7 bits per byte with the high bit marking continuation;
			// for example 321 encodes as 0xC1 0x02. The four-byte buffer limits this to lengths
			// below 268435456.
			do {
				int encodedByte = length % 128;
				length = length / 128;
				if (length > 0) {
					encodedByte = encodedByte | 0x80;
				}
				lengthBytes[index++] = (byte)encodedByte;
			}
			while (length > 0);
			
			// Now that we've got the bytes in lengthBytes, we need to put the first 
			// byte (with type and flags) so we create
			byte[] fixed = new byte[index + 1];
			fixed[0] = (byte)(this.type.toByte() | this.getFlags().getByte());
			// transfer length bytes to full fixed header
			for (int i = 0; i < index; i++) {
				fixed[i+1] = lengthBytes[i];
			}
			
			// create full byte array with fixed and variable headers
			this.bytes = new byte[fixed.length + remaining.length];
			System.arraycopy(fixed, 0, this.bytes, 0, fixed.length);
			System.arraycopy(remaining, 0,  this.bytes, fixed.length, remaining.length);
		}
		return this.bytes;
	}

	protected int getRemainingLength() {
		return remainingLength;
	}

}
