/*
 * Holds LDAP attribute names for the username and for publish and subscribe topic filters, the
 * object class of credential entries, a base DN and an ACL check interval, on top of the
 * connection and username domain, suffix and prefix settings of AbstractLdapSourceConfig. The map
 * constructor applies defaults for missing keys, and fromPersistedResource fills that map from a
 * stored resource. toPersistedProps writes the same keys back, and toPersistedResource stores them
 * under resource type mqttauthconfig. setField changes one field by key after passing it to the
 * base class.
 */
package com.valsaria.chariot.api.model.auth;

import com.valsaria.chariot.api.model.PersistedResource;
import com.valsaria.chariot.api.model.ResourceMeta;
import com.fasterxml.jackson.annotation.JsonFilter;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * The annotation value repeats FILTER_ID and must stay equal to it for a filter registered under
 * that id to apply.
 */
@JsonFilter("MqttAuthLdapConfig")
public class MqttAuthLdapConfig extends AbstractLdapSourceConfig {

    public static final String FILTER_ID = "MqttAuthLdapConfig";

    public static final String DEBFAULT_CREDS_OBJECT_CLASS = "cls-mqttCredential";

    public static final String DEFAULT_PUB_ATTRIBUTE_NAME = "cls-pubTopicFilter";
    public static final String DEFAULT_SUB_ATTRIBUTE_NAME="cls-subTopicFilter";

    /**
     * 10 * 1000 gives 10000; this is the interval used when aclCheckInterval is missing from a
     * config map or from a persisted resource.
     */
    public static final Long DEFAULT_ACL_CHECK_INTERVAL = Long.valueOf(10 * 1000);

    public static final String RESOURCE_TYPE = "mqttauthconfig";

    public static final String KEY_USERNAME_ATTR_NAME = "usernameAttributeName";
    public static final String KEY_PUB_TOPIC_ATTR_NAME = "pubTopicAttributeName";
    public static final String KEY_SUB_TOPIC_ATTR_NAME = "subTopicAttributeName";
    public static final String KEY_CREDENTIAL_OBJ_CLASSNAME = "credentialObjectClassName";
    public static final String KEY_ACL_CHECK_INTERVAL = "aclCheckInterval";
    public static final String KEY_BASE_DN = "baseDn";

    /**
     * The fields are public, so callers can change them directly without going through setField;
     * usernameAttributeName and baseDn have no default and start as null.
     */
    public String usernameAttributeName;

    public String pubTopicAttributeName = DEFAULT_PUB_ATTRIBUTE_NAME;

    public String subTopicAttributeName = DEFAULT_SUB_ATTRIBUTE_NAME;

    public String credentialObjectClassName = DEBFAULT_CREDS_OBJECT_CLASS;

    public Long aclCheckInterval = DEFAULT_ACL_CHECK_INTERVAL;

    public String baseDn;

    /**
     * Passes RESOURCE_TYPE as the type to the base class together with the connection, cache and
     * username domain, suffix and prefix settings; the six MQTT fields are assigned as given, so a
     * null argument replaces the field's default with null.
     */
    public MqttAuthLdapConfig(String accountId, String name, String sourceType, ResourceMeta resourceMeta,
                              Boolean enabled, String host, String port, Boolean useTls, String sysUsername, String sysPassword,
                              String referral, Integer connectTimeout, Integer readTimeout, Integer cacheTimeout, Boolean enableCache,
                              String usernameAttributeName, String pubTopicAttributeName, String subTopicAttributeName,
                              String credentialObjectClassName, Long aclCheckInterval, String baseDn, String domain, Boolean autoSuffix, Boolean systemSuffixPrefix,
                              String usernameSuffix, String usernamePrefix) {
        super(accountId, name, RESOURCE_TYPE, sourceType, resourceMeta, enabled, host, port, useTls, sysUsername, sysPassword,
                referral, connectTimeout, readTimeout, cacheTimeout, enableCache, domain, autoSuffix, systemSuffixPrefix, usernameSuffix, usernamePrefix);
        this.usernameAttributeName = usernameAttributeName;
        this.pubTopicAttributeName = pubTopicAttributeName;
        this.subTopicAttributeName = subTopicAttributeName;
        this.credentialObjectClassName = credentialObjectClassName;
        this.aclCheckInterval = aclCheckInterval;
        this.baseDn = baseDn;
    }

    /**
     * The base class takes its own keys from the map plus RESOURCE_TYPE. Defaults apply only to
     * keys with no mapping, and aclCheckInterval is cast to Long, so an interval held as an
     * Integer, such as 10000, throws ClassCastException here.
     */
    public MqttAuthLdapConfig(Map<String, Object> configMap) {
        super(configMap, RESOURCE_TYPE);
        this.usernameAttributeName = (String)configMap.get(KEY_USERNAME_ATTR_NAME);
        this.pubTopicAttributeName = (String)configMap.getOrDefault(KEY_PUB_TOPIC_ATTR_NAME,DEFAULT_PUB_ATTRIBUTE_NAME);
        this.subTopicAttributeName = (String)configMap.getOrDefault(KEY_SUB_TOPIC_ATTR_NAME,DEFAULT_SUB_ATTRIBUTE_NAME);
        this.credentialObjectClassName = (String)configMap.getOrDefault(KEY_CREDENTIAL_OBJ_CLASSNAME,DEBFAULT_CREDS_OBJECT_CLASS);
        this.aclCheckInterval = (Long)configMap.getOrDefault(KEY_ACL_CHECK_INTERVAL,DEFAULT_ACL_CHECK_INTERVAL);
        this.baseDn = (String)configMap.get(KEY_BASE_DN);
    }



