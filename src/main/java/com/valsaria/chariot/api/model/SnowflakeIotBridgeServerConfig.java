/*
 * Describes a named connection profile as a resource: a server url, login, client id, keep-alive,
 * subscriptions, hostname checking and TLS certificate and key material. toPersistedResource
 * copies all fourteen fields, one by one, into a PersistedResource whose id is the name.
 * fromPersistedResource reverses this by copying the same keys into a map and passing that map to
 * the map constructor. setField lets callers change a single field by its key name. The field
 * initializers supply defaults, but both constructors overwrite every field.
 */
package com.valsaria.chariot.api.model;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serialization through Jackson applies the filter registered under this id.
 */
@JsonFilter(SnowflakeIotBridgeServerConfig.FILTER_ID)
public class SnowflakeIotBridgeServerConfig extends Resource<String> {
    final static Logger logger = LoggerFactory.getLogger(SnowflakeIotBridgeServerConfig.class);

    public final static String FILTER_ID = "ibsnowserverFilter";

    public final static Boolean DEFAULT_VERIFY_HOSTNAME = Boolean.TRUE;

    /**
     * Used when the keepAlive key is absent from the constructor map; also the field initializer.
     */
    public final static Integer DEFAULT_KEEP_ALIVE = 30;

    public final static String DEFAULT_URL = "localhost";

    public static final String RESOURCE_TYPE = "ibsnowserver";

    public static final String KEY_NAME = "name";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_URL = "url";
    public static final String KEY_CLIENT_ID = "clientId";
    public static final String KEY_RAW_CLIENT_ID = "rawClientId";
    public static final String KEY_KEEP_ALIVE = "keepAlive";
    public static final String KEY_SUBSCRIPTIONS = "subscriptions";
    public static final String KEY_RAW_SUBSCRIPTIONS = "rawSubscriptions";
    public static final String KEY_VERIFY_HOSTNAME = "verifyHostname";

    public static final String KEY_CA_CERT_CHAIN = "caCertChain";
    public static final String KEY_CLIENT_CERT = "clientCert";
    public static final String KEY_CLIENT_PRIVATE_KEY = "clientPrivateKey";
    public static final String KEY_CLIENT_PRIVATE_KEY_PASSWORD = "clientPrivateKeyPassword";

    /**
     * These initial values never survive construction, because each constructor assigns every
     * field.
     */
    private String name = "";
    private String username;
    private String password;
    private String url = DEFAULT_URL;
    private String clientId;
    private String rawClientId;
    private Integer keepAlive = DEFAULT_KEEP_ALIVE;
    private String subscriptions;
    private String rawSubscriptions;
    private Boolean verifyHostname = DEFAULT_VERIFY_HOSTNAME;
    private String caCertChain;
    private String clientCert;
    private String clientPrivateKey;
    private String clientPrivateKeyPassword;

    public SnowflakeIotBridgeServerConfig(
            String accountId,
            String name,
            String username,
            String password,
            String url,
            String clientId,
            String rawClientId,
            Integer keepAlive,
            String subscriptions,
            String rawSubscriptions,
            Boolean verifyHostname,
            String caCertChain,
            String clientCert,
            String clientPrivateKey,
            String clientPrivateKeyPassword,
            ResourceMeta resourceMeta) {

        // name is passed as the resource id, and it must match the id used later by
        // toPersistedResource.
        super(accountId, name, RESOURCE_TYPE, resourceMeta);
        this.name = name;
        this.username = username;
        this.password = password;
        this.url = url;
        this.clientId = clientId;
        this.rawClientId = rawClientId;
        this.keepAlive = keepAlive;
        this.subscriptions = subscriptions;
        this.rawSubscriptions = rawSubscriptions;
        this.verifyHostname = verifyHostname;
        this.caCertChain = caCertChain;
        this.clientCert = clientCert;
        this.clientPrivateKey = clientPrivateKey;
        this.clientPrivateKeyPassword = clientPrivateKeyPassword;
    }

