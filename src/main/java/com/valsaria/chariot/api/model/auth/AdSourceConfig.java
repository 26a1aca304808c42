/*
 * Holds the settings for an Active Directory authentication source: where and how to search for
 * users and groups, which attributes carry the account name, full name and group membership, and a
 * text mapping from groups to roles. Instances come from the full-argument constructor, from a
 * key/value map, or from a stored record through fromPersistedResource, which builds a map and
 * hands it to the map constructor. After creation, setField changes one setting by key.
 * toPersistedResource writes every setting back under the same keys, and getReferencedRoles reads
 * the role names out of the group mapping.
 */
package com.valsaria.chariot.api.model.auth;

import com.valsaria.chariot.api.model.PersistedResource;
import com.valsaria.chariot.api.model.ResourceMeta;
import com.valsaria.chariot.common.util.LdapUtils;
import com.fasterxml.jackson.annotation.JsonFilter;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * When instances are serialized, Jackson applies the property filter registered under FILTER_ID,
 * so which fields appear in the JSON depends on the filter configured on the mapper.
 */
@JsonFilter(AdSourceConfig.FILTER_ID)
public class AdSourceConfig extends AbstractLdapSourceConfig {

    static final Logger logger = LoggerFactory.getLogger(AdSourceConfig.class);
    public static final String FILTER_ID = "adSourceConfigFilter";

    public static final String SOURCE_TYPE = "ad";

    /**
     * The search filter keeps a {0} slot for a single account name, while the list filter below
     * uses * so it matches every user object that has any sAMAccountName.
     */
    public static final String DEFAULT_VALUE_USER_SEARCH_FILTER = "(&(objectClass=user)(sAMAccountName={0}))";
    public static final String DEFAULT_VALUE_USER_LIST_FILTER = "(&(objectClass=user)(sAMAccountName=*))";
    public static final String DEFAULT_VALUE_USER_NAME_ATTRIBUTE = "sAMAccountName";
    public static final String DEFAULT_VALUE_USER_FULL_NAME_ATTRIBUTE = "name";
    public static final String DEFAULT_VALUE_USER_GROUP_ATTRIBUTE = "memberOf";
    public static final String DEFAULT_VALUE_GROUP_SEARCH_FILTER = "(objectClass=group)";
    public static final String DEFAULT_VALUE_GROUP_NAME_ATTRIBUTE = "cn";

    /**
     * The map constructor, setField, toPersistedResource and fromPersistedResource all use these
     * keys, so renaming one in only some of those places breaks the round trip between an object
     * and its stored record.
     */
    public static final String KEY_USER_SEARCH_BASE = "userSearchBase";
    public static final String KEY_USER_SEARCH_FILTER = "userSearchFilter";
    public static final String KEY_USER_LIST_FILTER = "userListFilter";
    public static final String KEY_USER_NAME_ATTRIBUTE = "userNameAttribute";
    public static final String KEY_USER_FULL_NAME_ATTRIBUTE = "userFullNameAttribute";
    public static final String KEY_USER_GROUP_ATTRIBUTE = "userGroupAttribute";
    public static final String KEY_GROUP_SEARCH_BASE = "groupSearchBase";
    public static final String KEY_GROUP_SEARCH_FILTER = "groupSearchFilter";
    public static final String KEY_GROUP_NAME_ATTRIBUTE = "groupNameAttribute";
    /**
     * This holds the same text as the constant in AuthSourceConfig, and inside this class it hides
     * that one.
     */
    public static final String KEY_GROUP_TO_ROLE_MAPPING = "groupToRoleMapping";

    /**
     * The two search bases and the group-to-role mapping have no default and stay null unless
     * supplied; the other settings start from the AD defaults above.
     */
    private String userSearchBase;
    private String userSearchFilter = DEFAULT_VALUE_USER_SEARCH_FILTER;
    private String userListFilter = DEFAULT_VALUE_USER_LIST_FILTER;
    private String userNameAttribute = DEFAULT_VALUE_USER_NAME_ATTRIBUTE;
    private String userFullNameAttribute = DEFAULT_VALUE_USER_FULL_NAME_ATTRIBUTE;
    private String userGroupAttribute = DEFAULT_VALUE_USER_GROUP_ATTRIBUTE;

