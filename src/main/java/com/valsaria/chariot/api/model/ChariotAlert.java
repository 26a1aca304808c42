/*
 * Represents an alert as an integer-keyed Resource whose fields all live in one string-keyed
 * property map instead of separate fields. Getters cast entries out of that map, and setters and
 * setField put entries in, so any key can be stored. toPersistedResource(id) copies the known keys
 * onto the base resource properties under the given id. fromPersistedResource copies the same keys
 * back and hands the map to a private constructor, which adopts it as the alert's store.
 */
package com.valsaria.chariot.api.model;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

@JsonFilter(ChariotAlert.FILTER_ID)
public class ChariotAlert extends Resource<Integer>
{
	public static final String FILTER_ID = "alertFilter";
	public static final String PERSISTED_TYPE = "alert";
	
	public static final String KEY_ID = "id";
	public static final String KEY_TYPE = "type";
	public static final String KEY_ACTIVE_TIME = "activeTime";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_ACKNOWLEDGED = "acknowledged";
	public static final String KEY_CLEARED = "cleared";
	public static final String KEY_DELETED = "deleted";
	public static final String KEY_PRIORITY = "priority";
	public static final String KEY_SEVERITY = "severity";
	
	/**
	 * Single store for every alert field; the private constructor replaces it with the map it
	 * receives, and a getter returns null for any key never set.
	 */
	private Map<String, Object> properties = new HashMap<>();
	
	/**
	 * This and the metadata constructor leave the map empty, so the Boolean getters return null
	 * rather than false until the flags are set.
	 */
	public ChariotAlert() 
	{
		super(null, null, PERSISTED_TYPE, null);
	}
	
	public ChariotAlert(ResourceMeta metaData)
	{
		super(null, null, PERSISTED_TYPE, metaData);
	}
	
	public ChariotAlert(String type, Long activeTime, String description)
	{
		this(type, activeTime, description, null, null);
	}
	
	/**
	 * Starts an alert with a null id, the three status flags set to false, and a default
	 * ResourceMeta built fresh.
	 */
	public ChariotAlert(String type, Long activeTime, String description, Integer priority, Integer severity)
	{
		super(null, null, PERSISTED_TYPE, (new ResourceMeta.ResourceMetaBuilder().build()));
		this.properties.put(KEY_TYPE, type);
		this.properties.put(KEY_ACTIVE_TIME, activeTime);
		this.properties.put(KEY_DESCRIPTION, description);
		this.properties.put(KEY_ACKNOWLEDGED, false);
		this.properties.put(KEY_CLEARED, false);
		this.properties.put(KEY_DELETED, false);
		this.properties.put(KEY_PRIORITY, priority);
		this.properties.put(KEY_SEVERITY, severity);
	}
	
	/**
	 * Adopts the given map as the property store, so later setters write into it; the id passed to
	 * the base class is cast from the map's id entry, which must be an Integer or null.
	 */
	private ChariotAlert(Map<String, Object> map) 
	{
		super((Integer)map.get(KEY_ID), PERSISTED_TYPE, map);
		this.properties = map;
	}
	
	/**
	 * Writes the given id, not getId(), into both the record and its id entry;
	 * toPersistedResource() passes null and so produces a record with a null id.
	 */
	public PersistedResource<Integer> toPersistedResource(Integer id) {
		Map<String, Object> map = super.toPersistedProps();
		map.put(KEY_TYPE, this.getAlertType());
		map.put(KEY_ACTIVE_TIME, this.getActiveTime());
		map.put(KEY_DESCRIPTION, this.getDescription());
		map.put(KEY_ACKNOWLEDGED, this.isAcknowledged());
		map.put(KEY_CLEARED, this.isCleared());
		map.put(KEY_DELETED, this.isDeleted());
		map.put(KEY_PRIORITY, this.getPriority());
		map.put(KEY_SEVERITY, this.getSeverity());
		map.put(KEY_ID, id);
		return new PersistedResource<Integer>(id, PERSISTED_TYPE, map);
	}

	@Override
	public PersistedResource<Integer> toPersistedResource() 
	{
		return toPersistedResource(null);
	}
	
