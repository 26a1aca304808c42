/*
 * Represents PUBREC, an identifier-only packet with all flags clear; every behaviour comes from
 * PubControlPacket.
 */
package com.valsaria.chariot.common.control;

public class Pubrec extends PubControlPacket {

    private static final ControlPacketTypeFlags flags = new ControlPacketTypeFlags(false, false, 0);

    public Pubrec(int packetIdentifier) {
        super(ControlPacketType.PUBREC, flags, packetIdentifier);
    }

    public Pubrec(byte[] remainingBytes) throws ControlPacketParsingException {
        super(ControlPacketType.PUBREC, flags, remainingBytes);
    }
    
}