    private String groupSearchBase;
    private String groupSearchFilter = DEFAULT_VALUE_GROUP_SEARCH_FILTER;
    private String groupNameAttribute = DEFAULT_VALUE_GROUP_NAME_ATTRIBUTE;
    private String groupToRoleMapping;
    
    /**
     * Every argument is assigned as given, after the field initializers have run, so a null filter
     * or attribute passed here replaces its default with null instead of keeping it.
     */
    public AdSourceConfig(String accountId, String name, String sourceType, ResourceMeta resourceMeta,
   		 Boolean enabled, 
            String host, String port, Boolean useTls, String sysUsername,
            String sysPassword, String referral, Integer connectTimeout, Integer readTimeout, 
            Integer cacheTimeout, Boolean enableCache, String domain, String userSearchBase, 
            String userSearchFilter, String userListFilter, String userNameAttribute, String userFullNameAttribute,
            String userGroupAttribute, String groupSearchBase, String groupSearchFilter,
            String groupNameAttribute, String groupToRoleMapping, Boolean autoSuffix, 
            Boolean systemSuffixPrefix, String usernameSuffix, String usernamePrefix) {

        super(accountId, name, sourceType, resourceMeta, enabled, host, port, 
                useTls, sysUsername, sysPassword, referral, connectTimeout, readTimeout, cacheTimeout, enableCache, 
                domain, autoSuffix, systemSuffixPrefix, usernameSuffix, usernamePrefix);
        this.userSearchBase = userSearchBase;
        this.userSearchFilter = userSearchFilter;
        this.userListFilter = userListFilter;
        this.userNameAttribute = userNameAttribute;
        this.userFullNameAttribute = userFullNameAttribute;
        this.userGroupAttribute = userGroupAttribute;
        this.groupSearchBase = groupSearchBase;
        this.groupSearchFilter = groupSearchFilter;
        this.groupNameAttribute = groupNameAttribute;
        this.groupToRoleMapping = groupToRoleMapping;
    }

    public AdSourceConfig(Map<String, Object> configMap) {
        super(configMap);

        // The search bases and the mapping use a plain get, so a missing key gives null. The other
        // keys use getOrDefault: a missing userSearchFilter yields the default, but a key that is
        // present with a null value stays null. Any value that is not a String fails the cast with
        // ClassCastException.
        this.userSearchBase = (String) configMap.get(KEY_USER_SEARCH_BASE);
        this.userSearchFilter = (String) configMap.getOrDefault(KEY_USER_SEARCH_FILTER, DEFAULT_VALUE_USER_SEARCH_FILTER);
        this.userListFilter = (String) configMap.getOrDefault(KEY_USER_LIST_FILTER, DEFAULT_VALUE_USER_LIST_FILTER);
        this.userNameAttribute = (String) configMap.getOrDefault(KEY_USER_NAME_ATTRIBUTE, DEFAULT_VALUE_USER_NAME_ATTRIBUTE);
        this.userFullNameAttribute = (String) configMap.getOrDefault(KEY_USER_FULL_NAME_ATTRIBUTE, DEFAULT_VALUE_USER_FULL_NAME_ATTRIBUTE);
        this.userGroupAttribute = (String) configMap.getOrDefault(KEY_USER_GROUP_ATTRIBUTE, DEFAULT_VALUE_USER_GROUP_ATTRIBUTE);

        this.groupSearchBase = (String) configMap.get(KEY_GROUP_SEARCH_BASE);
        this.groupSearchFilter = (String) configMap.getOrDefault(KEY_GROUP_SEARCH_FILTER, DEFAULT_VALUE_GROUP_SEARCH_FILTER);
        this.groupNameAttribute = (String) configMap.getOrDefault(KEY_GROUP_NAME_ATTRIBUTE, DEFAULT_VALUE_GROUP_NAME_ATTRIBUTE);
        this.groupToRoleMapping = (String) configMap.get(KEY_GROUP_TO_ROLE_MAPPING);
    }

    public String getUserSearchBase() {
        return userSearchBase;
    }

    public String getUserSearchFilter() {
        return userSearchFilter;
    }

    public String getUserListFilter() {
        return userListFilter;
    }

    public String getUserNameAttribute() {
        return userNameAttribute;
    }

    public String getUserFullNameAttribute() {
        return userFullNameAttribute;
    }

    public String getUserGroupAttribute() {
        return userGroupAttribute;
    }

