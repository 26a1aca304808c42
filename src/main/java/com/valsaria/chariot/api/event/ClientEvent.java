/*
 * Holds an MQTT client's connect or disconnect as an EventAdmin event. The constructor stores the
 * client id, IP, message and timestamp as event properties, and each getter reads one back by the
 * same key. The event type is kept in a field rather than a property. It reaches the stored form
 * only when toPersistedResource copies the properties into a new map under "type".
 */
package com.valsaria.chariot.api.event;

import com.valsaria.chariot.api.model.PersistedResource;

import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;

/**
 * An MQTT client's connect or disconnect, posted through EventAdmin.
 */
public abstract class ClientEvent extends Event {

    public static final String KEY_CLIENT_ID = "clientId";
    public static final String KEY_CLIENT_IP = "clientIp";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_TYPE = "type";

    /**
     * Not among the event properties, so EventAdmin handlers cannot read it from the event map;
     * only toPersistedResource writes it out, as its numeric id.
     */
    private final ChariotEventType eventType;

    protected ClientEvent(String topic, ChariotEventType eventType, String clientId, String clientIp, String message,
            long timestamp) {
        // The properties helper is static because it runs before super returns and so cannot use
        // instance state.
        super(topic, properties(clientId, clientIp, message, timestamp));
        this.eventType = eventType;
    }

    private static Map<String, Object> properties(String clientId, String clientIp, String message, long timestamp) {
        Map<String, Object> props = new HashMap<>();
        props.put(KEY_CLIENT_ID, clientId);
        props.put(KEY_CLIENT_IP, clientIp);
        props.put(KEY_MESSAGE, message);
        // The long is autoboxed to a Long, which is why getTimestamp can cast the property
        // straight back to Long.
        props.put(KEY_TIMESTAMP, timestamp);
        return props;
    }

    public String getClientId() {
        return (String) getProperty(KEY_CLIENT_ID);
    }

    public String getClientIp() {
        return (String) getProperty(KEY_CLIENT_IP);
    }

    public String getMessage() {
        return (String) getProperty(KEY_MESSAGE);
    }

    public Long getTimestamp() {
        return (Long) getProperty(KEY_TIMESTAMP);
    }

    /**
     * The event as a resource of the given type, with the event type stored as its
     * ChariotEventType id under "type". The store assigns the id.
     */
    public PersistedResource<String> toPersistedResource(String resourceType) {
        // A fresh map, so the stored form gains the "type" key without it being added to the
        // event's own properties.
        Map<String, Object> props = new HashMap<>();
        props.put(KEY_CLIENT_ID, getClientId());
        props.put(KEY_CLIENT_IP, getClientIp());
        // Stored as the int id, e.g. 1 for a disconnect, which ChariotEventType.fromId turns back
        // into the enum.
        props.put(KEY_TYPE, eventType.getId());
        props.put(KEY_MESSAGE, getMessage());
        props.put(KEY_TIMESTAMP, getTimestamp());
        return new PersistedResource<String>(resourceType, props);
    }
}
