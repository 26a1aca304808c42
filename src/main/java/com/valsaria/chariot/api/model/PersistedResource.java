package com.valsaria.chariot.api.model;

import java.io.Serializable;
import java.util.Map;

/**
 * The stored form of a resource: its id, its type (which selects the store, e.g. the table) and a
 * flat map of its properties. The map is kept by reference, so changes to it are seen by the
 * resource.
 *
 * @param <T> the id type of the resource
 */
public class PersistedResource<T> implements Serializable {

    /**
     * Fixed so Java serialization stays compatible while the fields are unchanged; every property
     * value must itself be serializable or writing fails.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Null when built with the type-only constructor.
     */
    private T id;
    private String type;
    private Map<String, Object> properties;

    public PersistedResource(T id, String type, Map<String, Object> properties) {
        this.id = id;
        this.type = type;
        this.properties = properties;
    }

    /**
     * For resources whose id is not known up front (the store assigns it).
     */
    public PersistedResource(String type, Map<String, Object> properties) {
        this(null, type, properties);
    }

    public T getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        // The output includes every property value as stored.
        return "PersistedResource [id=" + id + ", type=" + type + ", properties=" + properties + "]";
    }
}
