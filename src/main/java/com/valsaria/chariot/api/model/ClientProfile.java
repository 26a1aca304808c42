/*
 * Holds the connection settings for a client: credentials, broker address and port, client id,
 * keep-alive, clean-session and TLS flags, the lwt fields and a JSON list of topic filters. It is
 * a Resource that can be built from a config map or from a stored record. The same KEY_ names
 * serve three paths. The map constructor reads a loose config map, and setField updates one field
 * at a time. toPersistedResource writes a PersistedResource, and fromPersistedResource reads it
 * back by rebuilding a config map for the map constructor. Topic filters stay as JSON text and are
 * parsed into SubscribeTopicFilter objects only when asked for.
 */
package com.valsaria.chariot.api.model;

import com.valsaria.chariot.mqtt.control.SubscribeTopicFilter;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonRawValue;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jackson serializes this class only through an ObjectMapper that has a filter registered under
 * this id, the same string as FILTER_ID; without one, serialization fails.
 */
@JsonFilter("clientProfileFilter")
public class ClientProfile extends Resource<String> {
    final static Logger logger = LoggerFactory.getLogger(ClientProfile.class);
    /**
     * Shared by every instance and used here only to parse the subscribe-topic JSON in
     * getSubscribeTopicList.
     */
    final static ObjectMapper mapper = new ObjectMapper();

    public final static String FILTER_ID = "clientProfileFilter";
    public final static Boolean DEFAULT_VALUE_CLEAN_SESSION = true;
    public final static Boolean DEFAULT_VALUE_USE_TLS = false;
    public final static Integer DEFAULT_VALUE_KEEP_ALIVE = 60;
    public final static Integer DEFAULT_VALUE_PORT = 1883;
    public final static String DEFAULT_VALUE_ADDRESS = "localhost";
    /**
     * Text of an empty JSON array, so a profile with no topics still serializes to valid JSON and
     * parses to an empty list.
     */
    public final static String DEFAULT_VALUE_SUBSCRIBE_TOPICS = "[]";
    public final static String DEFAULT_VALUE_LWT_TOPIC = "";
    public final static boolean DEFAULT_VALUE_LWT_FLAG = false;
    public final static String DEFAULT_VALUE_LWT_PAYLOAD = "";
    public final static int DEFAULT_VALUE_LWT_QOS = 0;
    public final static boolean DEFAULT_VALUE_AUTOSUBSCRIBE = true;

    public static final String RESOURCE_TYPE = "clientprofile";
    public final static String KEY_NAME = "name";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_PORT = "port";
    public static final String KEY_CLIENT_ID = "clientId";
    public static final String KEY_KEEP_ALIVE = "keepAlive";
    public static final String KEY_CLEAN_SESSION = "cleanSession";
    public static final String KEY_SUBSCRIBE_TOPICS = "subscribeTopics";
    public static final String KEY_USE_TLS = "useTls";
    public static final String KEY_LWT_FLAG = "lwtFlag";
    public static final String KEY_LWT_TOPIC = "lwtTopic";
    public static final String KEY_LWT_PAYLOAD = "lwtPayload";
    public static final String KEY_LWT_QOS = "lwtQos";
    public static final String KEY_AUTOSUBSCRIBE = "autoSubscribe";


    private String name = "";
    private String username;
    private String password;
    private String address = DEFAULT_VALUE_ADDRESS;
    private Integer port = DEFAULT_VALUE_PORT;
    private String clientId;
    private Integer keepAlive = DEFAULT_VALUE_KEEP_ALIVE;
    private Boolean cleanSession = DEFAULT_VALUE_CLEAN_SESSION;
    private Boolean useTls = DEFAULT_VALUE_USE_TLS;
    private Boolean lwtFlag = false;
    private String lwtTopic = "";
    private String lwtPayload = "";
    private int lwtQos = 0;
    private boolean autoSubscribe = true;
    /**
     * The string is written into serialized JSON as-is instead of being quoted, so it must already
     * hold valid JSON, such as [] or an array of topic filter objects, or the output JSON is
     * malformed.
     */
    @JsonRawValue
    private String subscribeTopics = DEFAULT_VALUE_SUBSCRIBE_TOPICS;

