package com.valsaria.chariot.common.control;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The Class Suback.
 */
public class Suback extends ControlPacket {

	/** The flags. */
	private static final ControlPacketTypeFlags flags = new ControlPacketTypeFlags(false, false, 0);

	/** The return codes. */
	private List<SubscribeReturnCode> returnCodes;

	/** The packet identifier. */
	private int packetIdentifier;

	/**
	 * Instantiates a new suback.
	 *
	 * @param packetId the packet id
	 * @param returnCodes the return codes
	 */
	public Suback(int packetId, List<SubscribeReturnCode> returnCodes) {
		super(ControlPacketType.SUBACK, flags);
		this.packetIdentifier = packetId;
		this.returnCodes = returnCodes;
	}

	/**
	 * Instantiates a new suback.
	 *
	 * @param remainingBytes the remaining bytes
	 * @throws ControlPacketParsingException the control packet parsing exception
	 */
	protected Suback(byte[] remainingBytes) throws ControlPacketParsingException {
		super(ControlPacketType.SUBACK, flags, remainingBytes);
	}

	/* (non-Javadoc)
	 * @see com.valsaria.chariot.common.control.ControlPacket#getFlags()
	 */
	@Override
	public ControlPacketTypeFlags getFlags() {
		return flags;
	}

	/* (non-Javadoc)
	 * @see com.valsaria.chariot.common.control.ControlPacket#getRemainingBytes()
	 */
	@Override
	public byte[] getRemainingBytes() {
		if (remainingBytes == null) {
			// The body is two bytes of packet identifier plus one byte per return code. Three
			// codes give 5 bytes. It is built once and then cached in remainingBytes.
			remainingBytes = new byte[2 + returnCodes.size()];

			// putInt writes big-endian, so bytes[2] and bytes[3] are the low 16 bits, high byte
			// first. An identifier of 300 gives 0x01, 0x2C, and bits above 16 are dropped.
			byte[] bytes = ByteBuffer.allocate(4).putInt(packetIdentifier).array();
			remainingBytes[0] = bytes[2];
			remainingBytes[1] = bytes[3];

			for (int i = 0; i < returnCodes.size(); i++) {
				// Only the lowest byte of each code's value is kept. Failure (0x80) becomes the
				// single byte 0x80.
				remainingBytes[i + 2] = ByteBuffer.allocate(4).putInt(returnCodes.get(i).toInt()).array()[3];
			}
		}

		return remainingBytes;
	}

	/* (non-Javadoc)
	 * @see com.valsaria.chariot.common.control.ControlPacket#parseRemainingBytes()
	 */
	@Override
	public void parseRemainingBytes() throws ControlPacketParsingException {
		byte[] remainingBytes = getRemainingBytes();

		// The identifier is big-endian: high byte times 256 plus low byte, both read unsigned,
		// giving 0 to 65535.
		packetIdentifier = Byte.toUnsignedInt(remainingBytes[1]) + (Byte.toUnsignedInt(remainingBytes[0]) * 256);

		// Each return code takes a single byte
		int index = 2;
		returnCodes = new ArrayList<>();
		for (; index < remainingBytes.length; index++) {
			int returnCode = Byte.toUnsignedInt(remainingBytes[index]);
			// fromInt gives null for any byte other than 0, 1, 2 or 0x80, so the list can hold
			// null entries.
			returnCodes.add(SubscribeReturnCode.fromInt(returnCode));
		}
	}

}
