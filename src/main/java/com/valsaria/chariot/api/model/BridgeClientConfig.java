/*
 * Holds the connection settings of one bridge client as a Resource whose id is its name, and
 * converts them to and from a flat string-keyed map. A config is built either from a property map,
 * where absent keys take the DEFAULT_VALUE constants, or from explicit arguments taken exactly as
 * given. toPersistedResource writes every field under its KEY_ constant on top of the base
 * resource properties. fromPersistedResource reads the same keys back into a map and passes it to
 * the map constructor, so both methods must list the same keys. setField changes a single field by
 * key after construction.
 */
package com.valsaria.chariot.api.model;

import com.fasterxml.jackson.annotation.JsonFilter;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jackson looks up the property filter registered under FILTER_ID when serializing this class, so
 * the filter supplied for that id decides which properties appear in the JSON.
 */
@JsonFilter(BridgeClientConfig.FILTER_ID)
public class BridgeClientConfig extends Resource<String>
{
	/**
	 * Used by setField to trace ignored keys and by fromPersistedResource to report null input.
	 */
	static final Logger logger = LoggerFactory.getLogger(BridgeClientConfig.class);
	public static final String FILTER_ID = "bridgeclientFilter";
	/**
	 * These defaults are applied by the map constructor only when a key is absent; an entry that
	 * is present with a null value bypasses them.
	 */
	public static final Boolean DEFAULT_VALUE_CLEAN_SESSION = true;
	public static final Boolean DEFAULT_VALUE_ALLOW_RETAINED = true;
	public static final Boolean DEFAULT_VALUE_TRY_PRIVATE = true;
	public static final Boolean DEFAULT_VALUE_USE_TLS = false;
	public static final Boolean DEFAULT_VALUE_SEND_RETAINED = true;
	public static final Boolean DEFAULT_VALUE_ENABLED = true;
	public static final Integer DEFAULT_VALUE_KEEP_ALIVE = 30;
	public static final Integer DEFAULT_VALUE_PORT = 1883;
	public static final String DEFAULT_VALUE_ADDRESS = "localhost";
	public static final String DEFAULT_VALUE_TOPIC = "";
	
	/**
	 * Type tag handed to the base resource and written into every persisted record.
	 */
	public static final String RESOURCE_TYPE = "bridgeclient";

	/**
	 * Map keys shared by the map constructor, setField, toPersistedResource and
	 * fromPersistedResource; changing one changes the accepted and stored key name in all four
	 * places.
	 */
	public static final String KEY_NAME = "name";
	public static final String KEY_USERNAME = "username";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_ADDRESS = "address";
	public static final String KEY_PORT = "port";
	public static final String KEY_CLIENT_ID = "clientId";
	public static final String KEY_KEEP_ALIVE = "keepAlive";
	public static final String KEY_CLEAN_SESSION = "cleanSession";
	public static final String KEY_ALLOW_RETAINED = "allowRetained";
	public static final String KEY_TRY_PRIVATE = "tryPrivate";
	public static final String KEY_SUB_TOPICS = "subTopics";
	public static final String KEY_PUB_TOPICS = "pubTopics";
	public static final String KEY_USE_TLS = "useTls";
	public static final String KEY_ENABLED = "enabled";
	/**
	 * The key text is the full field name sendRetainedOnConnect, not the shorter constant name.
	 */
	public static final String KEY_SEND_RETAINED = "sendRetainedOnConnect";
	
