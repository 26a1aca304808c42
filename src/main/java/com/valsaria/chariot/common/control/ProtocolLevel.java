/*
 * Maps the CONNECT protocol level byte to a known version, and pairs each version with the
 * protocol name its packets carry.
 */
package com.valsaria.chariot.common.control;

public enum ProtocolLevel {
    
    UNKNOWN    (0x00, null),
    
    MQTT_v3_1  (0x03, "MQIsdp"),
    
    MQTT_v3_1_1(0x04, "MQTT"),
    
    MQTT_v5_0  (0x05, "MQTT");
    
    
    private int value;
    
    private String name;

    private ProtocolLevel(int value, String name) {
        this.value = value;
        this.name = name;
    }
    
    public String getName() {
        return this.name;
    }
    
    public int toInt() {
        return this.value;
    }
    
    /**
     * Unrecognised values map to UNKNOWN rather than null, which is what lets Connect reject them
     * through its supported-level set.
     */
    public static ProtocolLevel fromInt(int value) {
        switch(value) {
            case(0x03):
                return MQTT_v3_1;
            case(0x04):
                return MQTT_v3_1_1;
            case(0x05):
                return MQTT_v5_0;
            case(0x00):
            default:
                return UNKNOWN;
        }
    }

}
