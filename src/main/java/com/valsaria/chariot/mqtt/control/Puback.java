/*
 * PUBACK packet whose only content is a packet identifier, with all flags zero. Encoding and
 * parsing of the two identifier bytes come from PubControlPacket.
 */
package com.valsaria.chariot.mqtt.control;

public class Puback extends PubControlPacket {

	/**
	 * Constructor
	 * @param packetId
	 */
	public Puback(int packetId) {
		super(ControlPacketType.PUBACK, new ControlPacketTypeFlags(false, false, 0), packetId);
	}
	
	/**
	 * Constructor
	 * @param remainingBytes
	 * @throws ControlPacketException
	 */
	public Puback(byte[] remainingBytes) throws ControlPacketException {
		super(ControlPacketType.PUBACK, new ControlPacketTypeFlags(false, false, 0), remainingBytes);
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Puback [packetIdentifier=");
		builder.append(this.getPacketIdentifier());
		builder.append(", flags=");
		builder.append(this.getFlags());
		builder.append("]");
		return builder.toString();
	}
}
