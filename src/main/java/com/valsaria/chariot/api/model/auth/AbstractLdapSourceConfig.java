/*
 * Holds the connection, service-account, timeout, cache and username-affix settings of a directory
 * auth source, and moves them between constructor arguments, a property map, single-field updates
 * and persisted form. Values come either from constructors or from initMembers, which reads a map
 * and falls back to the DEFAULT_VALUE constants when a key is absent. setField changes one key
 * after the parent has seen it, and toPersistedProps writes every field back. All of these paths,
 * plus propertiesFromPersistedAbstractLdapSourceConfig, use the same KEY constants, so a stored
 * map can be read back into a config. getUrl derives the connection address from useTls, host and
 * port.
 */
package com.valsaria.chariot.api.model.auth;

import com.valsaria.chariot.api.model.PersistedResource;
import com.valsaria.chariot.api.model.ResourceMeta;
import com.valsaria.common.util.StringUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The AbstractLdapSourceConfig represents an external auth source configuration
 * with simple authentication (username + password). For example: AD, LDAP auth
 * sources that follow conventional authentication.
 *
 */
public abstract class AbstractLdapSourceConfig extends AuthSourceConfig {

    /**
     * Package-private rather than private, so other classes in this package can log through it
     * too.
     */
    static final Logger logger = LoggerFactory.getLogger(AbstractLdapSourceConfig.class);

    public static final String DEFAULT_VALUE_HOST = "localhost";
    /**
     * The port is kept as a String, and getUrl joins it into the address without conversion.
     */
    public static final String DEFAULT_VALUE_PORT = "389";
    public static final Boolean DEFAULT_VALUE_USE_TLS = false;
    public static final String DEFAULT_VALUE_REFERRAL = "follow";
    public static final Integer DEFAULT_VALUE_CONNECT_TIMEOUT = 10000;
    public static final Integer DEFAULT_VALUE_READ_TIMEOUT = 5000;
    public static final Integer DEFAULT_VALUE_CACHE_TIMEOUT = 300000;
    public static final Boolean DEFAULT_VALUE_ENABLE_CACHE = true;
    public static final Boolean DEFAULT_VALUE_AUTO_SUFFIX = true;
    public static final Boolean DEFAULT_VALUE_SYSTEM_SUFFIX_PREFIX = true;
    /**
     * Empty-string defaults mean a map without affix keys yields "" for the prefix and suffix, not
     * null.
     */
    public static final String DEFAULT_VALUE_USERNAME_SUFFIX = "";
    public static final String DEFAULT_VALUE_USERNAME_PREFIX = "";

    /**
     * These key strings are shared by initMembers, setField, toPersistedProps and
     * propertiesFromPersistedAbstractLdapSourceConfig. Renaming one changes the stored key, and
     * previously stored values under the old name would no longer be read.
     */
    public static final String KEY_DOMAIN = "domain";
    public static final String KEY_HOST = "host";
    public static final String KEY_PORT = "port";
    public static final String KEY_USE_TLS = "useTls";
    public static final String KEY_SYS_USERNAME = "sysUsername";
    public static final String KEY_SYS_PASSWORD = "sysPassword";
    public static final String KEY_SYS_PASSWORD_CONFIRM = "sysPasswordConfirm";
    public static final String KEY_REFERRAL = "referral";
    public static final String KEY_CONNECT_TIMEOUT = "connectTimeout";
    public static final String KEY_READ_TIMEOUT = "readTimeout";
    public static final String KEY_CACHE_TIMEOUT = "cacheTimeout";
    public static final String KEY_ENABLE_CACHE = "enableCache";
    public static final String KEY_AUTO_SUFFIX = "autoSuffix";
    public static final String KEY_SYSTEM_SUFFIX_PREFIX = "systemSuffixPrefix";
    public static final String KEY_USERNAME_SUFFIX = "usernameSuffix";
    public static final String KEY_USERNAME_PREFIX = "usernamePrefix";

    /**
     * domain, sysUsername and sysPassword have no default, so they stay null unless a constructor,
     * the map or setField supplies them.
     */
    private String domain;
    private String host = DEFAULT_VALUE_HOST;
    private String port = DEFAULT_VALUE_PORT;
    private Boolean useTls = DEFAULT_VALUE_USE_TLS;
    private String sysUsername;
    private String sysPassword;
    private String referral = DEFAULT_VALUE_REFERRAL;
    private Integer connectTimeout = DEFAULT_VALUE_CONNECT_TIMEOUT;
    private Integer readTimeout = DEFAULT_VALUE_READ_TIMEOUT;
    private Integer cacheTimeout = DEFAULT_VALUE_CACHE_TIMEOUT;
    private Boolean enableCache = DEFAULT_VALUE_ENABLE_CACHE;
    private Boolean autoSuffix = DEFAULT_VALUE_AUTO_SUFFIX;
    private Boolean systemSuffixPrefix = DEFAULT_VALUE_SYSTEM_SUFFIX_PREFIX;
    private String usernameSuffix = DEFAULT_VALUE_USERNAME_SUFFIX;
    private String usernamePrefix = DEFAULT_VALUE_USERNAME_PREFIX;