    public SnowflakeIotBridgeServerConfig(Map<String, Object> configMap) {
        // The name is the resource id.
        super((String)configMap.get(KEY_NAME), RESOURCE_TYPE, configMap);
        this.name  = (String)configMap.get(KEY_NAME);
        this.username  = (String)configMap.get(KEY_USERNAME);
        this.password  = (String)configMap.get(KEY_PASSWORD);
        // getOrDefault only falls back when the key is absent, not when it maps to null.
        // fromPersistedResource always puts the key, so a missing stored url arrives here as null
        // rather than "localhost".
        this.url = (String)configMap.getOrDefault(KEY_URL, DEFAULT_URL);
        this.clientId = (String)configMap.get(KEY_CLIENT_ID);
        this.rawClientId = (String)configMap.get(KEY_RAW_CLIENT_ID);
        // Requires an Integer. The same key-present rule applies, so a null stored value gives
        // null, not 30.
        this.keepAlive = (Integer)configMap.getOrDefault(KEY_KEEP_ALIVE, DEFAULT_KEEP_ALIVE);
        this.subscriptions = (String)configMap.get(KEY_SUBSCRIPTIONS);
        this.rawSubscriptions = (String)configMap.get(KEY_RAW_SUBSCRIPTIONS);
        // Uses plain get, unlike url and keepAlive, so a missing entry leaves verifyHostname null
        // instead of DEFAULT_VERIFY_HOSTNAME.
        this.verifyHostname = (Boolean)configMap.get(KEY_VERIFY_HOSTNAME);
        this.caCertChain = (String)configMap.get(KEY_CA_CERT_CHAIN);
        this.clientCert = (String)configMap.get(KEY_CLIENT_CERT);
        this.clientPrivateKey = (String)configMap.get(KEY_CLIENT_PRIVATE_KEY);
        this.clientPrivateKeyPassword = (String)configMap.get(KEY_CLIENT_PRIVATE_KEY_PASSWORD);
    }

