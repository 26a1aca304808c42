/*
 * Lists the CONNACK return codes together with their wire values, and converts between a constant
 * and its integer in both directions.
 */
package com.valsaria.chariot.common.control;

public enum ConnectReturnCode {
    
    ACCEPTED(0x00),
    
    REFUSED_PROTOCOL_VERSION(0x01),
    
    REFUSED_ID_REJECTED(0x02),
    
    REFUSED_UNAVAILABLE(0x03),
    
    REFUSED_BAD_USERNAME_PASSWORD(0x04),
    
    REFUSED_NOT_AUTHORIZED(0x05);
    
    private int value;

    private ConnectReturnCode(int value) {
        this.value = value;
    }
    
    public int toInt() {
        return this.value;
    }
    
    /**
     * Returns null rather than throwing for any value outside 0 to 5, so callers must handle a
     * null code.
     */
    public static ConnectReturnCode fromInt(int value) {
        switch(value) {
            case(0x00):
                return ACCEPTED;
            case(0x01):
                return REFUSED_PROTOCOL_VERSION;
            case(0x02):
                return REFUSED_ID_REJECTED;
            case(0x03):
                return REFUSED_UNAVAILABLE;
            case(0x04):
                return REFUSED_BAD_USERNAME_PASSWORD;
            case(0x05):
                return REFUSED_NOT_AUTHORIZED;
            default:
                return null;
        }
    }

}
