/*
 * Abstract base for persisted model objects, holding an account id, a typed id, a type name and a
 * ResourceMeta. A subclass builds its persisted form by starting from toPersistedProps, which
 * flattens meta into meta_-prefixed keys. It restores itself by passing the map from
 * propertiesFromPersistedResource, plus its own fields, back into the map constructor.
 */
package com.valsaria.chariot.api.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

/**
 * Object to persist metadata about Resource objects
 * 
 * @param <T> the id type of the resource
 *
 */
public abstract class Resource<T> {

	public static final String KEY_ACCOUNT = "accountId";
	//Name of resource
	public static final String KEY_ID = "id";

	//metadata key constants
	public static final String KEY_META = "meta";
	/**
	 * Flattened keys for meta fields in persisted properties; for example KEY_CREATED_ON is
	 * "meta_createdOn".
	 */
	public static final String KEY_VERSION = KEY_META + "_"+ ResourceMeta.KEY_VERSION;
	public static final String KEY_CREATED_BY = KEY_META + "_"+ ResourceMeta.KEY_CREATED_BY;
	public static final String KEY_CREATED_ON = KEY_META + "_"+ ResourceMeta.KEY_CREATED_ON;
	public static final String KEY_MODIFIED_BY = KEY_META + "_"+ ResourceMeta.KEY_MODIFIED_BY;
	public static final String KEY_MODIFIED_ON = KEY_META + "_"+ ResourceMeta.KEY_MODIFIED_ON;

	private String accountId;
	private T id;
	/**
	 * Excluded from JSON output; subclasses pass their own RESOURCE_TYPE constant here.
	 */
	@JsonIgnore
	private String type;
	private ResourceMeta meta;

	protected Resource(String accountId, T id, String type, ResourceMeta meta) {
		super();
		this.accountId = accountId;
		this.id = id;
		this.type = type;
		this.meta = meta;
	}

	@SuppressWarnings("unchecked")
	protected Resource(T id, String type, Map<String,Object> resourceProps) {
		super();
		this.id = id;
		this.type = type;
		this.accountId = (String)resourceProps.get(KEY_ACCOUNT);
		Object metaObject = resourceProps.get(KEY_META);
		if(metaObject != null) {
			//If the object is already a ResourceMeta class, it's probably been built from properties
			if(metaObject instanceof ResourceMeta) {
				this.meta = (ResourceMeta)resourceProps.get(KEY_META);
			} else { //If it's not, treat it like a map
				// A nested map must use the unprefixed ResourceMeta keys, with createdOn and
				// modifiedOn as Long epoch milliseconds. A missing time becomes null rather than
				// the builder's current-time default, because the Long overload maps null to null.
				Map<String,Object> propertyMap = (Map<String,Object>) resourceProps.get(KEY_META);

				this.meta = new ResourceMeta.ResourceMetaBuilder().version((String)propertyMap.get(ResourceMeta.KEY_VERSION))
						.createdBy((String)propertyMap.get(ResourceMeta.KEY_CREATED_BY))
						.createdOn((Long)propertyMap.get(ResourceMeta.KEY_CREATED_ON))
						.modifiedBy((String)propertyMap.get(ResourceMeta.KEY_MODIFIED_BY))
						.modifiedOn((Long)propertyMap.get(ResourceMeta.KEY_MODIFIED_ON))
						.build();
			}
		}
	}

	public String getAccountId() {
		return this.accountId;
	}

	public T getId() {
		return this.id;
	}

	public String getType() {
		return this.type;
	}

	public abstract PersistedResource<T> toPersistedResource();
	public abstract void setField(String key, Object value);

	public ResourceMeta getMeta() {
		return meta;
	}

	public void setMeta(ResourceMeta meta) {
		this.meta = meta;
	}

	/**
	 * Returns a new mutable HashMap so subclasses can add their own fields; meta times are written
	 * as epoch milliseconds or null.
	 */
	protected Map<String, Object> toPersistedProps() {
		Map<String, Object> properties = new HashMap<>();
		properties.put(KEY_ACCOUNT, this.getAccountId());
		properties.put(KEY_VERSION, meta.getVersion());
		properties.put(KEY_CREATED_BY, meta.getCreatedBy());
		properties.put(KEY_CREATED_ON, meta.getCreatedOnTime());
		properties.put(KEY_MODIFIED_BY, meta.getModifiedBy());
		properties.put(KEY_MODIFIED_ON, meta.getModifiedOnTime());
		return properties;
	}

	/**
	 * Inverse of toPersistedProps: it reads the meta_ keys back into a nested ResourceMeta stored
	 * under KEY_META, ready for the map constructor. A null argument yields an empty map.
	 */
	public static Map<String, Object> propertiesFromPersistedResource(PersistedResource<?> persistedResource) {
		Map<String, Object> props = new HashMap<>();
		if(persistedResource != null) {
			Map<String, Object> persistedProps = persistedResource.getProperties();
			props.put(Resource.KEY_ACCOUNT, persistedProps.get(Resource.KEY_ACCOUNT));

			props.put(Resource.KEY_META, new ResourceMeta.ResourceMetaBuilder().version((String)persistedProps.get(KEY_VERSION))
					.createdBy((String)persistedProps.get(KEY_CREATED_BY))
					.createdOn((Long)persistedProps.get(KEY_CREATED_ON))
					.modifiedBy((String)persistedProps.get(KEY_MODIFIED_BY))
					.modifiedOn((Long)persistedProps.get(KEY_MODIFIED_ON))
					.build());
		}

		return props;
	}

}
