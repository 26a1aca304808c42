/*
 * Represents a DISCONNECT packet, which has no body: it encodes to an empty body and treats
 * decoding as a no-op.
 */
package com.valsaria.chariot.common.control;

public class Disconnect extends ControlPacket {
    
    private static ControlPacketTypeFlags flags = new ControlPacketTypeFlags(false, false, 0);

    public Disconnect() {
        super(ControlPacketType.DISCONNECT, flags);
    }

    @Override
    public byte[] getRemainingBytes() {
        return EMPTY;
    }

    @Override
    public void parseRemainingBytes() throws ControlPacketParsingException {
        // Nothing is read, since this packet carries no remaining bytes.
        this.remainingBytes = EMPTY;
    }

}
