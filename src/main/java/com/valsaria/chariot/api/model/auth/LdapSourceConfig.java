/*
 * Holds the settings for an LDAP authentication source: where and how to search for users and
 * groups, and how groups map to roles, on top of the connection settings kept by
 * AbstractLdapSourceConfig. Instances come from the positional constructor, from a key/value map,
 * or from a stored PersistedResource through fromPersistedResource. That method merges the base
 * properties with this class's keys and hands them to the map constructor. toPersistedResource
 * writes the same KEY_ names back, so the key constants must stay identical on both paths for a
 * round trip to keep every field. setField updates one field by key after the base class has seen
 * it.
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
 * The annotation value repeats FILTER_ID; both strings must stay equal for a Jackson filter
 * registered under FILTER_ID to apply to this class.
 */
@JsonFilter("ldapSourceConfigFilter")
public class LdapSourceConfig extends AbstractLdapSourceConfig {

    static final Logger logger = LoggerFactory.getLogger(AdSourceConfig.class);

    public static final String FILTER_ID = "ldapSourceConfigFilter";

    public static final String SOURCE_TYPE="ldap";

    /**
     * Defaults used as field initialisers and when a key is absent from a config map; they fit a
     * directory whose users are inetOrgPerson entries carrying a uid and whose groups are
     * groupOfNames entries listing members in member.
     */
    public static final String DEFAULT_VALUE_USER_LIST_FILTER = "(&(objectClass=inetOrgPerson)(uid=*))";
    public static final String DEFAULT_VALUE_USER_NAME_ATTRIBUTE = "uid";
    public static final String DEFAULT_VALUE_GROUP_NAME_ATTRIBUTE = "cn";
    public static final String DEFAULT_VALUE_GROUP_MEMBER_ATTRIBUTE = "member";
    public static final String DEFAULT_VALUE_GROUP_SEARCH_FILTER = "(objectClass=groupOfNames)";
    public static final String DEFAULT_VALUE_USER_FULL_NAME_ATTRIBUTE = "cn";

    /**
     * Key names shared by the map constructor, setField, toPersistedResource and
     * fromPersistedResource; renaming one means data stored under the old name is no longer read
     * back.
     */
    public static final String KEY_USER_SEARCH_BASE = "userSearchBase";
    public static final String KEY_USER_LIST_FILTER = "userListFilter";
    public static final String KEY_USER_NAME_ATTRIBUTE = "userNameAttribute";
    public static final String KEY_USER_FULL_NAME_ATTRIBUTE="userFullNameAttribute";
    public static final String KEY_USER_DN_TEMPLATE = "userDnTemplate";
    public static final String KEY_GROUP_SEARCH_BASE = "groupSearchBase";
    public static final String KEY_GROUP_SEARCH_FILTER = "groupSearchFilter";
    public static final String KEY_GROUP_NAME_ATTRIBUTE = "groupNameAttribute";
    public static final String KEY_GROUP_MEMBER_ATTRIBUTE = "groupMemberAttribute";
    public static final String KEY_GROUP_MEMBER_DN_TEMPLATE = "groupMemberDnTemplate";

    public static final String KEY_GROUP_TO_ROLE_MAPPING = "groupToRoleMapping";

    private String userSearchBase;
    /**
     * The initialisers matter only until a constructor body runs: both constructors assign every
     * field, so the positional one stores a null argument as null, and the map one applies a
     * default only when the key is missing.
     */
    private String userListFilter = DEFAULT_VALUE_USER_LIST_FILTER;
    private String userNameAttribute = DEFAULT_VALUE_USER_NAME_ATTRIBUTE;
    private String userFullNameAttribute = DEFAULT_VALUE_USER_FULL_NAME_ATTRIBUTE;
    private String userDnTemplate;
    private String groupSearchBase;
    private String groupSearchFilter = DEFAULT_VALUE_GROUP_SEARCH_FILTER;
    private String groupNameAttribute = DEFAULT_VALUE_GROUP_NAME_ATTRIBUTE;
    private String groupMemberAttribute = DEFAULT_VALUE_GROUP_MEMBER_ATTRIBUTE;
    private String groupToRoleMapping;
    private String groupMemberDnTemplate;