    /**
     * @return the usernameAttributeName
     */
    public String getUsernameAttributeName() {
        return this.usernameAttributeName;
    }

    /**
     * @return the pubTopicAttributeName
     */
    public String getPubTopicAttributeName() {
        return this.pubTopicAttributeName;
    }

    /**
     * @return the subTopicAttributeName
     */
    public String getSubTopicAttributeName() {
        return this.subTopicAttributeName;
    }

    /**
     * @return the credentialObjectClassName
     */
    public String getCredentialObjectClassName() {
        return this.credentialObjectClassName;
    }

    /**
     * @return the aclCheckInterval
     */
    public Long getAclCheckInterval() {
        return this.aclCheckInterval;
    }

    /**
     * @return the baseDn
     */
    public String getBaseDn() {
        return this.baseDn;
    }

    @Override
    public Collection<String> getReferencedRoles() {
        // This config does not reference any roles.
        return Collections.<String>emptyList();
    }

    /**
     * Unlike the map constructor, the interval is parsed from value.toString(), so an Integer, a
     * Long or a numeric String such as "5000" all give 5000L. A non-numeric string throws
     * NumberFormatException and a null value throws NullPointerException. Names handled by the
     * base class also reach the trace message.
     */
    @Override
    public void setField(String name, Object value) {
        super.setField(name, value);

        if (KEY_USERNAME_ATTR_NAME.equals(name)) {
            this.usernameAttributeName = (String)value;
        } else if (KEY_PUB_TOPIC_ATTR_NAME.equals(name)) {
            this.pubTopicAttributeName = (String)value;
        } else if (KEY_SUB_TOPIC_ATTR_NAME.equals(name)) {
            this.subTopicAttributeName = (String)value;
        } else if (KEY_CREDENTIAL_OBJ_CLASSNAME.equals(name)) {
            this.credentialObjectClassName = (String)value;
        } else if (KEY_ACL_CHECK_INTERVAL.equals(name)) {
            this.aclCheckInterval = Long.parseLong(value.toString());
        } else if (KEY_BASE_DN.equals(name)) {
            this.baseDn = (String)value;
        } else {
            logger.trace("Ignoring unknown MqttAuthLdapConfig field {}", name);
        }
    }

    /**
     * Extends the base properties with the six MQTT keys; toPersistedResource wraps this map, and
     * fromPersistedResource reads the same keys back.
     */
    @Override
    public Map<String,Object> toPersistedProps() {
        Map<String, Object> properties  = super.toPersistedProps();

        properties.put(KEY_USERNAME_ATTR_NAME, getUsernameAttributeName());
        properties.put(KEY_PUB_TOPIC_ATTR_NAME, getPubTopicAttributeName());
        properties.put(KEY_SUB_TOPIC_ATTR_NAME, getSubTopicAttributeName());
        properties.put(KEY_CREDENTIAL_OBJ_CLASSNAME, getCredentialObjectClassName());
        properties.put(KEY_ACL_CHECK_INTERVAL, getAclCheckInterval());
        properties.put(KEY_BASE_DN, getBaseDn());

        return properties;
    }

    @Override
    public PersistedResource<String> toPersistedResource() {
        // Unlike LdapSourceConfig, the stored resource type is RESOURCE_TYPE, mqttauthconfig.
        return new PersistedResource<String>(getId(), RESOURCE_TYPE,toPersistedProps());
    }

    public static MqttAuthLdapConfig fromPersistedResource(PersistedResource<String> persistedResource) {
        // A null resource is logged and yields null.
        if(persistedResource == null) {
            logger.error("Persisted resource is null");
            return null;
        }
        logger.trace("MqttAuthLdapConfig resource properties: {}", persistedResource.getProperties());

        Map<String, Object> persistedProps = persistedResource.getProperties();

        Map<String, Object> configProps = AbstractLdapSourceConfig.propertiesFromPersistedAbstractLdapSourceConfig(persistedResource);

        // Keys are put even when absent from storage; the pub and sub topic attributes, the
        // credential class and the interval then take their defaults.
        configProps.put(KEY_USERNAME_ATTR_NAME, (String)persistedProps.get(KEY_USERNAME_ATTR_NAME));
        configProps.put(KEY_PUB_TOPIC_ATTR_NAME, (String)persistedProps.getOrDefault(KEY_PUB_TOPIC_ATTR_NAME, DEFAULT_PUB_ATTRIBUTE_NAME));
        configProps.put(KEY_SUB_TOPIC_ATTR_NAME, (String)persistedProps.getOrDefault(KEY_SUB_TOPIC_ATTR_NAME, DEFAULT_SUB_ATTRIBUTE_NAME));
        configProps.put(KEY_CREDENTIAL_OBJ_CLASSNAME, (String)persistedProps.getOrDefault(KEY_CREDENTIAL_OBJ_CLASSNAME, DEBFAULT_CREDS_OBJECT_CLASS));
        // The stored interval is cast to Long, so a value held as Integer throws
        // ClassCastException; a key stored with a null value stays null, since getOrDefault
        // substitutes only for absent keys.
        configProps.put(KEY_ACL_CHECK_INTERVAL, (Long)persistedProps.getOrDefault(KEY_ACL_CHECK_INTERVAL, DEFAULT_ACL_CHECK_INTERVAL));
        configProps.put(KEY_BASE_DN, (String)persistedProps.get(KEY_BASE_DN));

        return new MqttAuthLdapConfig(configProps);
    }
}