    /**
     * Takes no domain, suffix or prefix, so domain stays null and both affixes keep their ""
     * initializers. Field initializers run after super returns but before this body, so any null
     * argument replaces the matching default rather than falling back to it.
     */
    public AbstractLdapSourceConfig(String accountId, String name, String sourceType, ResourceMeta resourceMeta, Boolean enabled,
            String host, String port, Boolean useTls,
            String sysUsername, String sysPassword, String referral, Integer connectTimeout, Integer readTimeout, 
            Integer cacheTimeout, Boolean enableCache) {
        super(accountId, name, sourceType, enabled, resourceMeta);

        this.host = host;
        this.port = port;
        this.useTls = useTls;

        this.sysUsername = sysUsername;
        this.sysPassword = sysPassword;

        this.referral = referral;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;

        this.cacheTimeout = cacheTimeout;
        this.enableCache = enableCache;

        // Forced to false here even though both defaults are true; only the longer constructors or
        // a map can turn these on.
        this.autoSuffix = false;
        this.systemSuffixPrefix = false;
    }

    /**
     * Assigns every field straight from its argument with no defaulting. A null timeout or flag
     * here stays null, and a null useTls would later fail in getUrl.
     */
    public AbstractLdapSourceConfig(String accountId, String name, String sourceType, ResourceMeta resourceMeta, Boolean enabled,
            String host, String port, Boolean useTls,
            String sysUsername, String sysPassword, String referral, Integer connectTimeout, Integer readTimeout, 
            Integer cacheTimeout, Boolean enableCache,
            String domain, Boolean autoSuffix, Boolean systemSuffixPrefix,
            String usernameSuffix, String usernamePrefix) {

        super(accountId, name, sourceType, enabled, resourceMeta);

        this.domain = domain;
        this.host = host;
        this.port = port;
        this.useTls = useTls;

        this.sysUsername = sysUsername;
        this.sysPassword = sysPassword;

        this.referral = referral;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;

        this.cacheTimeout = cacheTimeout;
        this.enableCache = enableCache;

        this.autoSuffix = autoSuffix;
        this.systemSuffixPrefix = systemSuffixPrefix;
        this.usernameSuffix = usernameSuffix;
        this.usernamePrefix = usernamePrefix;
    }

    /**
     * Same as the previous constructor, except that resourceType is forwarded to the parent's
     * six-argument constructor.
     */
    public AbstractLdapSourceConfig(String accountId, String name, String resourceType, String sourceType, ResourceMeta resourceMeta, Boolean enabled,
            String host, String port, Boolean useTls,
            String sysUsername, String sysPassword, String referral, Integer connectTimeout, Integer readTimeout, 
            Integer cacheTimeout, Boolean enableCache,
            String domain, Boolean autoSuffix, Boolean systemSuffixPrefix,
            String usernameSuffix, String usernamePrefix) {
        super(accountId, name, resourceType, sourceType, enabled, resourceMeta);

        this.domain = domain;
        this.host = host;
        this.port = port;
        this.useTls = useTls;

        this.sysUsername = sysUsername;
        this.sysPassword = sysPassword;

        this.referral = referral;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;

        this.cacheTimeout = cacheTimeout;
        this.enableCache = enableCache;

        this.autoSuffix = autoSuffix;
        this.systemSuffixPrefix = systemSuffixPrefix;
        this.usernameSuffix = usernameSuffix;
        this.usernamePrefix = usernamePrefix;
    }

    /**
     * This class's field initializers have already run when initMembers is called, so the map
     * values win. Because initMembers is public and overridable, a subclass override would run
     * before that subclass's own field initializers.
     */
    public AbstractLdapSourceConfig(Map<String, Object> configMap) {
        super(configMap);
        initMembers(configMap);
    }
    public AbstractLdapSourceConfig(Map<String, Object> configMap, String resourceType) {
        super(configMap, resourceType);
        initMembers(configMap);
    }

