package com.valsaria.chariot.api.event;

import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;

/**
 * Posted through EventAdmin on topic "server/start" when the MQTT server starts; carries the time
 * (epoch milliseconds, Long) under "timestamp".
 */
public class ServerStartEvent extends Event {

    public static final String TOPIC = "server/start";
    public static final String KEY_TIMESTAMP = "timestamp";

    public ServerStartEvent(long timestamp) {
        super(TOPIC, properties(timestamp));
    }

    private static Map<String, Object> properties(long timestamp) {
        Map<String, Object> props = new HashMap<>();
        // The long is boxed to Long here, and the cast in getTimestamp depends on that.
        props.put(KEY_TIMESTAMP, timestamp);
        return props;
    }

    public Long getTimestamp() {
        return (Long) getProperty(KEY_TIMESTAMP);
    }
}