    public String getGroupSearchBase() {
        return groupSearchBase;
    }

    public String getGroupSearchFilter() {
        return groupSearchFilter;
    }

    public String getGroupNameAttribute() {
        return groupNameAttribute;
    }

    public String getGroupToRoleMapping() {
        return groupToRoleMapping;
    }

    @Override
    public void setField(String name, Object value) {

        // The superclass handles its own keys first. The chain below then matches only the AD
        // keys, and any other name is only logged at trace level, so a misspelled key changes
        // nothing and raises no error. A non-String value for an AD key fails the cast.
        super.setField(name, value);

        if (KEY_USER_SEARCH_BASE.equals(name)) {
            this.userSearchBase = (String) value;
        } else if (KEY_USER_SEARCH_FILTER.equals(name)) {
            this.userSearchFilter = (String) value;
        } else if (KEY_USER_LIST_FILTER.equals(name)) {
            this.userListFilter = (String) value;
        } else if (KEY_USER_NAME_ATTRIBUTE.equals(name)) {
            this.userNameAttribute = (String) value;
        } else if (KEY_USER_FULL_NAME_ATTRIBUTE.equals(name)) {
            this.userFullNameAttribute = (String) value;
        } else if (KEY_USER_GROUP_ATTRIBUTE.equals(name)) {
            this.userGroupAttribute = (String) value;
        } else if (KEY_GROUP_SEARCH_BASE.equals(name)) {
            this.groupSearchBase = (String) value;
        } else if (KEY_GROUP_SEARCH_FILTER.equals(name)) {
            this.groupSearchFilter = (String) value;
        } else if (KEY_GROUP_NAME_ATTRIBUTE.equals(name)) {
            this.groupNameAttribute = (String) value;
        } else if (KEY_GROUP_TO_ROLE_MAPPING.equals(name)) {
            this.groupToRoleMapping = (String) value;
        } else {
            logger.trace("Ignoring unknown AdSourceConfig field {}", name);
        }

    }

    @Override
    public PersistedResource<String> toPersistedResource() {

        // Starts from the superclass property map and adds all ten AD keys, including those whose
        // value is null, so fromPersistedResource can read each one back.
        Map<String, Object> properties = super.toPersistedProps();

        properties.put(KEY_USER_SEARCH_BASE, this.getUserSearchBase());
        properties.put(KEY_USER_SEARCH_FILTER, this.getUserSearchFilter());
        properties.put(KEY_USER_LIST_FILTER, this.getUserListFilter());
        properties.put(KEY_USER_NAME_ATTRIBUTE, this.getUserNameAttribute());
        properties.put(KEY_USER_FULL_NAME_ATTRIBUTE, this.getUserFullNameAttribute());
        properties.put(KEY_USER_GROUP_ATTRIBUTE, this.getUserGroupAttribute());
        properties.put(KEY_GROUP_SEARCH_BASE, this.getGroupSearchBase());
        properties.put(KEY_GROUP_SEARCH_FILTER, this.getGroupSearchFilter());
        properties.put(KEY_GROUP_NAME_ATTRIBUTE, this.getGroupNameAttribute());
        properties.put(KEY_GROUP_TO_ROLE_MAPPING, this.getGroupToRoleMapping());
        // The record is keyed by this config's id and tagged with RESOURCE_TYPE, not with
        // SOURCE_TYPE.
        return new PersistedResource<>(this.getId(), RESOURCE_TYPE, properties);
    }

