package com.valsaria.chariot.api.event;

/**
 * Kinds of MQTT client events; the id is what gets stored (as the "type" property of a persisted
 * event).
 */
public enum ChariotEventType {
    MQTT_CLIENT_CONNECT(0),
    MQTT_CLIENT_DISCONNECT(1);

    private final int id;

    ChariotEventType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * @return the type with the given id, or null if there is none
     */
    public static ChariotEventType fromId(Integer id) {
        for (ChariotEventType type : values()) {
            // A null id matches no type, so fromId(null) returns null instead of throwing when the
            // Integer is unboxed.
            if (id != null && type.id == id) {
                return type;
            }
        }
        return null;
    }
}