	/**
	 * Accepts a record with any id type, but its id entry must hold an Integer or null, or the
	 * cast in the private constructor throws. Keys other than those copied here survive only if
	 * propertiesFromPersistedResource returned them.
	 */
	public static ChariotAlert fromPersistedResource(PersistedResource<?> persisted)
	{
		if(persisted == null)
			return null;
		
		Map<String, Object> map = Resource.propertiesFromPersistedResource(persisted);
		map.put(KEY_ID, persisted.getProperties().get(KEY_ID));
		map.put(KEY_TYPE, persisted.getProperties().get(KEY_TYPE));
		map.put(KEY_ACTIVE_TIME, persisted.getProperties().get(KEY_ACTIVE_TIME));
		map.put(KEY_DESCRIPTION, persisted.getProperties().get(KEY_DESCRIPTION));
		map.put(KEY_ACKNOWLEDGED, persisted.getProperties().get(KEY_ACKNOWLEDGED));
		map.put(KEY_CLEARED, persisted.getProperties().get(KEY_CLEARED));
		map.put(KEY_DELETED, persisted.getProperties().get(KEY_DELETED));
		map.put(KEY_PRIORITY, persisted.getProperties().get(KEY_PRIORITY));
		map.put(KEY_SEVERITY, persisted.getProperties().get(KEY_SEVERITY));
		
		return new ChariotAlert(map);
	}
	
	/**
	 * Stores any key, known or not, without a cast, so a wrong type surfaces later in the matching
	 * getter: setField("activeTime", 5) stores an Integer, and getActiveTime() then throws
	 * ClassCastException.
	 */
	@Override
	@JsonIgnore
	public void setField(String key, Object value) 
	{
		this.properties.put(key, value);
	}
	
	@Override
	public Integer getId() 
	{
		return (Integer)this.properties.get(KEY_ID);
	}
	
	public void setId(Integer id)
	{
		this.properties.put(KEY_ID, id);
	}
	
	/**
	 * Serialized under the JSON name type instead of alertType, and explicitly marked as not
	 * ignored.
	 */
	@JsonProperty(KEY_TYPE)
	@JsonIgnore(false)
	public String getAlertType() 
	{
		return (String)this.properties.get(KEY_TYPE);
	}
	
	public void setAlertType(String type)
	{
		this.properties.put(KEY_TYPE, type);
	}
	
	public Long getActiveTime() 
	{
		return (Long)this.properties.get(KEY_ACTIVE_TIME);
	}
	
	public void setActiveTime(Long time)
	{
		this.properties.put(KEY_ACTIVE_TIME, time);
	}

	public String getDescription() 
	{
		return (String)this.properties.get(KEY_DESCRIPTION);
	}
	
	public void setDescription(String description)
	{
		this.properties.put(KEY_DESCRIPTION, description);
	}

	public Boolean isAcknowledged() 
	{
		return (Boolean)this.properties.get(KEY_ACKNOWLEDGED);
	}
	
	public void setAcknowledged(Boolean acknowledged)
	{
		this.properties.put(KEY_ACKNOWLEDGED, acknowledged);
	}
	
	public Boolean isCleared() 
	{
		return (Boolean)this.properties.get(KEY_CLEARED);
	}
	
	public void setCleared(Boolean cleared)
	{
		this.properties.put(KEY_CLEARED, cleared);
	}
	
	public Boolean isDeleted() 
	{
		return (Boolean)this.properties.get(KEY_DELETED);
	}
	
	public void setDeleted(Boolean deleted)
	{
		this.properties.put(KEY_DELETED, deleted);
	}

	public void setPriority(Integer priority) 
	{
		this.properties.put(KEY_PRIORITY, priority);
	}
	
	public Integer getPriority()
	{
		return (Integer)this.properties.get(KEY_PRIORITY);
	}
	
	public void setSeverity(Integer severity) 
	{
		this.properties.put(KEY_SEVERITY, severity);
	}
	
	public Integer getSeverity() 
	{
		return (Integer)this.properties.get(KEY_SEVERITY);
	}

	/**
	 * Reads every value through its getter, so unset fields print as null, and a mistyped entry
	 * throws ClassCastException here as well.
	 */
	@Override
	public String toString() 
	{
		StringBuilder builder = new StringBuilder();
		builder.append("ChariotAlert" + " [id=");
		builder.append(getId());
		builder.append(", type=");
		builder.append(getAlertType());
		builder.append(", activeTime=");
		builder.append(getActiveTime());
		builder.append(", description=");
		builder.append(getDescription());
		builder.append(", acknowledged=");
		builder.append(isAcknowledged());
		builder.append(", cleared=");
		builder.append(isCleared());
		builder.append(", deleted=");
		builder.append(isDeleted());
		builder.append(", priority=");
		builder.append(getPriority());
		builder.append(", severity=");
		builder.append(getSeverity());
		builder.append("]");
		return builder.toString();
	}	
}
