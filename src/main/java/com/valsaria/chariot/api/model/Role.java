/*
 * Represents a named role with a list of permission strings and converts it to and from persisted
 * properties. The name doubles as the resource id given to Resource. Permissions are stored as one
 * comma-joined string and split back into a list on read. Names and permission strings for two
 * built-in roles are declared as constants.
 */
package com.valsaria.chariot.api.model;

import com.fasterxml.jackson.annotation.JsonFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * POJO to represent a Role
 */
@JsonFilter(Role.FILTER_ID)
public class Role extends Resource<String> {

    private static final Logger logger = LoggerFactory.getLogger(Role.class);

    public static final String FILTER_ID = "roleFilter";
    public static final String RESOURCE_TYPE = "role";
    public static final String RESOURCE_ID_KEY = "name";

    /**
     * Names and permission strings for the built-in admin and read-only roles; nothing in this
     * class applies them.
     */
    public static final String CHARIOT_ROLE_DEFAULT_NAME = "admin";
    public static final String CHARIOT_ROLE_DEFAULT_PERMISSIONS = "*:*";
    public static final String CHARIOT_ROLE_READ_ONLY_NAME = "readonly";
    public static final String CHARIOT_ROLE_READ_ONLY_PERMISSIONS = "*:read";

    public static final String KEY_NAME = "name";
    public static final String KEY_PERMISSIONS = "permissions";

    private String name;
    private List<String> permissions;

    public Role(String accountId, String name, List<String> permissions,
            ResourceMeta meta) {
        super(accountId, name, RESOURCE_TYPE, meta);
        this.name = name;
        this.permissions = permissions;
    }

    public Role(Map<String, Object> roleMap) {
        // The name is both the id handed to Resource and this class's own name field; the account
        // id and meta come from the same map.
        super((String) roleMap.get(KEY_NAME), RESOURCE_TYPE, roleMap);

        this.name = (String) roleMap.get(KEY_NAME);

        @SuppressWarnings("unchecked")
        List<String> permissions = (List<String>) roleMap.get(KEY_PERMISSIONS);
        this.permissions = permissions;
    }

    public String getName() {
        return this.name;
    }

    public List<String> getPermissions() {
        return this.permissions;
    }

    @Override
    public void setField(String fieldName, Object value) {
        // Changing name here does not change the id held by Resource, which keeps its constructed
        // value; unknown keys are logged at trace level and ignored.
        if (KEY_NAME.equals(fieldName)) {
            this.name = (String) value;
        } else if (KEY_PERMISSIONS.equals(fieldName)) {
            this.permissions = (List<String>) value;
        } else {
            logger.trace("Ignoring unknown Role field {}", fieldName);
        }
    }

    @Override
    public PersistedResource<String> toPersistedResource() {
        Map<String, Object> properties = super.toPersistedProps();
        properties.put(KEY_NAME, this.getName());
        // Permissions are joined with commas, so no single permission may contain a comma, because
        // reading splits on commas. Null and empty lists are both stored as "".
        properties.put(KEY_PERMISSIONS,
                this.getPermissions() == null ? "" : String.join(",", this.getPermissions()));

        return new PersistedResource<>(this.getId(), RESOURCE_TYPE, properties);
    }

    public static Role fromPersistedResource(PersistedResource<String> persistedResource) {
        if (persistedResource == null) {
            logger.error("Persisted resource is null");
            return null;
        } else {
            logger.trace("Role resourceProperties: {}", persistedResource.getProperties());
        }

        Map<String, Object> props = Resource.propertiesFromPersistedResource(persistedResource);
        props.put(KEY_NAME, persistedResource.getProperties().get(KEY_NAME));
        String permissionsString = (String) persistedResource.getProperties().get(KEY_PERMISSIONS);
        // Splitting trims whitespace around each comma, so "a:read, b:write" gives [a:read,
        // b:write]. An empty or missing string gives an empty ArrayList, so a role stored with
        // null permissions reads back with an empty list. Arrays.asList returns a fixed-size list,
        // so adding to a non-empty result fails.
        props.put(KEY_PERMISSIONS, ((permissionsString != null) && !permissionsString.isEmpty()
                ? Arrays.asList(permissionsString.split("\\s*,\\s*")) : new ArrayList<>()));

        return new Role(props);
    }

}
