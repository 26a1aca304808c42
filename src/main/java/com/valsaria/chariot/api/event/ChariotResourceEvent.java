package com.valsaria.chariot.api.event;

import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;

/**
 * Posted through EventAdmin when a resource is created, updated or deleted, on the topic
 * "&lt;resourceType&gt;/create|update|delete". It carries the id of the resource and the subject
 * that made the change.
 *
 * @param <T> the resource type the event is about
 */
public class ChariotResourceEvent<T> extends Event {

    public static final String KEY_SUBJECT_ID = "subjectId";
    public static final String KEY_ID = "id";

    /**
     * Only the subject id and resource id become event properties, and the topic is used exactly
     * as given.
     */
    public ChariotResourceEvent(String subjectId, String topic, String id) {
        super(topic, properties(subjectId, id));
    }

    private static Map<String, Object> properties(String subjectId, String id) {
        Map<String, Object> props = new HashMap<>();
        props.put(KEY_SUBJECT_ID, subjectId);
        props.put(KEY_ID, id);
        return props;
    }

    public String getSubjectId() {
        // This cast holds because the constructor always stores both values as Strings.
        return (String) getProperty(KEY_SUBJECT_ID);
    }

    public String getId() {
        return (String) getProperty(KEY_ID);
    }
}