    /**
     * The base class receives accountId, name, sourceType, resourceMeta, enabled and the
     * connection, credential, timeout and cache settings; each LDAP field is then assigned exactly
     * as given, so passing null leaves it null instead of taking its default.
     */
    public LdapSourceConfig(String accountId, String name, String type, String sourceType, ResourceMeta resourceMeta, Boolean enabled,
                            String host, String port, Boolean useTls, String sysUsername, String sysPassword, String referral, Integer connectTimeout, Integer readTimeout,
                            Integer cacheTimeout, Boolean enableCache, String userSearchBase, String userListFilter, String userNameAttribute, String userFullNameAttribute,
                            String userDnTemplate, String groupSearchBase, String groupSearchFilter, String groupNameAttribute, String groupMemberAttribute,
                            String groupMemberDnTemplate, String groupToRoleMapping) {
        super(accountId, name, sourceType, resourceMeta, enabled, host, port, useTls, sysUsername, sysPassword, referral, connectTimeout, readTimeout, cacheTimeout, enableCache);
        this.userSearchBase = userSearchBase;
        this.userListFilter =userListFilter;
        this.userNameAttribute=userNameAttribute;
        this.userFullNameAttribute=userFullNameAttribute;
        this.userDnTemplate=userDnTemplate;
        this.groupSearchBase=groupSearchBase;
        this.groupSearchFilter=groupSearchFilter;
        this.groupNameAttribute=groupNameAttribute;
        this.groupMemberAttribute=groupMemberAttribute;
        this.groupMemberDnTemplate=groupMemberDnTemplate;
        this.groupToRoleMapping=groupToRoleMapping;
    }

    /**
     * The base class reads its own keys from the same map first. getOrDefault falls back only when
     * a key has no mapping: a map with userNameAttribute mapped to null yields null, while a map
     * without that key yields uid. Each value is cast to String, so a value of another type throws
     * ClassCastException.
     */
    public LdapSourceConfig(Map<String, Object> configMap) {
        super(configMap);
        this.userSearchBase = (String)configMap.get(KEY_USER_SEARCH_BASE);
        this.userListFilter = (String)configMap.getOrDefault(KEY_USER_LIST_FILTER,DEFAULT_VALUE_USER_LIST_FILTER);
        this.userNameAttribute = (String)configMap.getOrDefault(KEY_USER_NAME_ATTRIBUTE,DEFAULT_VALUE_USER_NAME_ATTRIBUTE);
        this.userFullNameAttribute = (String)configMap.getOrDefault(KEY_USER_FULL_NAME_ATTRIBUTE,DEFAULT_VALUE_USER_FULL_NAME_ATTRIBUTE);
        this.userDnTemplate = (String)configMap.get(KEY_USER_DN_TEMPLATE);
        this.groupSearchBase = (String)configMap.get(KEY_GROUP_SEARCH_BASE);
        this.groupSearchFilter = (String)configMap.getOrDefault(KEY_GROUP_SEARCH_FILTER, DEFAULT_VALUE_GROUP_SEARCH_FILTER);
        this.groupNameAttribute = (String)configMap.getOrDefault(KEY_GROUP_NAME_ATTRIBUTE, DEFAULT_VALUE_GROUP_NAME_ATTRIBUTE);
        this.groupMemberAttribute = (String)configMap.getOrDefault(KEY_GROUP_MEMBER_ATTRIBUTE, DEFAULT_VALUE_GROUP_MEMBER_ATTRIBUTE);
        this.groupToRoleMapping = (String)configMap.get(KEY_GROUP_TO_ROLE_MAPPING);
        this.groupMemberDnTemplate=(String)configMap.get(KEY_GROUP_MEMBER_DN_TEMPLATE);
    }

    /**
     * @return the userSearchBase
     */
    public String getUserSearchBase() {
        return this.userSearchBase;
    }

    /**
     * @return the userListFilter
     */
    public String getUserListFilter() {
        return this.userListFilter;
    }

    /**
     * @return the userNameAttribute
     */
    public String getUserNameAttribute() {
        return this.userNameAttribute;
    }

