/*
 * Holds the low-nibble fixed-header flags of a control packet: DUP, QoS and retain. When built
 * from values it computes the matching flag byte. When built from a received type byte it extracts
 * the three flags and enforces the fixed flag values that each non-PUBLISH packet type must carry.
 * setDup recomputes the stored byte so that getByte always matches the current flags on the
 * value-built path.
 */
package com.valsaria.chariot.common.control;

public class ControlPacketTypeFlags {
    
    /** The Duplicate Delivery (DUP) flag. */
    private boolean dup = false;
    
    /** The Retain flag. */
    private boolean retain = false;
    
    /** The Quality of Service level. Defaults to QOS 0 (At Most Once Delivery). */
    private int qos = 0;
    
    /**
     * Encoded flag bits that ControlPacket ORs into the first header byte.
     */
    private byte typeByte;
    
    public ControlPacketTypeFlags(boolean isDup, boolean isRetain, int qos) {
        this.dup    = isDup;
        this.retain = isRetain;
        this.qos    = qos;
        setTypeByte();
    }
    
    /**
     * Decoding constructor: it keeps the given byte unchanged and splits out bits 3, 2-1 and 0.
     * For example, 0x0B gives DUP set, QoS 1 and retain set.
     */
    public ControlPacketTypeFlags(ControlPacketType packetType, byte typeByte) throws ControlPacketParsingException {
        this.typeByte = typeByte;
        this.qos      = Byte.toUnsignedInt ((byte) ((typeByte & 0x06) >> 1));
        this.dup      = Byte.toUnsignedInt ((byte) ((typeByte & 0x08) >> 3)) == 0x01;
        this.retain   = Byte.toUnsignedInt ((byte)  (typeByte & 0x01)) == 0x01;
        
        // PUBLISH, and any type not listed, accepts every flag combination, including a QoS of 3.
        switch (packetType) {
        case SUBSCRIBE:
        case UNSUBSCRIBE:
        // Exactly 0010 means no DUP, no retain, and a QoS field of 1.
        case PUBREL:
            // The flag bits of these packets must be exactly 0010
            if (!this.dup && !this.retain && qos == 1) {
                break;
            }
            else {
                throw new ControlPacketParsingException(packetType, "Error parsing message of type " + packetType + ", expected fixed header flags value (2) instead of (" + (typeByte & 0x0F) + ")");
            }
        case CONNECT: 
        case CONNACK: 
        case PINGREQ:
        case PINGRESP:
        case DISCONNECT:
        case PUBACK:
        case PUBREC:
        case PUBCOMP:
        case SUBACK: 
        case UNSUBACK:
        case UNKNOWN:
            // The flag bits of these packets must all be 0
            if (!this.dup && !this.retain && qos == 0) {
                break;
            }
            else {
                throw new ControlPacketParsingException(packetType, "Error parsing message of type " + packetType + ", expected fixed header flags value (0) instead of (" + (typeByte & 0x0F) + ")");
            }
        case PUBLISH:
        default:
            break;
        }
    }
    
    public boolean isDup() {
        return dup;
    }
    
    /**
     * Sets the DUP flag and recomputes the flags byte.
     */
    public void setDup(boolean isDup) {
        this.dup = isDup;
        setTypeByte();
    }
    
    public boolean isRetain() {
        return retain;
    }
    
    public int getQos() {
        return qos;
    }
    
    public byte getByte() {
        return this.typeByte;
    }
    
    /**
     * Rebuilds the byte from scratch: DUP is 0x08, retain is 0x01, QoS 1 is 0x02 and QoS 2 is
     * 0x04. Any other QoS value adds no bit, so DUP with QoS 1 gives 0x0A.
     */
    private void setTypeByte() {
        
        this.typeByte = 0x00;
        
        if (dup) {
            this.typeByte |= 0x08;
        }
        if (retain) {
            this.typeByte |= 0x01;
        }
        if (qos == 1) {
            this.typeByte |= 0x02;
        }
        else if (qos == 2) {
            this.typeByte |= 0x04;
        }
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("qos:");
        sb.append(this.getQos());
        sb.append(",");
        sb.append("dup:");
        sb.append(this.isDup());
        sb.append(",");
        sb.append("retain:");
        sb.append(this.isRetain());
        sb.append("]");
        return sb.toString();
    }

}
