/*
 * Holds a user whose id is the username, together with an Acl of subscribe and publish topics. A
 * user can be built from a map whose acl entry is either an Acl or a nested map, and can be
 * updated one field at a time. toPersistedResource flattens each topic list into one
 * comma-separated string. fromPersistedResource splits those strings again and rebuilds the user
 * through the map constructor.
 */
package com.valsaria.chariot.api.model;

import com.valsaria.chariot.common.model.EncryptedField;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serializing needs an ObjectMapper with a filter registered under this id, which equals
 * FILTER_ID.
 */
@JsonFilter("mqttuserFilter")
public class MqttUser extends AbstractAuthorizedResource {
    final static Logger logger = LoggerFactory.getLogger(MqttUser.class);
    public static final String RESOURCE_ID_KEY = "username";
    public static final String FILTER_ID = "mqttuserFilter";
    public static final String RESOURCE_TYPE = "mqttuser";

    public static final String KEY_ACL = "acl";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_ACL_SUBSCRIBE = "acl_subscribe";
    public static final String KEY_ACL_PUBLISH = "acl_publish";

    private Acl acl;

    private MqttUser(String accountName,
                    String username,
                    EncryptedField password,
                    Acl acl,
                    ResourceMeta resourceMeta) {
        super(accountName, username, password, RESOURCE_TYPE, resourceMeta);
        this.acl = acl;
    }

    public MqttUser(Map<String, Object> userMap) {
        super(RESOURCE_TYPE, RESOURCE_ID_KEY, userMap);
        if (userMap.containsKey(KEY_ACL)) {
            // When the map has no acl key, acl stays null.
            this.acl = userMap.get(KEY_ACL) instanceof Acl ? (Acl)userMap.get(KEY_ACL) : new Acl((Map<String, Object>)userMap.get(KEY_ACL));
        }
    }

    @JsonIgnore
    @Override
    public String getIdKey() {
        return RESOURCE_ID_KEY;
    }

    @Override
    public void setField(String name, Object value) {
        // Every name goes to the parent first; only acl is handled here, taking either an Acl or a
        // map to build one from.
        super.setField(name, value);
        if (KEY_ACL.equals(name)) {
            this.acl = (value instanceof Acl) ? (Acl)value : new Acl((Map<String, Object>)value);
        } else {
            logger.trace("Ignoring unknown MqttUser field {}", name);
        }
    }


    @Override
    public PersistedResource<String> toPersistedResource() {
        Map<String, Object> properties = super.toPersistedProps();
        // Topics are joined with plain commas, e.g. a/# and b/+ become "a/#,b/+".
        properties.put(KEY_ACL_SUBSCRIBE, String.join(",", getAcl().getSubscribeTopics()));
        properties.put(KEY_ACL_PUBLISH, String.join(",", getAcl().getPublishTopics()));
        return new PersistedResource<String>(getId(), RESOURCE_TYPE, properties);
    }

    public Acl getAcl() {
        return acl;
    }

    public String getUsername() {
        return getId();
    }


    public static MqttUser fromPersistedResource(PersistedResource<String> persistedResource) {
        if (persistedResource == null) {
            logger.error("Provided resource is null");
            return null;
        }

        logger.trace("MqttUser resourceProperties: {}", persistedResource.getProperties());

        String readString = (String) persistedResource.getProperties().get(KEY_ACL_SUBSCRIBE);
        String writeString = (String) persistedResource.getProperties().get(KEY_ACL_PUBLISH);

        // The username is copied into the new map under the same key that the map constructor
        // passes to the parent as RESOURCE_ID_KEY.
        String username = (String) persistedResource.getProperties().get(KEY_USERNAME);

        Map<String, Object> mqttUserProps = AbstractAuthorizedResource.propertiesFromPersistedResource(persistedResource);
        mqttUserProps.put(KEY_USERNAME, username);
        // Splitting on commas and trimming the whitespace around them turns "a/#, b/+" into a/#
        // and b/+. A missing or blank string gives an empty topic list rather than a list holding
        // one empty topic.
        mqttUserProps.put(KEY_ACL, new Acl.AclBuilder()
                                    .subscribeTopics(readString != null && !readString.isBlank() ? readString.split("\\s*,\\s*") : new String[0])
                                    .publishTopics(writeString != null && !writeString.isBlank() ? writeString.split("\\s*,\\s*") : new String[0])
                                    .build());

        return new MqttUser(mqttUserProps);
    }
}
