/*
 * Represents PUBCOMP, an identifier-only packet with all flags clear; every behaviour comes from
 * PubControlPacket.
 */
package com.valsaria.chariot.common.control;

public class Pubcomp extends PubControlPacket {

    private static final ControlPacketTypeFlags flags = new ControlPacketTypeFlags(false, false, 0);

    public Pubcomp(int packetIdentifier) {
        super(ControlPacketType.PUBCOMP, flags, packetIdentifier);
    }

    public Pubcomp(byte[] remainingBytes) throws ControlPacketParsingException {
        super(ControlPacketType.PUBCOMP, flags, remainingBytes);
    }
    
}