    @JsonIgnore
    public String getIdKey() {
        return KEY_NAME;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getClientId() {
        return clientId;
    }

    public String getRawClientId() {
        return rawClientId;
    }

    public Integer getKeepAlive() {
        return keepAlive;
    }

    public String getUrl() {
        return url;
    }

    public String getSubscriptions() {
        return subscriptions;
    }

    public String getRawSubscriptions() {
        return rawSubscriptions;
    }

    public Boolean getVerifyHostname() {
        return verifyHostname;
    }

    public String getCaCertChain() {
        return caCertChain;
    }

    public String getClientCert() {
        return clientCert;
    }

    public String getClientPrivateKey() {
        return clientPrivateKey;
    }

    public String getClientPrivateKeyPassword() {
        return clientPrivateKeyPassword;
    }

    /**
     * Matches the key constants one by one; unknown names are logged at trace level and ignored.
     * The cast fails with a ClassCastException when value has the wrong type, for example a Long
     * for keepAlive.
     */
    @Override
    public void setField(String fieldName, Object value) {
        // Take action based on the field name
        if (KEY_NAME.equals(fieldName)) {
            name = (String)value;
        }
        else if (KEY_USERNAME.equals(fieldName)) {
            this.username = (String) value;
        }
        else if (KEY_PASSWORD.equals(fieldName)) {
            this.password = (String) value;
        }
        else if (KEY_URL.equals(fieldName)) {
            this.url = (String) value;
        }
        else if (KEY_CLIENT_ID.equals(fieldName)) {
            this.clientId = (String) value;
        }
        else if (KEY_RAW_CLIENT_ID.equals(fieldName)) {
            this.rawClientId = (String) value;
        }
        else if (KEY_KEEP_ALIVE.equals(fieldName)) {
            this.keepAlive = (Integer) value;
        }
        else if (KEY_SUBSCRIPTIONS.equals(fieldName)) {
            this.subscriptions = (String) value;
        }
        else if (KEY_RAW_SUBSCRIPTIONS.equals(fieldName)) {
            this.rawSubscriptions = (String) value;
        }
        else if (KEY_VERIFY_HOSTNAME.equals(fieldName)) {
            this.verifyHostname = (Boolean) value;
        }
        else if (KEY_CA_CERT_CHAIN.equals(fieldName)) {
            this.caCertChain = (String) value;
        }
        else if (KEY_CLIENT_CERT.equals(fieldName)) {
            this.clientCert = (String) value;
        }
        else if (KEY_CLIENT_PRIVATE_KEY.equals(fieldName)) {
            this.clientPrivateKey = (String) value;
        }
        else if (KEY_CLIENT_PRIVATE_KEY_PASSWORD.equals(fieldName)) {
            this.clientPrivateKeyPassword = (String) value;
        }
        else {
            logger.trace("Ignoring unknown SnowflakeIotBridgeServerConfig field {}", fieldName);
        }
    }

    @Override
    public PersistedResource<String> toPersistedResource() {
        // Base properties come first, then all fourteen fields are written under their key
        // constants, nulls included, so every key is always present in the stored map.
        Map<String, Object> props = super.toPersistedProps();

        props.put(KEY_NAME, getName());
        props.put(KEY_USERNAME, getUsername());
        props.put(KEY_PASSWORD, getPassword());
        props.put(KEY_URL, getUrl());
        props.put(KEY_CLIENT_ID, getClientId());
        props.put(KEY_RAW_CLIENT_ID, getRawClientId());
        props.put(KEY_KEEP_ALIVE, getKeepAlive());
        props.put(KEY_SUBSCRIPTIONS, getSubscriptions());
        props.put(KEY_RAW_SUBSCRIPTIONS, getRawSubscriptions());
        props.put(KEY_VERIFY_HOSTNAME, getVerifyHostname());
        props.put(KEY_CA_CERT_CHAIN, getCaCertChain());
        props.put(KEY_CLIENT_CERT, getClientCert());
        props.put(KEY_CLIENT_PRIVATE_KEY, getClientPrivateKey());
        props.put(KEY_CLIENT_PRIVATE_KEY_PASSWORD, getClientPrivateKeyPassword());

        // The persisted id is the name, which matches the id handed to super in the constructors.
        return new PersistedResource<String>(getName(), RESOURCE_TYPE, props);
    }


    public static SnowflakeIotBridgeServerConfig fromPersistedResource(PersistedResource<String> persistedResource) {
        if (persistedResource == null) {
            logger.error("Persisted resource is null");
            return null;
        }

        logger.trace("SnowflakeIotBridgeServerConfig resource properties: {}", persistedResource.getProperties());

        // Reads raw values from the stored map while building a separate map that starts from the
        // base Resource properties.
        Map<String, Object> props = persistedResource.getProperties();
        Map<String,Object> configProps = propertiesFromPersistedResource(persistedResource);

        configProps.put(KEY_NAME, (String)props.get(KEY_NAME));
        configProps.put(KEY_USERNAME, (String)props.get(KEY_USERNAME));
        configProps.put(KEY_PASSWORD, (String)props.get(KEY_PASSWORD));
        configProps.put(KEY_URL, (String)props.get(KEY_URL));
        configProps.put(KEY_CLIENT_ID, (String)props.get(KEY_CLIENT_ID));
        configProps.put(KEY_RAW_CLIENT_ID, (String)props.get(KEY_RAW_CLIENT_ID));
        // The stored keep-alive must already be an Integer; any other numeric type fails this
        // cast.
        configProps.put(KEY_KEEP_ALIVE, (Integer)props.get(KEY_KEEP_ALIVE));
        configProps.put(KEY_SUBSCRIPTIONS, (String)props.get(KEY_SUBSCRIPTIONS));
        configProps.put(KEY_RAW_SUBSCRIPTIONS, (String)props.get(KEY_RAW_SUBSCRIPTIONS));
        configProps.put(KEY_VERIFY_HOSTNAME, (Boolean)props.get(KEY_VERIFY_HOSTNAME));
        configProps.put(KEY_CA_CERT_CHAIN, (String)props.get(KEY_CA_CERT_CHAIN));
        configProps.put(KEY_CLIENT_CERT, (String)props.get(KEY_CLIENT_CERT));
        configProps.put(KEY_CLIENT_PRIVATE_KEY, (String)props.get(KEY_CLIENT_PRIVATE_KEY));
        configProps.put(KEY_CLIENT_PRIVATE_KEY_PASSWORD, (String)props.get(KEY_CLIENT_PRIVATE_KEY_PASSWORD));

        // The map constructor then applies the url and keep-alive fallbacks, but only for keys
        // absent here, and every key is put above.
        return new SnowflakeIotBridgeServerConfig(configProps);
    }
}
