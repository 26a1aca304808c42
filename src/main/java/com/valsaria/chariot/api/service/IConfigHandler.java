package com.valsaria.chariot.api.service;

import com.valsaria.chariot.api.model.ConfigPropertyType;
import com.valsaria.chariot.common.model.PermissionAction;

import java.util.Map;
import java.util.Set;

/**
 * Interface used to implement config controllers for each config service
 */
public interface IConfigHandler {

    /**
     * Returns the id which identifies the config controller
     * @return The controller id
     */
    public String getHandlerId();

    /**
     * Returns the pid of the service instance which is configured by this configuration
     * @return The service pid
     */
    public String getPid();

    /**
     * Returns the id which will be returned by getFilteredProperties when filtering out values from the config that this configuration does not support
     * @return The filter id
     */
    public String getFilterId();

    /**
     * Returns the set of properties that this configuration exposes
     * @return The supported properties
     */
    public Map<String, ConfigPropertyType> getPropertyTypeMap();

    /**
     * Returns the set of properties that this configuration does not support, used in combination with the filterId to remove this config from consideration when displaying config options to the user
     * @return The properties to filter out
     */
    public Set<String> getFilteredProperties();

    /**
     * Returns a map of properties to property defaults, used to create a new instance of the object that this config viewer is viewing in the UI
     * @return The property defaults
     */
    public Map<String, Object> getFilterablePropertyMap();

    /**
     * Returns the permissions that the UI should check for to decide which actions the user can take
     * @return
     */
    public Map<PermissionAction, String> getPermissions();

}