    /**
     * Copies every argument as given with no defaults applied: a null port or keepAlive stays
     * null, and subTopics is stored as subscribeTopics.
     */
    public ClientProfile(String accountId,
                         String id,
                         String type,
                         ResourceMeta resourceMeta,
                         String name,
                         String username,
                         String password,
                         String address,
                         Integer port,
                         String clientid,
                         Integer keepalive,
                         Boolean cleansession,
                         Boolean useTls,
                         Boolean lwtFlag,
                         String lwtTopic,
                         String lwtPayload,
                         int lwtQos,
                         String subTopics,
                         Boolean autoSubscribe)
    {
        super(accountId, id, type, resourceMeta);
        this.name = name;
        this.username = username;
        this.password = password;
        this.address = address;
        this.port = port;
        this.clientId = clientid;
        this.keepAlive = keepalive;
        this.cleanSession = cleansession;
        this.useTls = useTls;
        this.lwtFlag = lwtFlag;
        this.lwtTopic = lwtTopic;
        this.lwtPayload = lwtPayload;
        this.lwtQos = lwtQos;
        this.autoSubscribe = autoSubscribe;
        this.subscribeTopics = subTopics;
    }

    public ClientProfile(Map<String, Object> configMap) {
        // The name is also handed up to Resource, together with the type and the full map.
        super((String)configMap.get(KEY_NAME), RESOURCE_TYPE, configMap);
        // name, username, password and clientId have no defaults, so a missing key leaves them
        // null.
        this.name = (String)configMap.get(KEY_NAME);
        this.username = (String)configMap.get(KEY_USERNAME);
        this.password = (String)configMap.get(KEY_PASSWORD);
        this.clientId = (String)configMap.get(KEY_CLIENT_ID);
        this.address = (String)configMap.getOrDefault(KEY_ADDRESS, DEFAULT_VALUE_ADDRESS);
        // Going through toString lets the port arrive as an Integer or as numeric text: "8883" and
        // 8883 both give 8883, and a missing key gives 1883. Non-numeric text throws
        // NumberFormatException.
        this.port = Integer.parseInt(configMap.getOrDefault(KEY_PORT, DEFAULT_VALUE_PORT).toString());
        // Unlike port, keepAlive and the Boolean keys are cast directly, so a String value such as
        // "30" throws ClassCastException.
        this.keepAlive = (Integer)configMap.getOrDefault(KEY_KEEP_ALIVE, DEFAULT_VALUE_KEEP_ALIVE);
        this.cleanSession = (Boolean)configMap.getOrDefault(KEY_CLEAN_SESSION, DEFAULT_VALUE_CLEAN_SESSION);
        this.useTls = (Boolean)configMap.getOrDefault(KEY_USE_TLS, DEFAULT_VALUE_USE_TLS);
        this.subscribeTopics = (String)configMap.getOrDefault(KEY_SUBSCRIBE_TOPICS, DEFAULT_VALUE_SUBSCRIBE_TOPICS);
        this.lwtFlag = (Boolean)configMap.getOrDefault(KEY_LWT_FLAG, DEFAULT_VALUE_LWT_FLAG);
        this.lwtTopic = (String)configMap.getOrDefault(KEY_LWT_TOPIC, DEFAULT_VALUE_LWT_TOPIC);
        this.lwtPayload = (String)configMap.getOrDefault(KEY_LWT_PAYLOAD, DEFAULT_VALUE_LWT_PAYLOAD);
        // Parsed the same way as port, so it accepts an Integer or numeric text and falls back to
        // 0 when the key is missing.
        this.lwtQos = Integer.parseInt(configMap.getOrDefault(KEY_LWT_QOS, DEFAULT_VALUE_LWT_QOS).toString());
        this.autoSubscribe = (Boolean)configMap.getOrDefault(KEY_AUTOSUBSCRIBE, DEFAULT_VALUE_AUTOSUBSCRIBE);
    }

