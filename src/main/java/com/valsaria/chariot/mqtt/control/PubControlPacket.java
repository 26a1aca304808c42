package com.valsaria.chariot.mqtt.control;

import java.nio.ByteBuffer;

/**
 * A extended ControlPacket that also includes a Packet Identifier in the 
 * Variable Header
 */
public class PubControlPacket extends ControlPacket {

	private int packetIdentifier;

	/**
	 * Constructor
	 * @param type
	 * @param flags
	 * @param packetId
	 */
	public PubControlPacket(ControlPacketType type, ControlPacketTypeFlags flags, int packetId) {
		super(type, flags);
		this.packetIdentifier = packetId;
	}

	/**
	 * Constructor
	 * @param type
	 * @param flags
	 * @param remainingBytes
	 * @throws ControlPacketException
	 */
	protected PubControlPacket(ControlPacketType type, ControlPacketTypeFlags flags, byte[] remainingBytes) throws ControlPacketException {
		super(type, flags, remainingBytes);
	}

	/**
	 * @throws ControlPacketException
	 * @see com.valsaria.chariot.mqtt.control.ControlPacket#getRemainingBytes()
	 */
	@Override
	public byte[] getRemainingBytes() throws ControlPacketException {
		if (this.remainingBytes == null) {
			// parse out packet identifier as 2 bytes
			byte[] bytes = ByteBuffer.allocate(4).putInt(this.getPacketIdentifier()).array();
			// only take the 2 least significant bytes
			this.remainingBytes = new byte[] { bytes[2], bytes[3] };
		}
		return this.remainingBytes;
	}

	/**
	 * @throws ControlPacketException
	 * @see com.valsaria.chariot.mqtt.control.ControlPacket#parseRemainingBytes()
	 */
	@Override
	public void parseRemainingBytes() throws ControlPacketException {
		byte[] bytes = this.getRemainingBytes();
		// Needs at least two bytes or it throws ArrayIndexOutOfBoundsException; extra bytes are
		// ignored.
		this.setPacketIdentifier(Byte.toUnsignedInt(bytes[1]) + Byte.toUnsignedInt(bytes[0]) * 256);
	}
	
	/**
	 * @return the packetIdentifier
	 */
	public int getPacketIdentifier() {
		return packetIdentifier;
	}

	/**
	 * @param packetIdentifier the packetIdentifier to set
	 */
	protected void setPacketIdentifier(int packetIdentifier) {
		this.packetIdentifier = packetIdentifier;
	}
}
