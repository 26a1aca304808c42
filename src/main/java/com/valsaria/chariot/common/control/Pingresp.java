/*
 * Represents a PINGRESP packet, which has an empty body and all flags clear; decoding has nothing
 * to read.
 */
package com.valsaria.chariot.common.control;

public class Pingresp extends ControlPacket {
	
    private static ControlPacketTypeFlags flags = new ControlPacketTypeFlags(false, false, 0);

    public Pingresp() {
        super(ControlPacketType.PINGRESP, flags);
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