    public String getName() {
        return name;
    }
    public String getUsername() { return username; }
    public String getPassword() { return password; }
    public String getAddress() { return address; }
    public Integer getPort() { return port; }
    public String getClientId() { return clientId; }
    public Integer getKeepAlive() { return keepAlive; }
    public Boolean getCleanSession() { return cleanSession; }
    public Boolean getUseTls() { return useTls; }
    public Boolean getLwtFlag() { return lwtFlag; }
    public String getLwtTopic() { return lwtTopic; }
    public String getLwtPayload() { return lwtPayload; }
    public int getLwtQos() { return lwtQos; }
    public boolean getAutoSubscribe() { return autoSubscribe; }
    public String getSubscribeTopics() {
        return subscribeTopics;
    }

    //Parsed view of the raw subscribe topics, ignored when serializing clientProfiles
    @JsonIgnore
    public List<SubscribeTopicFilter> getSubscribeTopicList() {
        // The anonymous subclass keeps the generic element type at runtime, so Jackson builds
        // SubscribeTopicFilter objects rather than plain maps.
        TypeReference<List<SubscribeTopicFilter>> type = new TypeReference<List<SubscribeTopicFilter>>() {
        };
        try {
            // Parses the current text again on each call with nothing cached, so a change made
            // through setField shows up on the next call.
            return mapper.readValue(this.getSubscribeTopics(), type);
        } catch (Exception e) {
            logger.warn("", e);
        }
        // Reached only after a parse failure, which is logged at warn; callers get null rather
        // than an empty list when the text is not a JSON array of topic filters.
        return null;
    }

    /**
     * Updates one field by its KEY_ name, matched case-sensitively. Values are cast without
     * conversion, so port, keepAlive and lwtQos need an Integer, and a String such as "1883"
     * throws ClassCastException. Names that match no key are logged at trace and ignored.
     */
    @Override
    public void setField(String name, Object value) {
        if (KEY_NAME.equals(name)) {
            this.name = (String)value;
        } else if (KEY_USERNAME.equals(name)) {
            this.username = (String)value;
        } else if (KEY_PASSWORD.equals(name)) {
            this.password = (String)value;
        } else if (KEY_ADDRESS.equals(name)) {
            this.address = (String)value;
        } else if (KEY_PORT.equals(name)) {
            this.port = (Integer)value;
        } else if (KEY_SUBSCRIBE_TOPICS.equals(name)) {
            this.subscribeTopics = (String)value;
        } else if (KEY_CLIENT_ID.equals(name)) {
            this.clientId = (String)value;
        } else if (KEY_KEEP_ALIVE.equals(name)) {
            this.keepAlive = (Integer) value;
        } else if (KEY_CLEAN_SESSION.equals(name)) {
            this.cleanSession = (Boolean) value;
        } else if (KEY_USE_TLS.equals(name)) {
            this.useTls = (Boolean) value;
        } else if (KEY_LWT_FLAG.equals(name)) {
            this.lwtFlag = (Boolean) value;
        } else if (KEY_LWT_TOPIC.equals(name)) {
            this.lwtTopic = (String) value;
        } else if (KEY_LWT_PAYLOAD.equals(name)) {
            this.lwtPayload = (String) value;
        } else if (KEY_LWT_QOS.equals(name)) {
            this.lwtQos = (Integer) value;
        } else if (KEY_AUTOSUBSCRIBE.equals(name)) {
            this.autoSubscribe = (Boolean) value;
        } else {
            logger.trace("Ignoring unknown ServerProfile field {}", name);
        }
    }