	/**
	 * Both constructors assign every field, so these initial values are always replaced; a null
	 * from the map or the arguments overwrites them, as happens to name when KEY_NAME is absent.
	 */
	private String name = "";
    private String username;
    private String password;
    private String address = DEFAULT_VALUE_ADDRESS;
    private Integer port = DEFAULT_VALUE_PORT;
    private String clientId;
    private Integer keepAlive = DEFAULT_VALUE_KEEP_ALIVE;
    private Boolean cleanSession = DEFAULT_VALUE_CLEAN_SESSION;
    private Boolean allowRetained = DEFAULT_VALUE_ALLOW_RETAINED;
    private Boolean tryPrivate = DEFAULT_VALUE_TRY_PRIVATE;
    private String subTopics = DEFAULT_VALUE_TOPIC;
    private String pubTopics = DEFAULT_VALUE_TOPIC;
    private Boolean useTls = DEFAULT_VALUE_USE_TLS;
    private Boolean enabled = DEFAULT_VALUE_ENABLED;
    private Boolean sendRetainedOnConnect = DEFAULT_VALUE_SEND_RETAINED;
    
    public BridgeClientConfig(Map<String, Object> props)
    {
    	// The name is also the resource id, so a map without a name gives a null id.
    	super((String) props.get(KEY_NAME), RESOURCE_TYPE, props);
    	this.name = (String) props.get(KEY_NAME);
    	this.username = (String) props.get(KEY_USERNAME);
    	this.password = (String) props.get(KEY_PASSWORD);
    	this.address = (String) props.getOrDefault(KEY_ADDRESS, DEFAULT_VALUE_ADDRESS);
    	// Port goes through toString and parseInt, so both 1883 and "1883" give 1883; a
    	// non-numeric string throws NumberFormatException, and a port key present with a null
    	// value throws NullPointerException.
    	this.port = Integer.parseInt(props.getOrDefault(KEY_PORT, DEFAULT_VALUE_PORT).toString());
    	this.clientId = (String) props.get(KEY_CLIENT_ID);
    	// The remaining entries are cast, not converted, so a value of the wrong type, such as
    	// keepAlive given as "30", throws ClassCastException.
    	this.keepAlive = (Integer) props.getOrDefault(KEY_KEEP_ALIVE, DEFAULT_VALUE_KEEP_ALIVE);
    	this.cleanSession = (Boolean) props.getOrDefault(KEY_CLEAN_SESSION, DEFAULT_VALUE_CLEAN_SESSION);
    	this.allowRetained = (Boolean) props.getOrDefault(KEY_ALLOW_RETAINED, DEFAULT_VALUE_ALLOW_RETAINED);
    	this.tryPrivate = (Boolean) props.getOrDefault(KEY_TRY_PRIVATE, DEFAULT_VALUE_TRY_PRIVATE);
    	this.subTopics = (String) props.getOrDefault(KEY_SUB_TOPICS, DEFAULT_VALUE_TOPIC);
    	this.pubTopics = (String) props.getOrDefault(KEY_PUB_TOPICS, DEFAULT_VALUE_TOPIC);
    	this.useTls = (Boolean) props.getOrDefault(KEY_USE_TLS, DEFAULT_VALUE_USE_TLS);
    	this.enabled = (Boolean) props.getOrDefault(KEY_ENABLED, DEFAULT_VALUE_ENABLED);
    	this.sendRetainedOnConnect = (Boolean) props.getOrDefault(KEY_SEND_RETAINED, DEFAULT_VALUE_SEND_RETAINED);
    }
    
    /**
     * Applies no defaults: any null argument leaves its field null. accountId, name and metaData
     * are handed to the base resource.
     */
    public BridgeClientConfig(String accountId, String username, String password, String type, String name, 
    		String address, Integer port, String clientId, Integer keepAlive, Boolean cleanSession, 
    		Boolean allowRetained, Boolean tryPrivate, String subTopics, String pubTopics, Boolean useTls, 
    		Boolean enabled, Boolean sendRetainedOnConnect, ResourceMeta metaData)
    {
    	super(accountId, name, RESOURCE_TYPE, metaData);
    	this.name = name;
    	this.username = username;
    	this.password = password;
    	this.address = address;
    	this.port = port;
    	this.clientId = clientId;
    	this.keepAlive = keepAlive;
    	this.cleanSession = cleanSession;
    	this.allowRetained = allowRetained;
    	this.tryPrivate = tryPrivate;
    	this.subTopics = subTopics;
    	this.pubTopics = pubTopics;
    	this.useTls = useTls;
    	this.enabled = enabled;
    	this.sendRetainedOnConnect = sendRetainedOnConnect;
    }