    /**
     * @return the userFullNameAttribute
     */
    public String getUserFullNameAttribute() {
        return this.userFullNameAttribute;
    }

    /**
     * @return the userDnTemplate
     */
    public String getUserDnTemplate() {
        return this.userDnTemplate;
    }

    /**
     * @return the groupSearchBase
     */
    public String getGroupSearchBase() {
        return this.groupSearchBase;
    }

    /**
     * @return the groupSearchFilter
     */
    public String getGroupSearchFilter() {
        return this.groupSearchFilter;
    }

    /**
     * @return the groupNameAttribute
     */
    public String getGroupNameAttribute() {
        return this.groupNameAttribute;
    }

    /**
     * @return the groupMemberAttribute
     */
    public String getGroupMemberAttribute() {
        return this.groupMemberAttribute;
    }

    /**
     * @return the groupMemberDnTemplate
     */
    public String getGroupMemberDnTemplate() {
        return this.groupMemberDnTemplate;
    }

    /**
     * @return the groupToRoleMapping
     */
    public String getGroupToRoleMapping() {
        return this.groupToRoleMapping;
    }

    /**
     * Roles are the values of the map that LdapUtils parses from the groupToRoleMapping string;
     * the group side of each pair is dropped, and the result is that map's values view.
     */
    @Override
    public Collection<String> getReferencedRoles() {
        return LdapUtils.parseGroupToRoleMapping(getGroupToRoleMapping()).values();
    }

    /**
     * The base class sees every name first; a name it handles matches nothing below and so also
     * reaches the trace message as ignored. Each value is cast to String, so null clears the field
     * rather than restoring its default, and a value of another type throws ClassCastException.
     */
    @Override
    public void setField(String name, Object value) {
        super.setField(name, value);

        if (KEY_USER_SEARCH_BASE.equals(name)) {
            this.userSearchBase = (String)value;
        } else if (KEY_USER_LIST_FILTER.equals(name)) {
            this.userListFilter = (String)value;
        } else if (KEY_USER_NAME_ATTRIBUTE.equals(name)) {
            this.userNameAttribute = (String)value;
        } else if (KEY_USER_FULL_NAME_ATTRIBUTE.equals(name)) {
            this.userFullNameAttribute = (String)value;
        } else if (KEY_USER_DN_TEMPLATE.equals(name)) {
            this.userDnTemplate = (String)value;
        } else if (KEY_GROUP_SEARCH_BASE.equals(name)) {
            this.groupSearchBase = (String)value;
        } else if (KEY_GROUP_SEARCH_FILTER.equals(name)) {
            this.groupSearchFilter = (String)value;
        } else if (KEY_GROUP_NAME_ATTRIBUTE.equals(name)) {
            this.groupNameAttribute = (String)value;
        } else if (KEY_GROUP_MEMBER_ATTRIBUTE.equals(name)) {
            this.groupMemberAttribute = (String)value;
        } else if (KEY_GROUP_MEMBER_DN_TEMPLATE.equals(name)) {
            this.groupMemberDnTemplate = (String)value;
        } else if (KEY_GROUP_TO_ROLE_MAPPING.equals(name)) {
            this.groupToRoleMapping = (String)value;
        } else {
            logger.trace("Ignoring unknown LdapSourceConfig field {}", name);
        }
    }

    @Override
    public PersistedResource<String> toPersistedResource() {
        // Starts from the base class's properties, so the connection settings are stored alongside
        // the eleven LDAP keys below, which fromPersistedResource reads back under the same names.
        Map<String, Object> properties  = super.toPersistedProps();

        properties.put(KEY_USER_SEARCH_BASE, getUserSearchBase());
        properties.put(KEY_USER_LIST_FILTER, getUserListFilter());
        properties.put(KEY_USER_NAME_ATTRIBUTE, getUserNameAttribute());
        properties.put(KEY_USER_FULL_NAME_ATTRIBUTE, getUserFullNameAttribute());
        properties.put(KEY_USER_DN_TEMPLATE, getUserDnTemplate());
        properties.put(KEY_GROUP_SEARCH_BASE, getGroupSearchBase());
        properties.put(KEY_GROUP_SEARCH_FILTER, getGroupSearchFilter());
        properties.put(KEY_GROUP_NAME_ATTRIBUTE, getGroupNameAttribute());
        properties.put(KEY_GROUP_MEMBER_ATTRIBUTE, getGroupMemberAttribute());
        properties.put(KEY_GROUP_MEMBER_DN_TEMPLATE, getGroupMemberDnTemplate());
        properties.put(KEY_GROUP_TO_ROLE_MAPPING, getGroupToRoleMapping());


        // The resource type is the fixed string authsource; the id comes from getId.
        return new PersistedResource<String>(getId(), "authsource", properties);
    }