    /**
     * Writes each field under the same key the map constructor reads, on top of the base
     * properties from Resource, so fromPersistedResource can rebuild the same profile.
     * subscribeTopics is stored as its JSON text, not parsed.
     */
    @Override
    public PersistedResource<String> toPersistedResource() {
        Map<String, Object> properties = super.toPersistedProps();
        properties.put(KEY_NAME, getName());
        properties.put(KEY_USERNAME, getUsername());
        properties.put(KEY_PASSWORD, getPassword());
        properties.put(KEY_ADDRESS, getAddress());
        properties.put(KEY_PORT, getPort());
        properties.put(KEY_CLIENT_ID, getClientId());
        properties.put(KEY_KEEP_ALIVE, getKeepAlive());
        properties.put(KEY_CLEAN_SESSION, getCleanSession());
        properties.put(KEY_SUBSCRIBE_TOPICS, getSubscribeTopics());
        properties.put(KEY_USE_TLS, getUseTls());
        properties.put(KEY_LWT_FLAG, getLwtFlag());
        properties.put(KEY_LWT_TOPIC, getLwtTopic());
        properties.put(KEY_LWT_PAYLOAD, getLwtPayload());
        properties.put(KEY_LWT_QOS, getLwtQos());
        properties.put(KEY_AUTOSUBSCRIBE, getAutoSubscribe());
        return new PersistedResource<>(getId(), RESOURCE_TYPE, properties);
    }

    /**
     * Returns null for null input. Every field is copied with an explicit key, so keys missing
     * from storage go in as null and bypass the constructor defaults, except port, lwtQos and
     * autoSubscribe, which fall back to the class defaults.
     */
    public static ClientProfile fromPersistedResource(PersistedResource<String> persistedResource) {
        if (persistedResource == null) {
            logger.error("Persisted resource is null");
            return null;
        }
        logger.trace("ServerProfile resource properties: {}", persistedResource.getProperties());
        Map<String, Object> persistedProps = persistedResource.getProperties();
        // The base properties come from Resource; the profile fields are added on top of them.
        Map<String, Object> configProps = Resource.propertiesFromPersistedResource(persistedResource);
        configProps.put(KEY_NAME, (String)persistedProps.get(KEY_NAME));
        configProps.put(KEY_USERNAME, (String)persistedProps.get(KEY_USERNAME));
        configProps.put(KEY_PASSWORD, (String)persistedProps.get(KEY_PASSWORD));
        configProps.put(KEY_ADDRESS, (String)persistedProps.get(KEY_ADDRESS));
        // A stored port must be an Integer when present. Any other type throws ClassCastException
        // here, even numeric text that the map constructor would have accepted.
        configProps.put(KEY_PORT, persistedProps.get(KEY_PORT) != null ? (Integer)persistedProps.get(KEY_PORT) : DEFAULT_VALUE_PORT);
        configProps.put(KEY_CLIENT_ID, (String)persistedProps.get(KEY_CLIENT_ID));
        configProps.put(KEY_SUBSCRIBE_TOPICS, (String)persistedProps.get(KEY_SUBSCRIBE_TOPICS));
        configProps.put(KEY_KEEP_ALIVE, (Integer)persistedProps.get(KEY_KEEP_ALIVE));
        configProps.put(KEY_CLEAN_SESSION, (Boolean)persistedProps.get(KEY_CLEAN_SESSION));
        configProps.put(KEY_USE_TLS, (Boolean)persistedProps.get(KEY_USE_TLS));
        configProps.put(KEY_LWT_FLAG, (Boolean)persistedProps.get(KEY_LWT_FLAG));
        configProps.put(KEY_LWT_TOPIC, (String)persistedProps.get(KEY_LWT_TOPIC));
        configProps.put(KEY_LWT_PAYLOAD, (String)persistedProps.get(KEY_LWT_PAYLOAD));
        // A stored record with no port, lwtQos or autoSubscribe takes the class default.
        configProps.put(KEY_LWT_QOS, persistedProps.get(KEY_LWT_QOS) != null ? (Integer)persistedProps.get(KEY_LWT_QOS) : DEFAULT_VALUE_LWT_QOS);
        configProps.put(KEY_AUTOSUBSCRIBE, persistedProps.get(KEY_AUTOSUBSCRIBE) != null ? (Boolean)persistedProps.get(KEY_AUTOSUBSCRIBE) : DEFAULT_VALUE_AUTOSUBSCRIBE);
        // All conversion and defaulting of non-null entries happens in the map constructor.
        return new ClientProfile(configProps);
    }

}
