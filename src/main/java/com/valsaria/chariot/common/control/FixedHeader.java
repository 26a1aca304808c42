/*
 * Carries a decoded fixed header, meaning the packet type, its flags and the announced remaining
 * length, so that a packet's body can be sized and read before the packet object is built. It also
 * gives the number of header bytes that this remaining length takes up on the wire.
 */
package com.valsaria.chariot.common.control;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FixedHeader {

    static final Logger logger = LoggerFactory.getLogger(ControlPacket.class);
    
    /**
     * One type-and-flags byte plus at most four remaining-length bytes.
     */
    public static final int MAX_FIXED_LENGTH = 5;
    
    protected static final byte[] EMPTY = new byte[0];

    private ControlPacketType type;
    
    private ControlPacketTypeFlags flags;
   
    private int remainingLength;
    
    public FixedHeader(ControlPacketType type, ControlPacketTypeFlags flags, int remainingLength) {
        this.type = type;
        this.flags = flags;
        this.remainingLength = remainingLength;
    }
    
    public ControlPacketType getType() {
        return type;
    }

    public ControlPacketTypeFlags getFlags() {
        return flags;
    }
    
    public int getRemainingLength() {
        return remainingLength;
    }

    public int getHeaderLength() {
        // One type byte plus one byte per 7 bits of the length. For example, 127 gives 2, 200
        // gives 3 and 20000 gives 4; anything from 2097152 up gives 5.
        return (remainingLength < 128) ? 2 : (remainingLength < 16384) ? 3 : (remainingLength < 2097152) ? 4 : 5;
    }
    
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        sb.append("type:");
        sb.append(type.toString());
        sb.append(",");
        sb.append("flags:");
        sb.append(flags);
        sb.append(",");
        sb.append("remainingLength:");
        sb.append(remainingLength);
        sb.append("]");
        return sb.toString();
    }

}
