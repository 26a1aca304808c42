/*
 * Base type for authentication source settings: on top of the shared resource fields it keeps a
 * name, a source type and an enabled flag. It defines how those three are read from a map, changed
 * by key, and written to and read back from a stored record. Subclasses chain to one of its
 * constructors, extend setField and toPersistedProps with their own keys, and supply
 * getReferencedRoles. propertiesFromPersistedAuthSourceConfig reverses toPersistedProps and
 * returns a map that suits the map constructors.
 */
package com.valsaria.chariot.api.model.auth;

import com.valsaria.chariot.api.model.PersistedResource;
import com.valsaria.chariot.api.model.Resource;
import com.valsaria.chariot.api.model.ResourceMeta;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for other {@link AuthSourceConfig}s
 *
 */
public abstract class AuthSourceConfig extends Resource<String> {

    static final Logger logger = LoggerFactory.getLogger(AuthSourceConfig.class);

    public static final Boolean DEFAULT_VALUE_ENABLED = true;

    public static final String RESOURCE_TYPE = "authsource";

    public static final String KEY_SOURCE_TYPE = "sourceType";
    public static final String KEY_NAME = "name";
    public static final String KEY_ENABLED = "enabled";
    public static final String KEY_GROUP_TO_ROLE_MAPPING = "groupToRoleMapping";

    private Boolean enabled = DEFAULT_VALUE_ENABLED;
    private String sourceType;
    private String name;

    /**
     * Lets a subclass choose its own resource type; the next constructor fixes the type to
     * RESOURCE_TYPE.
     */
    protected AuthSourceConfig(String accountId, String name, String resourceType, String sourceType, 
   		 Boolean enabled, ResourceMeta resourceMeta) {
        // The name goes to the superclass and to the local name field.
        super(accountId, name, resourceType, resourceMeta);
        this.name = name;
        this.enabled = enabled;
        this.sourceType = sourceType;
    }

    protected AuthSourceConfig(String accountId, String name, String sourceType, 
    		 Boolean enabled, ResourceMeta resourceMeta) {
        super(accountId, name, RESOURCE_TYPE, resourceMeta);
        this.name = name;
        this.enabled = enabled;
        this.sourceType = sourceType;
    }

    /**
     * The name is also the first argument passed to the superclass. enabled is read with a plain
     * get, so a map without an enabled key sets it to null and the default of true from the field
     * initializer is lost; isEnabled then returns null.
     */
    protected AuthSourceConfig(Map<String, Object> configMap, String resourceType) {
        super((String)configMap.get(KEY_NAME), resourceType, configMap); 
        this.name = (String)configMap.get(KEY_NAME);
        this.sourceType = (String)configMap.get(KEY_SOURCE_TYPE);
        this.enabled = (Boolean)configMap.get(KEY_ENABLED);
    }

    protected AuthSourceConfig(Map<String, Object> configMap) {
        super((String)configMap.get(KEY_NAME), RESOURCE_TYPE, configMap); 
        this.name = (String)configMap.get(KEY_NAME);
        this.sourceType = (String)configMap.get(KEY_SOURCE_TYPE);
        this.enabled = (Boolean)configMap.get(KEY_ENABLED);
    }

    public String getSourceType() {
        return sourceType;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns a Boolean that can be null, as the map constructors show.
     */
    public Boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns all referenced roles by the mapping.
     * 
     * @return Referenced roles in config
     */
    public abstract Collection<String> getReferencedRoles();

    /**
     * Does not call the superclass setField, so only these three keys change here. Any other name
     * is logged at trace level and ignored, and a value of the wrong type fails the cast.
     */
    @Override
    public void setField(String name, Object value) {
        if (KEY_NAME.equals(name)) {
            this.name = (String) value;
        } else if (KEY_SOURCE_TYPE.equals(name)) {
            this.sourceType = (String) value;
        } else if (KEY_ENABLED.equals(name)) {
            this.enabled = (Boolean)value;
        } else {
            logger.trace("Ignoring unknown AuthSourceConfig field {}", name);
        }
    }

    @Override 
    protected Map<String, Object> toPersistedProps() {
        // Adds the three keys to the resource properties under the same names that
        // propertiesFromPersistedAuthSourceConfig reads back.
        Map<String, Object> properties = super.toPersistedProps();
        properties.put(KEY_SOURCE_TYPE, this.getSourceType());
        properties.put(KEY_NAME, this.getName());
        properties.put(KEY_ENABLED, this.isEnabled());
        return properties;
    }

    public static Map<String, Object> propertiesFromPersistedAuthSourceConfig(PersistedResource<?> persistedResource) {
        // The helper is called before the null check, so it also receives a null record; in that
        // case only the copying of the three keys is skipped.
        Map<String, Object> props = propertiesFromPersistedResource(persistedResource);
        if (persistedResource != null) {
            Map<String, Object> persistedProps = persistedResource.getProperties();
            props.put(KEY_SOURCE_TYPE, persistedProps.get(KEY_SOURCE_TYPE));
            props.put(KEY_NAME, persistedProps.get(KEY_NAME));
            props.put(KEY_ENABLED, persistedProps.get(KEY_ENABLED));
        }
        return props;
    }

}
