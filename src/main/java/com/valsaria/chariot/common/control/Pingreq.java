/*
 * Represents a PINGREQ packet, which has an empty body and all flags clear, so encoding yields
 * only the two-byte fixed header.
 */
package com.valsaria.chariot.common.control;

public class Pingreq extends ControlPacket {
    
    private static ControlPacketTypeFlags flags = new ControlPacketTypeFlags(false, false, 0);

    public Pingreq() {
        super(ControlPacketType.PINGREQ, flags);
    }

    @Override
    public byte[] getRemainingBytes() {
        return EMPTY;
    }

    @Override
    public void parseRemainingBytes() throws ControlPacketParsingException {
        this.remainingBytes = EMPTY;
    }

}
