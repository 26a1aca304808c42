/*
 * Represents PUBACK, the acknowledgment that carries only a packet identifier, with all flags
 * clear; it adds a readable toString.
 */
package com.valsaria.chariot.common.control;

public class Puback extends PubControlPacket {

    private static final ControlPacketTypeFlags flags = new ControlPacketTypeFlags(false, false, 0);

    public Puback(int packetIdentifier) {
        super(ControlPacketType.PUBACK, flags, packetIdentifier);
    }

    public Puback(byte[] remainingBytes) throws ControlPacketParsingException {
        super(ControlPacketType.PUBACK, flags, remainingBytes);
    }
    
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
