/*
 * PUBCOMP packet with zero flags whose only content is the two-byte packet identifier handled by
 * PubControlPacket.
 */
package com.valsaria.chariot.mqtt.control;

public class Pubcomp extends PubControlPacket {

	/**
	 * Constructor
	 * @param packetId
	 */
	public Pubcomp(int packetId) {
		super(ControlPacketType.PUBCOMP, new ControlPacketTypeFlags(false, false, 0), packetId);
	}
	
	/**
	 * Constructor
	 * @param remainingBytes
	 * @throws ControlPacketException
	 */
	public Pubcomp(byte[] remainingBytes) throws ControlPacketException {
		super(ControlPacketType.PUBCOMP, new ControlPacketTypeFlags(false, false, 0), remainingBytes);
	}
}
