/*
 * A checked exception for malformed packets that records which packet type was being parsed, so
 * callers can report or act on the type.
 */
package com.valsaria.chariot.common.control;

public class ControlPacketParsingException extends Exception {
    
    private static final long serialVersionUID = 1L;

    private ControlPacketType type;
    
    /**
     * With no type given, the type is set to UNKNOWN.
     */
    public ControlPacketParsingException(String message) {
        super(message);
        type = ControlPacketType.UNKNOWN;
    }
    
    public ControlPacketParsingException(ControlPacketType type, String message) {
        super(message);
        this.type = type;
    }
    
    public ControlPacketType getType() {
        return type;
    }

}
