package com.valsaria.chariot.common.control;

import java.nio.ByteBuffer;

/**
 * The Class Unsuback.
 */
public class Unsuback extends ControlPacket {

	/** The flags. */
	private static final ControlPacketTypeFlags flags = new ControlPacketTypeFlags(false, false, 0);

	/** The packet identifier. */
	private int packetIdentifier;

	/**
	 * Instantiates a new unsuback.
	 *
	 * @param packetId
	 *            the packet id
	 */
	public Unsuback(int packetId) {
		super(ControlPacketType.UNSUBACK, flags);
		this.packetIdentifier = packetId;
	}

	/* (non-Javadoc)
	 * @see com.valsaria.chariot.common.control.ControlPacket#getRemainingBytes()
	 */
	@Override
	public byte[] getRemainingBytes() {
		// The body is only the two-byte packet identifier. It is built once and then cached.
		if (remainingBytes == null) {
			// putInt is big-endian, so bytes[2] and bytes[3] hold the low 16 bits, high byte
			// first. 65537 encodes as 0x00 0x01.
			byte[] bytes = ByteBuffer.allocate(4).putInt(getPacketIdentifier()).array();
			remainingBytes = new byte[] { bytes[2], bytes[3] };
		}

		return remainingBytes;
	}

	/* (non-Javadoc)
	 * @see com.valsaria.chariot.common.control.ControlPacket#parseRemainingBytes()
	 */
	@Override
	public void parseRemainingBytes() throws ControlPacketParsingException {
		byte[] remainingBytes = getRemainingBytes();
		// This reads back the same two bytes as an unsigned value from 0 to 65535.
		packetIdentifier = Byte.toUnsignedInt(remainingBytes[1]) + (Byte.toUnsignedInt(remainingBytes[0]) * 256);
	}

	/**
	 * Gets the packet identifier.
	 *
	 * @return the packet identifier
	 */
	public int getPacketIdentifier() {
		return packetIdentifier;
	}

}