    public static AdSourceConfig fromPersistedResource(PersistedResource<String> persistedResource) {
        // A null record is logged as an error and yields null rather than an exception, so callers
        // must check the result.
        if (persistedResource == null) {
            logger.error("Persisted resource is null");
            return null;
        }
        logger.trace("AdSourceConfig resource properties: {}", persistedResource.getProperties());
        Map<String, Object> persistedProps = persistedResource.getProperties();
        // Starts from the LDAP base properties and then adds the AD keys; the domain, autoSuffix,
        // usernameSuffix and usernamePrefix entries put below replace anything the helper stored
        // under those keys.
        Map<String, Object> configProps = propertiesFromPersistedAbstractLdapSourceConfig(persistedResource);
        // Each key is put even when the stored value is null. A filter or attribute key missing
        // from the record takes its default here, since the map constructor would keep a put null.
        configProps.put("domain", (String)persistedProps.get("domain"));
        configProps.put(KEY_USER_SEARCH_BASE, (String)persistedProps.get(KEY_USER_SEARCH_BASE));
        // Example: a record with no userSearchFilter entry gets
        // (&(objectClass=user)(sAMAccountName={0})), while a record that maps userSearchFilter to
        // null passes that null through to the new object.
        configProps.put(KEY_USER_SEARCH_FILTER, (String)persistedProps.getOrDefault(KEY_USER_SEARCH_FILTER, DEFAULT_VALUE_USER_SEARCH_FILTER));
        configProps.put(KEY_USER_LIST_FILTER, (String)persistedProps.getOrDefault(KEY_USER_LIST_FILTER, DEFAULT_VALUE_USER_LIST_FILTER));
        configProps.put(KEY_USER_NAME_ATTRIBUTE, (String)persistedProps.getOrDefault(KEY_USER_NAME_ATTRIBUTE, DEFAULT_VALUE_USER_NAME_ATTRIBUTE));
        configProps.put(KEY_USER_FULL_NAME_ATTRIBUTE, (String)persistedProps.getOrDefault(KEY_USER_FULL_NAME_ATTRIBUTE, DEFAULT_VALUE_USER_FULL_NAME_ATTRIBUTE));
        configProps.put(KEY_USER_GROUP_ATTRIBUTE, (String)persistedProps.getOrDefault(KEY_USER_GROUP_ATTRIBUTE, DEFAULT_VALUE_USER_GROUP_ATTRIBUTE));
        configProps.put(KEY_GROUP_SEARCH_BASE, (String)persistedProps.get(KEY_GROUP_SEARCH_BASE));
        configProps.put(KEY_GROUP_SEARCH_FILTER, (String)persistedProps.getOrDefault(KEY_GROUP_SEARCH_FILTER, DEFAULT_VALUE_GROUP_SEARCH_FILTER));
        configProps.put(KEY_GROUP_NAME_ATTRIBUTE, (String)persistedProps.getOrDefault(KEY_GROUP_NAME_ATTRIBUTE, DEFAULT_VALUE_GROUP_NAME_ATTRIBUTE));
        configProps.put(KEY_GROUP_TO_ROLE_MAPPING, (String)persistedProps.get(KEY_GROUP_TO_ROLE_MAPPING));
        // A stored value of the wrong type fails these casts with ClassCastException, for instance
        // the text "true" in place of a Boolean for autoSuffix.
        configProps.put("autoSuffix", (Boolean)persistedProps.get("autoSuffix"));
        configProps.put("usernameSuffix", (String)persistedProps.get("usernameSuffix"));
        configProps.put("usernamePrefix", (String)persistedProps.get("usernamePrefix"));
        // The map constructor passes configProps to super(configMap) before it reads the AD keys,
        // so the base fields and the AD fields both come from this one map.
        return new AdSourceConfig(configProps);
    }

    @Override
    public String toString() {
        // Includes every AD setting, plus the domain and the username affix settings read through
        // getters. The system password, host and other connection settings are not printed.
        return "AdSourceConfig [" +
        		"domain= "+ getDomain() +
                ", userSearchBase=" + userSearchBase +
                ", userSearchFilter=" + userSearchFilter +
                ", userListFilter=" + userListFilter +
                ", userNameAttribute=" + userNameAttribute +
                ", userFullNameAttribute=" + userFullNameAttribute +
                ", userGroupAttribute=" + userGroupAttribute +
                ", groupSearchBase=" + groupSearchBase +
                ", groupSearchFilter=" + groupSearchFilter +
                ", groupNameAttribute=" + groupNameAttribute +
                ", groupToRoleMapping=" + groupToRoleMapping +
                ", autoSuffix=" + this.getAutoSuffix() +
                ", usernameSuffix=" + this.getUsernameSuffix() +
                ", usernamePrefix=" + this.getUsernamePrefix() +
                "]";
    }

    @Override
    public Collection<String> getReferencedRoles()  {
		// parseGroupToRoleMapping turns the mapping text into a map whose values are role names,
		// and only those values are returned. A role mapped from two groups can therefore appear
		// twice in the collection.
		return LdapUtils.parseGroupToRoleMapping(getGroupToRoleMapping()).values();
	}

}
