/*
 * Holds one notification configuration for an account and converts it to and from a flat persisted
 * property map. An instance is built either from explicit arguments or from a map keyed by the
 * KEY_ constants. fromPersistedResource rebuilds that map from stored properties and hands it to
 * the map constructor. The name also serves as the resource id given to Resource. The two nested
 * maps are stored as JSON text by writeJsonOrEmpty and parsed back by readJsonOrEmpty, both using
 * one shared ObjectMapper.
 */
package com.valsaria.chariot.api.model;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Object to persist notification configuration
 */
@JsonFilter(NotificationConfig.FILTER_ID)
public class NotificationConfig extends Resource<String>{
	private static final Logger logger = LoggerFactory.getLogger(NotificationConfig.class);

	public static final String FILTER_ID = "notificationConfigFilter";

	public final static Boolean DEFAULT_VALUE_ENABLED = true;
	
	public final static String RESOURCE_TYPE = "notificationconfig";

	/**
	 * Property keys shared by the map constructor, setField, toPersistedResource and
	 * fromPersistedResource, so input maps and persisted records use the same names.
	 */
	public final static String KEY_NAME = "name";
	public final static String KEY_TYPE = "notificationType";
	public final static String KEY_ENABLED = "enabled";
	public final static String KEY_ENDPOINT_CONFIG = "endpointConfig";
	public final static String KEY_SECRETS = "secrets";

	//Name of notification configuration
	private String name = null;
	private String notificationType = null;
	private Boolean enabled = DEFAULT_VALUE_ENABLED; 
	private Map<String,Object> endpointConfig = null;
	private Map<String,Object> secrets = null;

    private static final ObjectMapper mapper = new ObjectMapper();

	public NotificationConfig(String accountId,
							  String notificationType,
							  String name,
							  Boolean enabled,
							  Map<String,Object> endpointConfig,
							  Map<String,Object> secrets,
							  ResourceMeta resourceMeta) {
		super(accountId, name, RESOURCE_TYPE, resourceMeta);
		this.name = name;
		this.notificationType = notificationType;
		this.enabled = enabled;
		this.endpointConfig = endpointConfig;
		this.secrets = secrets;
	}

	public NotificationConfig(Map<String, Object> configMap) {
		// The name is also the id given to Resource, which reads the account id and meta from this
		// same map.
		super((String)configMap.get(KEY_NAME), RESOURCE_TYPE, configMap);
		
		this.name = (String) configMap.get(KEY_NAME);
		this.notificationType = (String) configMap.get(KEY_TYPE);
		// getOrDefault applies true only when the key is absent; a key mapped to null leaves
		// enabled null.
		this.enabled = (Boolean) configMap.getOrDefault(KEY_ENABLED, DEFAULT_VALUE_ENABLED);
		
		@SuppressWarnings("unchecked")
		Map<String,Object> tempEndpointConfig = (Map<String,Object>) configMap.get(KEY_ENDPOINT_CONFIG);
		this.endpointConfig = tempEndpointConfig;
		@SuppressWarnings("unchecked")
		Map<String,Object>tempSecrets = (Map<String,Object>) configMap.get(KEY_SECRETS);
		this.secrets = tempSecrets;

	}

	public String getName() {
		return this.name;
	}

	public String getNotificationType() {
		return this.notificationType;
	}

	public Boolean getEnabled() {
		return this.enabled;
	}

	public Map<String,Object> getEndpointConfig() {
		return this.endpointConfig;
	}

	public Map<String,Object> getSecrets() {
		return this.secrets;
	}

	@Override
	public void setField(String fieldName, Object value) {
		// Only these five keys are recognised. Changing name here does not change the id held by
		// Resource, which keeps its constructed value. A value of the wrong type fails with
		// ClassCastException.
		if(KEY_NAME.equals(fieldName)) {
			name = (String) value;
		} else if(KEY_TYPE.equals(fieldName)) {
			notificationType = (String) value;
		} else if(KEY_ENABLED.equals(fieldName)) {
			enabled = (Boolean) value;
		} else if(KEY_ENDPOINT_CONFIG.equals(fieldName)) {
			endpointConfig = (Map<String,Object>) value;
		} else if(KEY_SECRETS.equals(fieldName)) {
			secrets = (Map<String,Object>) value;
		} else {
			// Unknown keys are logged at trace level and otherwise ignored.
			logger.trace("Ignoring unknown NotificationConfig field {}", fieldName);
		}
	}

	@Override
	public PersistedResource<String> toPersistedResource() {
		Map<String,Object> properties = super.toPersistedProps();
		properties.put(KEY_NAME, this.getName());
		properties.put(KEY_TYPE, this.getNotificationType());
		properties.put(KEY_ENABLED, this.getEnabled());
		// Nested maps are persisted as JSON strings; a null or empty map is written as the empty
		// string.
		properties.put(KEY_ENDPOINT_CONFIG, writeJsonOrEmpty(this.getEndpointConfig()));
		properties.put(KEY_SECRETS, writeJsonOrEmpty(this.getSecrets()));
		
		return new PersistedResource<String>(this.getId(), RESOURCE_TYPE, properties);
	}

	public static NotificationConfig fromPersistedResource(PersistedResource<String> persistedResource) {
		if(persistedResource == null) {
			logger.error("Persisted resource is null");
			return null;
		} else {
			logger.trace("NotificationConfig resource properties: {}", persistedResource.getProperties());
		}

		Map<String,Object> persistedProps = persistedResource.getProperties();

		// Starts from the account id and a ResourceMeta rebuilt from the flattened meta_ keys.
		final Map<String, Object> configProps = Resource.propertiesFromPersistedResource(persistedResource);

		configProps.put(KEY_NAME, persistedProps.get(KEY_NAME));
		configProps.put(KEY_TYPE, persistedProps.get(KEY_TYPE));
		// This key is always put, even when the stored value is missing, so such a record yields
		// enabled null rather than the default true.
		configProps.put(KEY_ENABLED, persistedProps.get(KEY_ENABLED));
		
		// Round trip: a map {url=x} is stored as {"url":"x"} and read back as an equal map, while
		// null and empty maps both come back as an empty LinkedHashMap.
		configProps.put(KEY_ENDPOINT_CONFIG, readJsonOrEmpty((String)persistedProps.get(KEY_ENDPOINT_CONFIG)));
		configProps.put(KEY_SECRETS, readJsonOrEmpty((String)persistedProps.get(KEY_SECRETS)));

		return new NotificationConfig(configProps);
	}


	private static String writeJsonOrEmpty(Map<String,Object> m) {
		try {
			// On serialization failure the error is logged and the empty string is returned, so
			// persisting continues without that map.
			return (m == null) || (m.isEmpty()) ? "" : mapper.writeValueAsString(m);
		} catch (JsonProcessingException e) {
			logger.error("Error serializing config map", e);
			return "";
		}
	}

	private static Map<String,Object> readJsonOrEmpty(String s) {
		try {
			// Null or empty text yields a new empty mutable map; malformed JSON is logged and also
			// yields an empty map.
			return (s == null || s.isEmpty()) ? (new LinkedHashMap<>()) : (mapper.readValue(s, new TypeReference<Map<String,Object>>(){}));
		} catch (JsonProcessingException e) {
			logger.error("Error parsing config map", e);
			return new LinkedHashMap<>();
		}
	}

}
