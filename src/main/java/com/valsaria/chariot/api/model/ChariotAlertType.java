/*
 * Describes an alert type (name, path, priority, severity, enabled flag) kept in a property map,
 * and converts it to a persisted record keyed by its name and back. Unlike ChariotAlert it is not
 * a Resource. fromPersistedResource takes the record's properties as its store without picking out
 * keys.
 */
package com.valsaria.chariot.api.model;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

@JsonFilter(ChariotAlertType.FILTER_ID)
public class ChariotAlertType 
{
	public static final String FILTER_ID = "alerttypeFilter";
	public static final String PERSISTED_TYPE = "alerttype";

	public static final String KEY_ID = "id";
	public static final String KEY_NAME = "name";
	public static final String KEY_PATH = "path";
	public static final String KEY_PRIORITY = "priority";
	public static final String KEY_SEVERITY = "severity";
	public static final String KEY_ENABLED = "enabled";
	
	private Map<String, Object> properties = new HashMap<>();

	public ChariotAlertType() {}
	
	/**
	 * Fills the map through the setters; no id entry is set.
	 */
	public ChariotAlertType(Boolean enabled, String name, String path, Integer priority, Integer severity) 
	{
		this.setName(name);
		this.setEnabled(enabled);
		this.setPath(path);
		this.setPriority(priority);
		this.setSeverity(severity);
	}
	
	private ChariotAlertType(Map<String, Object> map) 
	{
		this.properties = map;
	}
	
	/**
	 * The record id is the name, and the id entry is left out. isEnabled is called here, so its
	 * null rule applies to saving as well, for example with an instance from the no-argument
	 * constructor.
	 */
	public PersistedResource<String> toPersistedResource() 
	{
		Map<String, Object> map = new HashMap<>();
		map.put(KEY_PATH, this.getPath());
		map.put(KEY_ENABLED, this.isEnabled());
		map.put(KEY_NAME, this.getName());
		map.put(KEY_PRIORITY, this.getPriority());
		map.put(KEY_SEVERITY, this.getSeverity());
		return new PersistedResource<String>(this.getName(), PERSISTED_TYPE, map);
	}
	
	/**
	 * Keeps every key in the record's properties, including any this class has no getter for.
	 */
	public static ChariotAlertType fromPersistedResource(PersistedResource<?> persisted)
	{
		if(persisted == null)
			return null;
		
		return new ChariotAlertType(persisted.getProperties());
	}
	
	@JsonIgnore
	public void setField(String key, Object value) 
	{
		this.properties.put(key, value);
	}
	
	public Integer getId() 
	{
		return (Integer)this.properties.get(KEY_ID);
	}
	
	public void setId(Integer id)
	{
		this.properties.put(KEY_ID, id);
	}
	
	/**
	 * Unboxes to boolean, so an absent or null enabled entry throws NullPointerException instead
	 * of returning false.
	 */
	public boolean isEnabled() 
	{
		return (Boolean) this.properties.get(KEY_ENABLED);
	}
	
	public void setEnabled(Boolean enabled)
	{
		this.properties.put(KEY_ENABLED, enabled);
	}
	
	public String getPath() 
	{
		return (String) this.properties.get(KEY_PATH);
	}
	
	public void setPath(String path) 
	{
		this.properties.put(KEY_PATH, path);
	}
	
	public Integer getPriority() 
	{
		return (Integer)this.properties.get(KEY_PRIORITY);
	}
	
	public void setPriority(Integer priority) 
	{
		this.properties.put(KEY_PRIORITY, priority);
	}
	
	public Integer getSeverity() 
	{
		return (Integer)this.properties.get(KEY_SEVERITY);
	}
	
	public void setSeverity(Integer severity) 
	{
		this.properties.put(KEY_SEVERITY, severity);
	}
	
	public String getName() 
	{
		return (String)this.properties.get(KEY_NAME);
	}
	
	public void setName(String name) 
	{
		this.properties.put(KEY_NAME, name);
	}
}
