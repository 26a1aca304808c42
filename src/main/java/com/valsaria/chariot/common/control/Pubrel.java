/*
 * Represents PUBREL, an identifier-only packet whose QoS is fixed at 1; encoding and decoding come
 * from PubControlPacket.
 */
package com.valsaria.chariot.common.control;

public class Pubrel extends PubControlPacket {

    /**
     * QoS 1 encodes to a flag nibble of 0010, the only value the decoding constructor of
     * ControlPacketTypeFlags accepts for PUBREL.
     */
    private static final ControlPacketTypeFlags flags = new ControlPacketTypeFlags(false, false, 1);

    public Pubrel(int packetIdentifier) {
        super(ControlPacketType.PUBREL, flags, packetIdentifier);
    }

    public Pubrel(byte[] remainingBytes) throws ControlPacketParsingException {
        super(ControlPacketType.PUBREL, flags, remainingBytes);
    }
    
}