    /**
     * getOrDefault substitutes the default only when a key is missing. A key present with a null
     * value yields null. Each cast throws ClassCastException on a mismatched type: for example, a
     * port stored as the Integer 389 fails the String cast, and a timeout stored as a Long fails
     * the Integer cast.
     */
    public void initMembers(Map<String, Object> configMap) {
        // Read with plain get, so a missing domain or system credential simply becomes null.
        this.domain = (String) configMap.get(KEY_DOMAIN);
        this.host = (String) configMap.getOrDefault(KEY_HOST, DEFAULT_VALUE_HOST);
        this.port = (String) configMap.getOrDefault(KEY_PORT, DEFAULT_VALUE_PORT);
        this.useTls = (Boolean) configMap.getOrDefault(KEY_USE_TLS, DEFAULT_VALUE_USE_TLS);

        this.sysUsername = (String) configMap.get(KEY_SYS_USERNAME);
        this.sysPassword = (String) configMap.get(KEY_SYS_PASSWORD);

        this.referral = (String) configMap.getOrDefault(KEY_REFERRAL, DEFAULT_VALUE_REFERRAL);
        this.connectTimeout = (Integer) configMap.getOrDefault(KEY_CONNECT_TIMEOUT, DEFAULT_VALUE_CONNECT_TIMEOUT);
        this.readTimeout = (Integer) configMap.getOrDefault(KEY_READ_TIMEOUT, DEFAULT_VALUE_READ_TIMEOUT);

        this.cacheTimeout = (Integer) configMap.getOrDefault(KEY_CACHE_TIMEOUT, DEFAULT_VALUE_CACHE_TIMEOUT);
        this.enableCache = (Boolean) configMap.getOrDefault(KEY_ENABLE_CACHE, DEFAULT_VALUE_ENABLE_CACHE);

        this.autoSuffix = (Boolean) configMap.getOrDefault(KEY_AUTO_SUFFIX, DEFAULT_VALUE_AUTO_SUFFIX);
        this.systemSuffixPrefix = (Boolean) configMap.getOrDefault(KEY_SYSTEM_SUFFIX_PREFIX, DEFAULT_VALUE_SYSTEM_SUFFIX_PREFIX);
        this.usernameSuffix = (String) configMap.getOrDefault(KEY_USERNAME_SUFFIX, DEFAULT_VALUE_USERNAME_SUFFIX);
        this.usernamePrefix = (String) configMap.getOrDefault(KEY_USERNAME_PREFIX, DEFAULT_VALUE_USERNAME_PREFIX);
    }

    public String getDomain() {
        return this.domain;
    }

    public String getSysUsername() {
        return this.sysUsername;
    }

    public String getSysPassword() {
        return this.sysPassword;
    }

    public String getHost() {
        return this.host;
    }

    public String getPort() {
        return this.port;
    }

    public String getReferral() {
        return referral;
    }

    public Integer getConnectTimeout() {
        return connectTimeout;
    }

    public Integer getReadTimeout() {
        return readTimeout;
    }

    public Boolean getUseTls() {
        return useTls;
    }

    public Integer getCacheTimeout() {
        return cacheTimeout;
    }

    public Boolean getEnableCache() {
        return enableCache;
    }

    public Boolean getAutoSuffix() {
        return autoSuffix;
    }

    public Boolean getSystemSuffixPrefix() {
        return systemSuffixPrefix;
    }

    public String getUsernameSuffix() {
        return usernameSuffix;
    }

    public String getUsernamePrefix() {
        return usernamePrefix;
    }

    @JsonIgnore
    public String getUrl() {
        return StringUtils.join(getUseTls() ? "ldaps://" : "ldap://", getHost(), ":", getPort());
    }

    @Override
    public void setField(String name, Object value) {
        // The parent handles the name first, then this chain checks it against this class's keys.
        // A value of the wrong type throws ClassCastException, and a null value clears the field
        // without restoring its default.
        super.setField(name, value);

        if (KEY_DOMAIN.equals(name)) {
            this.domain = (String) value;
        } else if (KEY_HOST.equals(name)) {
            this.host = (String) value;
        } else if (KEY_PORT.equals(name)) {
            this.port = (String) value;
        } else if (KEY_USE_TLS.equals(name)) {
            this.useTls = (Boolean) value;
        } else if (KEY_SYS_USERNAME.equals(name)) {
            this.sysUsername = (String) value;
        } else if (KEY_SYS_PASSWORD.equals(name)) {
            this.sysPassword = (String) value;
        } else if (KEY_REFERRAL.equals(name)) {
            this.referral = (String) value;
        } else if (KEY_CONNECT_TIMEOUT.equals(name)) {
            this.connectTimeout = (Integer) value;
        } else if (KEY_READ_TIMEOUT.equals(name)) {
            this.readTimeout = (Integer) value;
        } else if (KEY_CACHE_TIMEOUT.equals(name)) {
            this.cacheTimeout = (Integer) value;
        } else if (KEY_ENABLE_CACHE.equals(name)) {
            this.enableCache = (Boolean) value;
        } else if (KEY_AUTO_SUFFIX.equals(name)) {
            this.autoSuffix = (Boolean) value;
        } else if (KEY_SYSTEM_SUFFIX_PREFIX.equals(name)) {
            this.systemSuffixPrefix = (Boolean) value;
        } else if (KEY_USERNAME_SUFFIX.equals(name)) {
            this.usernameSuffix = (String) value;
        } else if (KEY_USERNAME_PREFIX.equals(name)) {
            this.usernamePrefix = (String) value;
        } else {
            // Reached for every name not listed above, including names the parent has just
            // applied, so trace output shows those as ignored as well.
            logger.trace("Ignoring unknown AbstractLdapSourceConfig field {}", name); //$NON-NLS-1$
        }
    }