	public String getName() 
	{
		return name;
	}

	public String getUsername()
	{
		return username;
	}
	
	public String getPassword()
	{
		return password;
	}
	
	public String getAddress()
	{
		return address;
	}

	public Integer getPort()
	{
		return port;
	}
	
	public String getClientId()
	{
		return clientId;
	}

	public Integer getKeepAlive()
	{
		return keepAlive;
	}
	
	public Boolean getCleanSession()
	{
		return cleanSession;
	}
	
	public Boolean getAllowRetained()
	{
		return allowRetained;
	}
	
	public Boolean getTryPrivate()
	{
		return tryPrivate;
	}

	public String getSubTopics()
	{
		return subTopics;
	}

	public String getPubTopics()
	{
		return pubTopics;
	}

	public Boolean getUseTls()
	{
		return useTls;
	}
	
	public Boolean getEnabled()
	{
		return enabled;
	}
	
	public Boolean getSendRetainedOnConnect() 
	{
		return sendRetainedOnConnect;
	}
	
    /**
     * Replaces one field by key, casting the value to that field's type. Unlike the map
     * constructor, port must already be an Integer here, so "1883" throws ClassCastException. A
     * null value clears the field, and an unrecognised key changes nothing and is only traced.
     */
    @Override
    public void setField(String keyString, Object value)
    {
    	if(KEY_NAME.equals(keyString))
    		this.name = (String)value;
    	else if(KEY_USERNAME.equals(keyString))
    		this.username = (String)value;
    	else if(KEY_PASSWORD.equals(keyString))
    		this.password = (String)value;
    	else if(KEY_ADDRESS.equals(keyString))
    		this.address = (String)value;
    	else if(KEY_PORT.equals(keyString))
    		this.port = (Integer)value;
    	else if(KEY_CLIENT_ID.equals(keyString))
    		this.clientId = (String)value;
    	else if(KEY_KEEP_ALIVE.equals(keyString))
    		this.keepAlive = (Integer)value;
    	else if(KEY_CLEAN_SESSION.equals(keyString))
    		this.cleanSession = (Boolean)value;
    	else if(KEY_ALLOW_RETAINED.equals(keyString))
    		this.allowRetained = (Boolean)value;
    	else if(KEY_TRY_PRIVATE.equals(keyString))
    		this.tryPrivate = (Boolean)value;
    	else if (KEY_SUB_TOPICS.equals(keyString))
    		this.subTopics = (String)value;
    	else if (KEY_PUB_TOPICS.equals(keyString))
    		this.pubTopics = (String)value;
    	else if (KEY_USE_TLS.equals(keyString))
    		this.useTls = (Boolean)value;
    	else if (KEY_ENABLED.equals(keyString))
    		this.enabled = (Boolean)value;
    	else if (KEY_SEND_RETAINED.equals(keyString))
    		this.sendRetainedOnConnect = (Boolean)value;
    	else
    		logger.trace("Ignoring unknown {} field {}", new Object[] {"BridgeClientConfig", keyString});
    }