    public static LdapSourceConfig fromPersistedResource(PersistedResource<String> persistedResource) {
        // A null resource is logged and yields null, so callers must check the result before using
        // it.
        if(persistedResource == null) {
            logger.error("Persisted resource is null");
            return null;
        }
        logger.trace("LdapSourceConfig resource properties: {}", persistedResource.getProperties());

        Map<String, Object> persistedProps = persistedResource.getProperties();

        // The base helper builds a map holding the connection settings; the LDAP keys are added to
        // that same map before it goes to the map constructor.
        Map<String, Object> configProps = AbstractLdapSourceConfig.propertiesFromPersistedAbstractLdapSourceConfig(persistedResource);

        // Each lookup uses plain get, so a property missing from storage is put as a null mapping;
        // getOrDefault in the map constructor returns its default only when no mapping exists, so
        // such a field is restored as null, not as its default.
        configProps.put(KEY_USER_SEARCH_BASE, (String)persistedProps.get(KEY_USER_SEARCH_BASE));
        configProps.put(KEY_USER_LIST_FILTER, (String)persistedProps.get(KEY_USER_LIST_FILTER));
        configProps.put(KEY_USER_NAME_ATTRIBUTE, (String)persistedProps.get(KEY_USER_NAME_ATTRIBUTE));
        configProps.put(KEY_USER_FULL_NAME_ATTRIBUTE, (String)persistedProps.get(KEY_USER_FULL_NAME_ATTRIBUTE));
        configProps.put(KEY_USER_DN_TEMPLATE, (String)persistedProps.get(KEY_USER_DN_TEMPLATE));
        configProps.put(KEY_GROUP_SEARCH_BASE, (String)persistedProps.get(KEY_GROUP_SEARCH_BASE));
        configProps.put(KEY_GROUP_SEARCH_FILTER, (String)persistedProps.get(KEY_GROUP_SEARCH_FILTER));
        configProps.put(KEY_GROUP_NAME_ATTRIBUTE, (String)persistedProps.get(KEY_GROUP_NAME_ATTRIBUTE));
        configProps.put(KEY_GROUP_MEMBER_ATTRIBUTE, (String)persistedProps.get(KEY_GROUP_MEMBER_ATTRIBUTE));
        configProps.put(KEY_GROUP_MEMBER_DN_TEMPLATE, (String)persistedProps.get(KEY_GROUP_MEMBER_DN_TEMPLATE));
        configProps.put(KEY_GROUP_TO_ROLE_MAPPING, (String)persistedProps.get(KEY_GROUP_TO_ROLE_MAPPING));

        return new LdapSourceConfig(configProps);
    }

    @Override
    public String toString() {
        // Lists only the LDAP search fields declared in this class; the base class's connection
        // and credential settings are not included.
        return "LdapSourceConfig [userSearchBase=" + userSearchBase + ", userListFilter=" + userListFilter
                + ", userNameAttribute=" + userNameAttribute + ", userFullNameAttribute=" + userFullNameAttribute +", userDnTemplate=" + userDnTemplate + ", groupSearchBase="
                + groupSearchBase + ", groupSearchFilter=" + groupSearchFilter + ", groupNameAttribute="
                + groupNameAttribute + ", groupMemberDnTemplate="+groupMemberDnTemplate+", groupMemberAttribute=" + groupMemberAttribute + ", groupToRoleMapping="
                + groupToRoleMapping + "]";
    }
}
