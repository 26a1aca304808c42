package com.valsaria.chariot.api.event;

/**
 * Posted through EventAdmin on topic "server/client/connect" when an MQTT client connects.
 */
public class ClientConnectEvent extends ClientEvent {

    public static final String TOPIC = "server/client/connect";

    public ClientConnectEvent(String clientId, String clientIp, String message, long timestamp) {
        // Ties this topic to MQTT_CLIENT_CONNECT, whose id 0 is what toPersistedResource stores
        // under "type".
        super(TOPIC, ChariotEventType.MQTT_CLIENT_CONNECT, clientId, clientIp, message, timestamp);
    }
}
