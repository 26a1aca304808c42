/*
 * Base class for every control packet: it holds the packet type, the fixed-header flags and the
 * body bytes, and it assembles the complete wire form. Subclasses supply the body through
 * getRemainingBytes and decode it in parseRemainingBytes. getBytes prefixes that body with a fixed
 * header made of the type and flags byte and a variable-length remaining length. The result is
 * cached, and setDup clears the cache so the changed flag gets re-encoded.
 */
package com.valsaria.chariot.common.control;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ControlPacket {

    static final Logger logger = LoggerFactory.getLogger(ControlPacket.class);
        
    /**
     * Shared zero-length body used by packets that have no variable header or payload.
     */
    protected static final byte[] EMPTY = new byte[0];

    private ControlPacketType type;
    
    private ControlPacketTypeFlags flags;
   
    private int remainingLength;
    
    protected byte[] remainingBytes;
    
    /**
     * Cached full encoding; it is null until the first getBytes call and is reset by setDup.
     */
    private byte[] bytes = null;
    
    /**
     * Used when decoding: the body arrives already split from the fixed header.
     */
    public ControlPacket(ControlPacketType type, ControlPacketTypeFlags flags, byte[] remainingBytes) {
        this.type = type;
        this.flags = flags;
        this.remainingBytes = remainingBytes;
    }
    
    /**
     * Used when building a packet to send; the subclass then produces remainingBytes itself.
     */
    protected ControlPacket(ControlPacketType type, ControlPacketTypeFlags flags) {
        this.type = type;
        this.flags = flags;
    }
    
    public ControlPacket(ControlPacketType type, ControlPacketTypeFlags flags, int remainingLength) {
        this.type = type;
        this.flags = flags;
        this.remainingLength = remainingLength;
    }
    
    public ControlPacketTypeFlags getFlags() {
        return this.flags;
    }
    
    public abstract byte[] getRemainingBytes();
    
    public abstract void parseRemainingBytes() throws ControlPacketParsingException;

    public ControlPacketType getType() {
        return type;
    }

    public void setType(ControlPacketType type) {
        this.type = type;
    }

    /**
     * Changes the flags object in place, so any packet holding the same flags instance sees the
     * change too; only this packet's cached encoding is dropped.
     */
    public void setDup(boolean isDup) {
        this.flags.setDup(isDup);
        bytes = null;
    }
    
    public byte[] getBytes() {
        if (bytes == null) {
            byte[] remainingBytes = getRemainingBytes();
            byte[] lengthBytes = new byte[4];
            
            // A null body is encoded as length 0, so the header alone is produced.
            int remainingBytesLength = (remainingBytes == null) ? 0 : remainingBytes.length;
            int len = remainingBytesLength;
            
            // Variable-length encoding of the remaining length, 7 bits per byte
            int i = 0;
            // Emits 7 bits per byte, least significant group first, with the high bit marking that
            // more bytes follow. For 321: 321 % 128 = 65 and 321 / 128 = 2, giving bytes 0xC1 and
            // 0x02. The four-slot buffer covers lengths up to 268435455.
            do {
                int digit = len % 0x80;
                len /= 0x80;
                if (len > 0) {
                    digit |= 0x80;
                }
                lengthBytes[i++] = (byte) digit;
            } while (len > 0);
            
            byte[] fixedHeader = new byte[i + 1];
            // ORs the type's byte with the flags nibble from ControlPacketTypeFlags.
            fixedHeader[0] = (byte) (getType().toByte() | getFlags().getByte());
            for (int j = 0; j < i; j++) {
                fixedHeader[j + 1] = lengthBytes[j];
            }
            
            bytes = new byte[fixedHeader.length + remainingBytesLength];
            
            System.arraycopy(fixedHeader, 0, bytes, 0, fixedHeader.length);
            if (remainingBytes != null) {
                System.arraycopy(remainingBytes, 0, bytes, fixedHeader.length, remainingBytesLength);
            }
        }
        
        return bytes;
    }
    
    protected int getRemainingLength() {
        return this.remainingLength;
    }
}
