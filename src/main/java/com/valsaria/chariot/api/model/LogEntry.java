/*
 * Represents one log record as a map of named properties: level, logger, thread, message,
 * timestamp and an optional stack trace. Getters and setters read and write that map directly, so
 * an entry built from a map shares it with the caller. toPersistedResource stores the level as a
 * logback integer in a copy of the map, and fromPersistedResource turns that integer back into a
 * level name.
 */
package com.valsaria.chariot.api.model;

import ch.qos.logback.classic.Level;

import com.valsaria.common.util.StringUtils;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LogEntry {
    public final static String TYPE = "logentry";
    public final static String KEY_LEVEL = "level";
    public final static String KEY_LOGGER = "logger";
    public final static String KEY_THREAD = "thread";
    public final static String KEY_MESSAGE = "message";
    public final static String KEY_TIMESTAMP = "timestamp";
    public final static String KEY_STACK_TRACE = "stackTrace";

    public LogEntry() {
    }

    /**
     * The map constructor replaces this empty map outright; only the no-arg and private
     * constructors use it.
     */
    private Map<String,Object> properties = new HashMap<>();

    private LogEntry(long timestamp, String level, String logger, String thread, String message) {
        properties.put(KEY_LEVEL, level);
        properties.put(KEY_LOGGER, logger);
        properties.put(KEY_THREAD, thread);
        properties.put(KEY_MESSAGE, message);
        properties.put(KEY_TIMESTAMP, timestamp);
    }

    public LogEntry(Map<String, Object> properties) {
        this.properties = properties;
    }

    public static LogEntry newLogEntry(long timestamp, String level, String logger, String thread, String message) {
        return new LogEntry(timestamp, level, logger, thread, message);
    }

    public long getTimestamp() {
        // Unboxes the stored value: a missing timestamp throws NullPointerException, and the value
        // must be a Long, since an Integer fails the cast.
        return (long)properties.get(KEY_TIMESTAMP);
    }

    public String getLevel() {
        return (String)properties.get(KEY_LEVEL);
    }

    public String getLogger() {
        return (String)properties.get(KEY_LOGGER);
    }

    public String getThread() {
        return (String)properties.get(KEY_THREAD);
    }

    public String getMessage() {
        return (String)properties.get(KEY_MESSAGE);
    }

    /**
     * Left out of JSON output when no stack trace has been set.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getStackTrace() {
        return (String)properties.get(KEY_STACK_TRACE);
    }

    public String toMessage() {
        return StringUtils.join(new Object[]{new Date(getTimestamp()), " [", getThread(), "] ", getLevel(), " ", getLogger(), " ", getMessage()});
    }

    public void setTimestamp(long timestamp) {
        properties.put(KEY_TIMESTAMP, timestamp);
    }

    public void setLevel(String level) {
        properties.put(KEY_LEVEL, level);
    }

    public void setLogger(String logger) {
        properties.put(KEY_LOGGER, logger);
    }

    public void setThread(String thread) {
        properties.put(KEY_THREAD, thread);
    }

    public void setMessage(String message) {
        properties.put(KEY_MESSAGE, message);
    }

    public void setStackTrace(String stackTrace) {
        properties.put(KEY_STACK_TRACE, stackTrace);
    }


    public PersistedResource<String> toPersistedResource() {
        Map<String, Object> persistedProps = new HashMap<>(properties);
        // Level.valueOf maps the name to its logback level, e.g. "WARN" to 30000. Because the map
        // was copied above, this entry's own level stays a name.
        persistedProps.put(KEY_LEVEL, Level.valueOf(getLevel()).toInteger());
        return new PersistedResource<String>(TYPE, persistedProps);
    }

    public static LogEntry fromPersistedResource(PersistedResource<?> persistedResource) {
        if (persistedResource == null) {
            return null;
        }
        Map<String, Object> props = persistedResource.getProperties();
        // Turns the stored integer back into a level name, e.g. 30000 to "WARN"; a missing level
        // fails on unboxing with NullPointerException.
        props.put(KEY_LEVEL, Level.toLevel((Integer)props.get(KEY_LEVEL)).toString());

        return new LogEntry(persistedResource.getProperties());
    }
}
