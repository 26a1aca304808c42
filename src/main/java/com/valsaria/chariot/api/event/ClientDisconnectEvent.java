package com.valsaria.chariot.api.event;

/**
 * Posted through EventAdmin on topic "server/client/disconnect" when an MQTT client disconnects.
 */
public class ClientDisconnectEvent extends ClientEvent {

    public static final String TOPIC = "server/client/disconnect";

    public ClientDisconnectEvent(String clientId, String clientIp, String message, long timestamp) {
        // Ties this topic to MQTT_CLIENT_DISCONNECT, whose id 1 is what toPersistedResource stores
        // under "type".
        super(TOPIC, ChariotEventType.MQTT_CLIENT_DISCONNECT, clientId, clientIp, message, timestamp);
    }
}