    @Override
    public Map<String, Object> toPersistedProps() {
        // Builds on the parent's map and adds every field under the keys initMembers reads. A null
        // field is put with its key present, so feeding that map back to initMembers keeps the
        // null instead of applying the default.
        Map<String, Object> properties = super.toPersistedProps();
        properties.put(KEY_DOMAIN, getDomain());
        properties.put(KEY_HOST, getHost());
        properties.put(KEY_PORT, getPort());
        properties.put(KEY_USE_TLS, getUseTls());
        properties.put(KEY_SYS_USERNAME, getSysUsername());
        // The system password is written into the returned map as it is held in the field.
        properties.put(KEY_SYS_PASSWORD, getSysPassword());
        properties.put(KEY_REFERRAL, getReferral());
        properties.put(KEY_CONNECT_TIMEOUT, getConnectTimeout());
        properties.put(KEY_READ_TIMEOUT, getReadTimeout());
        properties.put(KEY_CACHE_TIMEOUT, getCacheTimeout());
        properties.put(KEY_ENABLE_CACHE, getEnableCache());
        properties.put(KEY_AUTO_SUFFIX, getAutoSuffix());
        properties.put(KEY_SYSTEM_SUFFIX_PREFIX, getSystemSuffixPrefix());
        properties.put(KEY_USERNAME_SUFFIX, getUsernameSuffix());
        properties.put(KEY_USERNAME_PREFIX, getUsernamePrefix());
        return properties;
    }

    /**
     * Returns null after an error log when the resource is null. Otherwise it starts from the
     * parent's property map and copies each key from the stored properties. A key missing from
     * storage becomes a present entry with a null value. For example, a stored map without "port"
     * yields port null here, and initMembers then keeps null rather than falling back to "389".
     */
    public static Map<String, Object> propertiesFromPersistedAbstractLdapSourceConfig(final PersistedResource<String> persistedResource) {
        if (persistedResource == null) {
            logger.error("Persisted resource is null"); //$NON-NLS-1$
            return null;
        }
        logger.trace("AbstractLdapSourceConfig resource properties: {}", persistedResource.getProperties());

        Map<String, Object> persistedProps = persistedResource.getProperties();
        Map<String, Object> configProps = propertiesFromPersistedAuthSourceConfig(persistedResource);
        // Each cast checks the stored type only and converts nothing. A value persisted with a
        // different type, such as a port saved as a number, throws ClassCastException here instead
        // of being skipped.
        configProps.put(KEY_DOMAIN, (String)persistedProps.get(KEY_DOMAIN));
        configProps.put(KEY_HOST, (String)persistedProps.get(KEY_HOST));
        configProps.put(KEY_PORT, (String)persistedProps.get(KEY_PORT));
        configProps.put(KEY_USE_TLS, (Boolean)persistedProps.get(KEY_USE_TLS));
        configProps.put(KEY_SYS_USERNAME, (String)persistedProps.get(KEY_SYS_USERNAME));
        configProps.put(KEY_SYS_PASSWORD, (String)persistedProps.get(KEY_SYS_PASSWORD));
        configProps.put(KEY_REFERRAL, (String)persistedProps.get(KEY_REFERRAL));
        configProps.put(KEY_CONNECT_TIMEOUT, (Integer)persistedProps.get(KEY_CONNECT_TIMEOUT));
        configProps.put(KEY_READ_TIMEOUT, (Integer)persistedProps.get(KEY_READ_TIMEOUT));
        configProps.put(KEY_CACHE_TIMEOUT, (Integer)persistedProps.get(KEY_CACHE_TIMEOUT));
        configProps.put(KEY_ENABLE_CACHE, (Boolean)persistedProps.get(KEY_ENABLE_CACHE));
        configProps.put(KEY_AUTO_SUFFIX, (Boolean)persistedProps.get(KEY_AUTO_SUFFIX));
        configProps.put(KEY_SYSTEM_SUFFIX_PREFIX, (Boolean)persistedProps.get(KEY_SYSTEM_SUFFIX_PREFIX));
        configProps.put(KEY_USERNAME_SUFFIX, (String)persistedProps.get(KEY_USERNAME_SUFFIX));
        configProps.put(KEY_USERNAME_PREFIX, (String)persistedProps.get(KEY_USERNAME_PREFIX));

        return configProps;
    }
}
