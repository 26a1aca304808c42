package com.valsaria.chariot.mqtt.control;

/**
 * MQTT SUBACK return code
 *
 */
public enum SubscribeReturnCode {
    /**
     * Failure is 0x80 on the wire; the other codes are the granted QoS levels.
     */
    QoS_0(0), QoS_1(1), QoS_2(2), Failure(0x80);
  
    private int value;
    SubscribeReturnCode(int value) {
        this.value = value;
    }
    
    
    /**
     * To int.
     *
     * @return the int
     */
    public int toInt() { return value; }
    
    /**
     * From int.
     *
     * @param value the value
     * @return the subscribe return code
     */
    public static SubscribeReturnCode fromInt(int value)
    {
        switch(value)
        {
            case 0: return QoS_0;
            case 1: return QoS_1;
            case 2: return QoS_2;
            case 0x80: return Failure;
            // Any other value gives null, so callers must be ready for null entries.
            default: return null;
        }
    }
}
