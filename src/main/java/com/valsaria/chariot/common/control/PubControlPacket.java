/*
 * Base class for packets whose whole body is a two-byte packet identifier. It is also the parent
 * of Publish, which overrides both body methods. One constructor takes an identifier and encodes
 * it lazily in getRemainingBytes. The other takes received bytes, and parseRemainingBytes reads
 * the identifier back out of them.
 */
package com.valsaria.chariot.common.control;

import java.nio.ByteBuffer;

public class PubControlPacket extends ControlPacket {

    private int packetIdentifier;

    public PubControlPacket(ControlPacketType type, ControlPacketTypeFlags flags, int packetIdentifier) {
        super(type, flags);
        this.packetIdentifier = packetIdentifier;
    }

    protected PubControlPacket(ControlPacketType type, ControlPacketTypeFlags flags, byte[] remainingBytes) throws ControlPacketParsingException {
        super(type, flags, remainingBytes);
    }
    
    @Override
    public byte[] getRemainingBytes() {
        if (this.remainingBytes == null) {
            // Keeps only the low 16 bits in big-endian order, so 300 becomes 0x01 0x2C and 65536
            // becomes 0x00 0x00.
            byte[] bytes = ByteBuffer.allocate(4).putInt(this.getPacketIdentifier()).array();
            this.remainingBytes = new byte[] {bytes[2], bytes[3]};
        }
        return this.remainingBytes;
    }
    
    @Override
    public void parseRemainingBytes() throws ControlPacketParsingException {
        // If no bytes were supplied, getRemainingBytes encodes the current identifier first, so
        // parsing then just reads that same identifier back.
        byte[] remainingBytes = getRemainingBytes();
        if (remainingBytes == null || remainingBytes.length < 2) {
            throw new ControlPacketParsingException(getType(), "Field length exceeds the remaining length of the packet");
        }
        // Big-endian: 0x01 0x2C gives 300.
        int packetId = Byte.toUnsignedInt(remainingBytes[1]) + Byte.toUnsignedInt(remainingBytes[0]) * 256;
        setPacketIdentifier(packetId);
    }

    public int getPacketIdentifier() {
        return packetIdentifier;
    }

    protected void setPacketIdentifier(int packetIdentifier) {
        this.packetIdentifier = packetIdentifier;
    }

}