	/**
	 * Adds every field, including password, on top of the base resource's persisted properties, so
	 * a round trip through fromPersistedResource restores the same values.
	 */
	@Override
	public PersistedResource<String> toPersistedResource()
	{
	    Map<String, Object> map = super.toPersistedProps();
	    
	    map.put(KEY_NAME, this.getName());
	    map.put(KEY_USERNAME, this.getUsername());
	    map.put(KEY_PASSWORD, this.getPassword());
	    map.put(KEY_ADDRESS, this.getAddress());
	    map.put(KEY_PORT, this.getPort());
	    map.put(KEY_CLIENT_ID, this.getClientId());
	    map.put(KEY_KEEP_ALIVE, this.getKeepAlive());
	    map.put(KEY_CLEAN_SESSION, this.getCleanSession());
	    map.put(KEY_ALLOW_RETAINED, this.getAllowRetained());
	    map.put(KEY_TRY_PRIVATE, this.getTryPrivate());
	    map.put(KEY_SUB_TOPICS, this.getSubTopics());
	    map.put(KEY_PUB_TOPICS, this.getPubTopics());
	    map.put(KEY_USE_TLS, this.getUseTls());
	    map.put(KEY_ENABLED, this.getEnabled());
	    map.put(KEY_SEND_RETAINED, this.getSendRetainedOnConnect());
	    
	    return new PersistedResource<String>(this.getId(), RESOURCE_TYPE, map);
	}

	/**
	 * Rebuilds a config by layering this class's keys over the base resource properties and
	 * passing the result to the map constructor. Null input is logged as an error and yields null
	 * instead of throwing. A stored port must be an Integer or null: a Long or String port throws
	 * ClassCastException here, before the constructor's parseInt could convert it.
	 */
	public static BridgeClientConfig fromPersistedResource(PersistedResource<String> bridgeClientResource) 
	{
		if (bridgeClientResource == null) 
		{
		    logger.error("Persisted resource is null");
		    return null;
		}
	
		logger.trace("BridgeClientConfig resource properties: {}", bridgeClientResource.getProperties());
	    
		// persistedProps is only read for this class's keys, while map starts from what Resource
		// extracts and gathers everything the constructor will read.
		Map<String, Object> persistedProps = bridgeClientResource.getProperties();
		Map<String,Object> map = Resource.propertiesFromPersistedResource(bridgeClientResource);
	
		// A key missing from storage is put here with a null value. getOrDefault returns that null
		// rather than the default, so such fields load as null, except port and
		// sendRetainedOnConnect, which fall back to their defaults.
		map.put(KEY_NAME, (String) persistedProps.get(KEY_NAME));
		map.put(KEY_USERNAME, (String) persistedProps.get(KEY_USERNAME));
		map.put(KEY_PASSWORD, (String) persistedProps.get(KEY_PASSWORD));
		map.put(KEY_ADDRESS, (String) persistedProps.get(KEY_ADDRESS));
		map.put(KEY_PORT, persistedProps.get(KEY_PORT) != null ? (Integer) persistedProps.get(KEY_PORT) : DEFAULT_VALUE_PORT);
		map.put(KEY_CLIENT_ID, (String) persistedProps.get(KEY_CLIENT_ID));
		map.put(KEY_KEEP_ALIVE, (Integer) persistedProps.get(KEY_KEEP_ALIVE));
		map.put(KEY_CLEAN_SESSION, (Boolean) persistedProps.get(KEY_CLEAN_SESSION));
		map.put(KEY_ALLOW_RETAINED, (Boolean) persistedProps.get(KEY_ALLOW_RETAINED));
		map.put(KEY_TRY_PRIVATE, (Boolean) persistedProps.get(KEY_TRY_PRIVATE));
		map.put(KEY_SUB_TOPICS, (String) persistedProps.get(KEY_SUB_TOPICS));
		map.put(KEY_PUB_TOPICS, (String) persistedProps.get(KEY_PUB_TOPICS));
		map.put(KEY_USE_TLS, (Boolean) persistedProps.get(KEY_USE_TLS));
		map.put(KEY_ENABLED, (Boolean) persistedProps.get(KEY_ENABLED));
		map.put(KEY_SEND_RETAINED, persistedProps.get(KEY_SEND_RETAINED) != null ? (Boolean) persistedProps.get(KEY_SEND_RETAINED) : DEFAULT_VALUE_SEND_RETAINED);
			
		return new BridgeClientConfig(map);
	}

}
