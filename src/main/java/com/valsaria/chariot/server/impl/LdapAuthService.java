/*
 * Authenticates MQTT clients against an LDAP directory, authorizes their topic access, and serves
 * a REST resource for the LDAP settings. validate binds with the client's password, then uses
 * getCredentials to search the directory with a system account for the user's entry. It turns the
 * entry's publish and subscribe attributes into write and read topic filters, cached by username
 * in aclCache. doReadCheck and doWriteCheck match requested topics only against that cache. The
 * AclCacheMonitor thread re-queries every cached user each interval and reports changes or
 * deletions through the callback. update and read load and store the single config record through
 * the persistence service, which must be bound before activate runs.
 */
package com.valsaria.chariot.server.impl;

import com.valsaria.chariot.api.model.ChariotRequest;
import com.valsaria.chariot.api.model.ChariotRequestVersion;
import com.valsaria.chariot.api.model.ChariotResponse;
import com.valsaria.chariot.api.model.PersistedResource;
import com.valsaria.chariot.api.model.RequiredField;
import com.valsaria.chariot.api.model.ResourceMeta;
import com.valsaria.chariot.api.model.auth.MqttAuthLdapConfig;
import com.valsaria.chariot.api.service.IAuthenticationCallback;
import com.valsaria.chariot.api.service.IAuthenticationService;
import com.valsaria.chariot.api.service.IAuthorizationService;
import com.valsaria.chariot.api.service.IChariotRequestHandler;
import com.valsaria.chariot.api.service.IPersistenceService;
import com.valsaria.chariot.api.util.AuthUtils;
import com.valsaria.chariot.common.model.PermissionAction;
import com.valsaria.chariot.common.util.LdapUtils;
import com.valsaria.chariot.common.util.SystemUtils;
import com.valsaria.chariot.mqtt.control.SubscribeReturnCode;
import com.valsaria.chariot.mqtt.control.SubscribeTopicFilter;
import com.valsaria.common.mqtt.util.TopicUtils;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.common.util.exception.InternalErrorCirrusException;
import com.valsaria.common.util.exception.InvalidArgumentCirrusException;
import com.valsaria.common.util.exception.NotFoundCirrusException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.realm.ldap.LdapContextFactory;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers one instance under all three service interfaces with the type=ldap property;
 * configuration policy IGNORE lets it activate without an OSGi configuration, since its settings
 * come from the persistence service.
 */
@Component(
        service = { IAuthenticationService.class, IAuthorizationService.class, IChariotRequestHandler.class },
        name = LdapAuthService.PID,
        configurationPolicy = ConfigurationPolicy.IGNORE,
        configurationPid = LdapAuthService.PID,
        property= {"type=ldap"})
public class LdapAuthService implements IAuthorizationService, IAuthenticationService, IChariotRequestHandler {

    // Static so the static nested Credentials class can log through it; AclCacheMonitor declares
    // its own logger.
    static final Logger logger = LoggerFactory.getLogger(LdapAuthService.class);
    static final String PID = "com.valsaria.chariot.server.auth.ldap";

    // The REST gateway uses the alias and these two paths; read tells the paths apart by comparing
    // the servlet path against each constant.
    private static final String ALIAS = "mqttauth";
    private static final String PATTERN_LDAP = "/mqttauth/ldap";
    private static final String PATTERN_STATUS = "/mqttauth/ldapstatus";
    private static final List<String> PATTERNS = Arrays.asList(PATTERN_LDAP, PATTERN_STATUS);

    private static final String DOMAIN = "server";
    // Both permissions are in the "server" domain: update requires UPDATE and read requires READ.
    private static final String PERMISSION_UPDATE = AuthUtils.getPermissionString(DOMAIN, PermissionAction.UPDATE);
    private static final String PERMISSION_VIEW = AuthUtils.getPermissionString(DOMAIN, PermissionAction.READ);
    // The only source types validate accepts; any other value makes validate return false.
    public static final String SOURCE_TYPE_LDAP = "ldap";
    public static final String SOURCE_TYPE_AD = "ad";

    // Id of the one persisted config record; update also forces the config's name field to this
    // value.
    private static final String CONFIG_ID = "ldapConfig";

    // Stays null until setCallback is called; checkCredentials calls it whenever the monitor finds
    // a changed or removed entry.
    private IAuthenticationCallback callback;

    // Replaced as a whole object by update; activate and update are the only places that assign
    // it.
    private MqttAuthLdapConfig ldapConfig;
    // Written by validate and the monitor thread and read by the MQTT check methods, so it needs a
    // concurrent map.
    private Map<String,Credentials> aclCache = new ConcurrentHashMap<>(); // username -> credentials map
    // Created and started in activate and stopped in deactivate.
    private AclCacheMonitor aclCacheMonitor;
    // Cached copies of the config's enabled flag and source type; activate and update refresh them
    // together with ldapConfig.
    private boolean enabled = false;
    private String sourceType = SOURCE_TYPE_LDAP;

    // Returned unchanged by getPropertyFilters under the key "MqttAuthLdapConfig".
    private static final Map<String, Set<String>> PROP_FILTERS = new HashMap<>();
    static {
        PROP_FILTERS.put("MqttAuthLdapConfig",
                new HashSet<>(Arrays.asList("meta", "accountId", "sysPassword", "name", "enableCache", "cacheTimeout")));
    }

    // All eight entries pass allowEmpty false, so validateConfig requires each to be present,
    // non-null, not blank if a string, and not empty if a collection.
    private static final Set<RequiredField> REQUIRED_FIELDS = new HashSet<>(
            Arrays.asList(
                    new RequiredField("name", false),
                    new RequiredField("sourceType", false),
                    new RequiredField("usernameAttributeName", false),
                    new RequiredField("pubTopicAttributeName", false),
                    new RequiredField("subTopicAttributeName", false),
                    new RequiredField("credentialObjectClassName", false),
                    new RequiredField("aclCheckInterval", false),
                    new RequiredField("baseDn", false)
            ));

    // Returned by read on the status path; connected false with a null message means LDAP is
    // disabled, while a message means the bind failed.
    public static class LdapStatus {
        private boolean connected;
        private String errorMsg;

        public LdapStatus(boolean connected, String errorMsg) {
            this.connected = connected;
            this.errorMsg = errorMsg;
        }

        public boolean isConnected() {
            return connected;
        }

        public String getErrorMsg() {
            return errorMsg;
        }
    }

    // Snapshot of one user's directory entry: its DN plus topic filters, where values of the pub
    // attribute become write filters and values of the sub attribute become read filters.
    public static class Credentials {
        public String username;
        public String dn;
        /**
         * Both lists start empty; getCredentials only ever appends to them.
         */
        public List<String> aclReadFilters = new ArrayList<>();
        public List<String> aclWriteFilters = new ArrayList<>();

        public Credentials(String username) {
            this.username = username;
        }

        public String getUsername() {
            return username;
        }

        public List<String> getAclReadFilters() {
            return aclReadFilters;
        }

        public List<String> getAclWriteFilters() {
            return aclWriteFilters;
        }

        public void addReadFilter(String topicFilter) {
            logger.trace("Adding read filter '{}'", topicFilter);
            aclReadFilters.add(topicFilter);
        }

        public void addWriteFilter(String topicFilter) {
            logger.trace("Adding write filter '{}'", topicFilter);
            aclWriteFilters.add(topicFilter);
        }

        /**
         * True when the entry grants no topics at all; validate then skips caching and both checks
         * deny.
         */
        public boolean isEmpty() {
            return aclReadFilters.isEmpty() && aclWriteFilters.isEmpty();
        }

        public String getDn() {
            return dn;
        }

        public void setDn(String dn) {
            this.dn = dn;
        }

        /**
         * Uses the same four fields as equals so the monitor's comparison is consistent; lists
         * compare by order, so the same filters returned in a different order count as a change.
         */
        @Override
        public int hashCode() {
            return Objects.hash(aclReadFilters, aclWriteFilters, dn, username);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            Credentials other = (Credentials) obj;
            return Objects.equals(aclReadFilters, other.aclReadFilters)
                    && Objects.equals(aclWriteFilters, other.aclWriteFilters) && Objects.equals(dn, other.dn)
                    && Objects.equals(username, other.username);
        }
    }

    // Set by bindIPersistenceService; activate and the REST handlers depend on it being non-null.
    public IPersistenceService persistenceService;

    // Binds only the persistence service whose name property is "default".
    @Reference(target="(name=default)")
    public void bindIPersistenceService(IPersistenceService persistenceService) {
        logger.debug("Binding Persistence Service [{}]", persistenceService.getName());
        this.persistenceService = persistenceService;
    }

    @Activate
    void activate(Map<String, Object> config) throws Exception {
        logger.debug("LdapAuthService ACTIVATED");

        try {
            ldapConfig = readStoredConfig();
            if (logger.isTraceEnabled()) {
                logLdapConfig();
            }
            this.enabled = ldapConfig.isEnabled();
            this.sourceType = ldapConfig.getSourceType();
            // The interval is fixed when the thread is built, so a later update to
            // aclCheckInterval does not reach the running monitor.
            this.aclCacheMonitor = new AclCacheMonitor(ldapConfig.getAclCheckInterval());
            aclCacheMonitor.start();
        } catch (Exception e) {
            logger.error("An error occured while activating component " + PID, e);
            SystemUtils.stopFramework();
        }
    }

    @Deactivate
    void deactivate() {
        logger.debug("LdapAuthService DEACTIVATED");
        aclCacheMonitor.stopRunning();
        aclCacheMonitor.interrupt();
    }

    @Override
    public void setCallback(IAuthenticationCallback callback) {
        this.callback = callback;
    }

    public IAuthenticationCallback getCallback() {
        return callback;
    }

    @Override
    public boolean validate(String clientId, String username, byte[] password) {
        // An LDAP simple bind with an empty password is an unauthenticated bind and does not verify the user
        if (password == null || password.length == 0) {
            logger.debug("No password provided for MQTT client {} with username {}", clientId, username);
            return false;
        }
        try {
            // Validate the username/password entered against LDAP (either LDAP or Active Directory source type)
            logger.debug("MQTT LDAP Auth validating username {} for {} source type", username, ldapConfig.getSourceType());
            if (SOURCE_TYPE_AD.equals(sourceType)) {
                logger.debug("MQTT LDAP Auth binding username {} for AD source type", username);
                // LdapUtils turns the MQTT username into the bind name using the configured
                // domain, auto-suffix flag, suffix and prefix.
                String bindUsername = LdapUtils.getBindUsername(username, ldapConfig.getDomain(), ldapConfig.getAutoSuffix(), ldapConfig.getUsernameSuffix(), ldapConfig.getUsernamePrefix());

                // Bind using the username/password. Success indicates a valid LDAP entry and an account that is enabled in AD.
                LdapContextFactory ldapContextFactory = LdapUtils.getContextFactory(ldapConfig.getUrl(), "ignore", 10000, 5000);
                LdapContext context = null;
                try {
                    // The password bytes become a String through the platform default charset.
                    context = ldapContextFactory.getLdapContext(bindUsername, new String(password));
                } catch (NamingException e) {
                    logger.warn("Failed binding user {}: {}", bindUsername, e.getMessage());
                    return false;
                } catch (Exception e) {
                    logger.error("Unexpected error binding user {}", bindUsername, e);
                    return false;
                } finally {
                    // Runs on every path, including a failed bind where context is still null.
                    LdapUtils.closeContext(context);
                }
            } else if (!SOURCE_TYPE_LDAP.equals(sourceType)) {
                logger.error("Unknown LDAP MQTT Auth config source type: {}", sourceType);
                return false;
            }

            // Validate the LDAP entry exists and has MQTT roles in it
            Credentials creds;
            // The not-found case is turned into null so it ends as a plain false below instead of
            // reaching the outer catch and being logged as an error.
            try {
                creds = getCredentials(username);
            } catch (NotFoundCirrusException e) {
                creds = null;
            }

            // If a credential is not found that is a failure here
            if (creds == null || creds.getDn() == null) {
                logger.debug("No LDAP credentials entry found for MQTT client {} with username {}", clientId, username);
                return false;
            }

            if (SOURCE_TYPE_LDAP.equals(sourceType)) {
                // Bind using the DN and password matching (validation that the user you are logging in with has access to MQTT roles is covered above)
                logger.debug("MQTT LDAP Auth binding username {} for LDAP source type", username);
                // Binding as the entry's DN is what checks the password for LDAP type; a wrong
                // password throws NamingException, which the outer catch turns into false, so
                // close only runs after a successful bind.
                LdapContext ctx = LdapUtils.getContextFactory(ldapConfig.getUrl(), "ignore", 10000, 5000).getLdapContext(creds.getDn(), new String(password));
                ctx.close();
            }

            // creds is non-null here; an entry with no topic filters still authenticates but is
            // not put in the cache, so both checks later deny that user.
            if (creds == null || creds.isEmpty()) {
                logger.debug("No ACL credentials found for username {}", username);
            } else {
                // store in map for authorization checks later
                aclCache.put(username, creds);
            }
            logger.debug("ACL credentials found for username {}", username);

            return true; // username and password validated

        } catch (Exception e) {
            logger.error("Error authentication MQTT client {} with username {}", clientId, username, e);
        }
        return false;
    }

    @Override
    public List<SubscribeReturnCode> doReadCheck(String clientId, String username, List<SubscribeTopicFilter> filters) {
        logger.debug("Read Check for client ID: {}, username: {}", clientId, username);

        List<SubscribeReturnCode> codes = new ArrayList<>();

        Credentials creds = aclCache.get(username);
        // An uncached or empty user gets an empty list, not one Failure per filter.
        if (creds == null || creds.isEmpty()) {
            return codes;
        }

        if (username == null || username.isEmpty()) {
            // no username, allow by default preserving client QoS
            for(SubscribeTopicFilter filter : filters) {
                codes.add(SubscribeReturnCode.fromInt(filter.getQos()));
            }
            return codes;
        }

        List<String> aclReadFilters = creds.getAclReadFilters();
        for(SubscribeTopicFilter filter : filters) {
            logger.trace("Checking read topic filter: \"{}\", QoS: {}", filter.getTopic(), filter.getQos());
            boolean match = false;
            for(String aclFilter : aclReadFilters) {
                // The requested filter is the first argument and the ACL filter the second; the
                // first matching ACL filter ends the inner loop.
                if (TopicUtils.matchTopic(filter.getTopic(), aclFilter)) {
                    logger.trace("Found match, topic filter \"{}\" matches \"{}\"", filter.getTopic(), aclFilter);
                    match = true;
                    break;
                } else {
                    logger.trace("Ignoring non-match ACL filter \"{}\"", aclFilter);
                }
            }
            if (match) {
                // preserve QoS in success case
                codes.add(SubscribeReturnCode.fromInt(filter.getQos()));
            } else {
                logger.trace("Failed to find match for topic filter: \"{}\"", filter.getTopic());
                codes.add(SubscribeReturnCode.Failure);
            }
        }

        return codes;
    }

    @Override
    public boolean doWriteCheck(String clientId, String username, String topic) {
        logger.debug("Write Check for client ID: {}, username: {}", clientId, username);

        Credentials creds = aclCache.get(username);
        if (creds == null || creds.isEmpty()) {
            return false;
        }

        if (username == null || username.isEmpty()) {
            // no username, allow access by default
            return true;
        }

        List<String> aclWriteFilters = creds.getAclWriteFilters();

        logger.trace("Checking write topic: \"{}\"", topic);
        for(String aclFilter : aclWriteFilters) {
            if (TopicUtils.matchTopic(topic, aclFilter)) {
                logger.trace("Found match, topic \"{}\" matches \"{}\"", topic, aclFilter);
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    // When systemSuffixPrefix is set, the system account name goes through the same transformation
    // as AD user names; otherwise it is used as stored.
    private String getBindSysUsername() {
        return ldapConfig.getSystemSuffixPrefix()
                ? LdapUtils.getBindUsername(ldapConfig.getSysUsername(),  ldapConfig.getDomain(), ldapConfig.getAutoSuffix(), ldapConfig.getUsernameSuffix(), ldapConfig.getUsernamePrefix())
                : ldapConfig.getSysUsername();
    }

    // Tries a bind with the system account and closes it at once; a NamingException message gets
    // the root cause appended, e.g. "x" with no root cause becomes "x: ".
    private LdapStatus getLdapStatus() {
        if (!ldapConfig.isEnabled()) {
            return new LdapStatus(false, null);
        }
        try {
            logLdapConfig();

            LdapContext ctx = LdapUtils.getContextFactory(ldapConfig.getUrl(), getBindSysUsername(), ldapConfig.getSysPassword(), ldapConfig.getReferral(), ldapConfig.getConnectTimeout(), ldapConfig.getReadTimeout())
                    .getSystemLdapContext();
            LdapUtils.closeContext(ctx);
        } catch (NamingException e) {
            String msg = StringUtils.join(e.getMessage(), ": ", e.getRootCause() != null ? e.getRootCause().getMessage() : "");
            logger.error(msg, e);
            return new LdapStatus(false, msg);
        } catch (Exception e) {
            String msg = StringUtils.join("Unexpected error getting LDAP status: ", e.getMessage());
            logger.error(msg, e);
            return new LdapStatus(false, msg);
        }
        return new LdapStatus(true, null);
    }

    // Logs the connection settings at trace level with the system password masked.
    private void logLdapConfig() {
        logger.trace("Getting LDAP status - URL:        {}", ldapConfig.getUrl());
        logger.trace("              SysUsername:        {}", ldapConfig.getSysUsername());
        logger.trace("              SysPassword:        {}", "******");
        logger.trace("                 Referral:        {}", ldapConfig.getReferral());
        logger.trace("              ConnTimeout:        {}", ldapConfig.getConnectTimeout());
        logger.trace("              ReadTimeout:        {}", ldapConfig.getReadTimeout());
        logger.trace("              SystemSuffixPrefix: {}", ldapConfig.getSystemSuffixPrefix());
        logger.trace("              Domain:             {}", ldapConfig.getDomain());
        logger.trace("              AutoSuffix:         {}", ldapConfig.getAutoSuffix());
        logger.trace("              UsernameSuffix:     {}", ldapConfig.getUsernameSuffix());
        logger.trace("              UsernamePrefix:     {}", ldapConfig.getUsernamePrefix());

    }

    // Escapes the special characters of an LDAP search filter value (RFC 4515)
    private static String escapeFilterValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    // Binds with the system account, searches the subtree under baseDn, and asks only for the pub
    // and sub attributes. No hits throws NotFoundCirrusException; several hits merge all their
    // filters into one Credentials, which keeps the last entry's DN.
    private Credentials getCredentials(String username) throws Exception {
        Credentials creds = new Credentials(username);

        LdapContext context = LdapUtils.getContextFactory(ldapConfig.getUrl(), getBindSysUsername(), ldapConfig.getSysPassword(), ldapConfig.getReferral(), ldapConfig.getConnectTimeout(), ldapConfig.getReadTimeout())
                .getSystemLdapContext();

        SearchControls ctls = new SearchControls();
        ctls.setReturningAttributes(new String[] {
                ldapConfig.getPubTopicAttributeName(),
                ldapConfig.getSubTopicAttributeName()
        });
        ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        // Example: class "person", attribute "uid" and username "bob" give
        // "(&(objectClass=person)(uid=bob))"; only the username is escaped, the class and
        // attribute names from config go in as stored.
        String filter = StringUtils.join("(&(objectClass=", ldapConfig.getCredentialObjectClassName(),
                ")(" + ldapConfig.getUsernameAttributeName() + "=", escapeFilterValue(username), "))");

        logger.trace("Searching {} with filter {}", ldapConfig.getBaseDn(), filter);
        NamingEnumeration answer = null;
        try {
        answer = context.search(ldapConfig.getBaseDn(), filter, ctls);
        if (!answer.hasMore()) {
            throw new NotFoundCirrusException(StringUtils.join("No LDAP credentials found for username ", username));
        }

        while (answer.hasMore()) {
            SearchResult rslt = (SearchResult) answer.next();
            creds.setDn(rslt.getNameInNamespace());
            logger.trace("Found Entry: {}", creds.getDn());
            Attributes attrs = rslt.getAttributes();
            if (attrs != null) {
                NamingEnumeration allAttributes = attrs.getAll();
                while (allAttributes.hasMore()) {
                    Attribute attr = (Attribute) allAttributes.next();
                    NamingEnumeration allValues = attr.getAll();
                    while (allValues.hasMore()) {
                        String value = allValues.next().toString();
                        logger.trace("Attribute ID: {}, Value: {}", attr.getID(), value);
                        // IDs are compared ignoring case, so an attribute returned as "MqttPub"
                        // still matches a configured "mqttpub".
                        if (ldapConfig.getPubTopicAttributeName().equalsIgnoreCase(attr.getID())) {
                            creds.addWriteFilter(value);
                        } else if (ldapConfig.getSubTopicAttributeName().equalsIgnoreCase(attr.getID())) {
                            creds.addReadFilter(value);
                        }
                    }
                }
            }
        }
        } finally {
            // The nested finally closes the context even if closing the enumeration throws.
            try {
                if (answer != null) {
                    answer.close();
                }
            } finally {
                LdapUtils.closeContext(context);
            }
        }

        return creds;
    }

    // Re-fetches the user's entry and, if it differs from the cached copy, replaces it and reports
    // an update; a missing entry removes it and reports a deletion. Other exceptions reach the
    // monitor loop. Unlike validate, this caches the new copy even when it grants no topics.
    private void checkCredentials(Credentials creds) throws Exception {
        try {
            Credentials newCreds = getCredentials(creds.getUsername());
            // check for changes
            if (!creds.equals(newCreds)) {
                logger.debug("Credentials have been updated for username {}", creds.getUsername());
                aclCache.put(creds.getUsername(), newCreds);
                callback.credentialsUpdated(creds.getUsername());
            }
        } catch (NotFoundCirrusException e) {
            logger.warn("Cannot find Credentials for username {}", creds.getUsername());
            aclCache.remove(creds.getUsername());
            callback.credentialsDeleted(creds.getUsername());
        }
    }


    // Background thread that keeps aclCache in step with the directory until stopRunning is
    // called.
    private class AclCacheMonitor extends Thread {
        final Logger logger = LoggerFactory.getLogger(AclCacheMonitor.class);
        private final long aclCheckInterval;
        private volatile boolean running = true;

        public AclCacheMonitor(long aclCheckInterval) {
            this.aclCheckInterval = aclCheckInterval;
        }

        /**
         * The interrupt wakes a thread that is sleeping so it sees the cleared flag without
         * waiting out the interval.
         */
        public void stopRunning() {
            logger.debug("Stopping the AclCacheMonitor Thread {}", getId());
            running = false;
            interrupt();
        }

        @Override
        public void run() {
            // One sweep checks every cached user, then sleeps; an exception from one user abandons
            // the rest of that sweep until the next interval.
            while(running) {
                try {
                    // ok to access aclCache.values() without synchronization since it is a
                    // ConcurrentHashMap and a fail-safe iterator is used that will not throw
                    // a ConcurrentModificationException
                    for(Credentials creds : aclCache.values()) {
                        logger.trace("Checking credentials for username {}", creds.getUsername());
                        checkCredentials(creds);
                    }

                } catch (Exception e) {
                    logger.warn("Error checking for keep alive timeouts", e);
                }
                try {
                    // Thread.sleep takes milliseconds; an interrupt only cuts the sleep short and
                    // the loop then re-reads running.
                    Thread.sleep(aclCheckInterval);
                } catch (InterruptedException ie) {
                    logger.trace("KeepAliveThread {} interrupted", getId());
                }
            }
        }
    }

    // REST Gateway Requests

    public String getAlias() {
        return ALIAS;
    }

    public List<String> getPatterns() {
        return PATTERNS;
    }

    // The config is one resource, not a collection of records.
    public boolean isCollection() {
        return false;
    }

    public Map<String, Set<String>> getPropertyFilters() {
        return PROP_FILTERS;
    }

    public List<String> getVersions() {
        return ChariotRequestVersion.getSupportedVersions();
    }

    // Rejects sub-paths and missing data, merges the request fields onto the stored record,
    // validates, stamps who changed it and when, then swaps it in memory and persists it. Cached
    // ACLs and the monitor interval are left as they are.
    public ChariotResponse update(ChariotRequest request) throws CirrusException {
        AuthUtils.authorize(PERMISSION_UPDATE);

        final String pathId = CONFIG_ID;
        final String[] pathTokens = request.getPathTokens();
        final Map<String, Object> resource = request.getDataObject();

        if (pathTokens != null && pathTokens.length != 0) {
            //Only support updates to /ldap not /ldap/id
            throw new InvalidArgumentCirrusException("Invalid request path");
        }
        if (resource == null) {
            throw new InvalidArgumentCirrusException("Invalid request data");
        }

        // Merging onto the stored record means a partial request keeps every field it does not
        // send.
        MqttAuthLdapConfig config = readStoredConfig();
        final ResourceMeta meta = config.getMeta();

        resource.entrySet().stream().forEach(entry -> {
            if (logger.isDebugEnabled()) {
                final String key = entry.getKey();
                // The system password is masked only in this debug line; the real value is still
                // stored.
                final Object value = ("sysPassword".equals(key))
                        ? "******"
                        : entry.getValue();
                logger.debug("Updating {} {} with field {} = {}", "mqttauthconfig", pathId, key, value);
            }
            config.setField(entry.getKey(), entry.getValue());
        });

        validateConfig(config);

        // Takes the principal of the current Shiro subject, which the authorize call at the top
        // already required.
        meta.setModifiedBy(SecurityUtils.getSubject().getPrincipal().toString());
        meta.setModifiedOn(new Date());
        config.setMeta(meta);
        // Set after validation so any name sent in the request is overwritten with the fixed
        // record id.
        config.setField("name", pathId);
        this.ldapConfig = config;
        this.enabled = config.isEnabled();
        this.sourceType = config.getSourceType();
        updateStoredConfig(config);

        return new ChariotResponse(true, null, config);
    }

    // Rejects sub-paths, then returns the in-memory config for the ldap path or a fresh connection
    // test for the status path.
    public ChariotResponse read(ChariotRequest request) throws CirrusException {
        AuthUtils.authorize(PERMISSION_VIEW);

        final String[] pathTokens = request.getPathTokens();
        if (pathTokens != null && pathTokens.length != 0) {
            //Only support reads on /ldap or /ldapstatus not /ldap/id and /ldapstatus/id
            throw new InvalidArgumentCirrusException("Invalid request path");
        }
        if (PATTERN_LDAP.equals(request.getServletPath())) {
            return new ChariotResponse(true, null, this.ldapConfig);
        } else if (PATTERN_STATUS.equals(request.getServletPath())) {
            return new ChariotResponse(true, null, getLdapStatus());
        } else {
            throw new InvalidArgumentCirrusException("Invalid request alias");
        }
    }

    // Create, delete and action are not offered on this resource.
    public ChariotResponse create(ChariotRequest request) throws CirrusException {
        throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
    }

    public ChariotResponse delete(ChariotRequest request) throws CirrusException {
        throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
    }

    public ChariotResponse action(ChariotRequest request) throws CirrusException {
        throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
    }

    // Checks the persisted form of the config. Example: baseDn "" fails as empty and "  " fails as
    // invalid; non-string, non-collection values only have to be non-null.
    private void validateConfig(MqttAuthLdapConfig config) throws CirrusException {
        Map<String, Object> props = config.toPersistedProps();
        Object value = null;
        for (RequiredField field : REQUIRED_FIELDS) {
            if (!props.containsKey(field.getName())) {
                logger.warn("Failed MqttAuthLdapConfig validation with missing field '{}'", field.getName());
                throw new CirrusException(CirrusErrorCode.MISSING_FIELDS, StringUtils.join("Missing required field '", field.getName(), "'"));
            }
            if (!field.getAllowEmpty()) {
                value = props.get(field.getName());
                if (value == null) {
                    logger.warn("Failed MqttAuthLdapConfig validation with null field '{}'", field.getName());
                    throw new CirrusException(CirrusErrorCode.MISSING_FIELDS, StringUtils.join("Null required field '", field.getName(), "'"));
                }
                if (value instanceof String) {
                    String strValue = (String)value;
                    if (strValue.isEmpty()) {
                        logger.warn("Failed MqttAuthLdapConfig validation with empty field '{}'", field.getName());
                        throw new CirrusException(CirrusErrorCode.MISSING_FIELDS, StringUtils.join("Empty required field '", field.getName(), "'"));
                    } else if (strValue.trim().isEmpty()) {
                        logger.warn("Failed MqttAuthLdapConfig validation with field '{}' containing only spaces", field.getName());
                        throw new CirrusException(CirrusErrorCode.MISSING_FIELDS, StringUtils.join("Invalid required field '", field.getName(), "'"));
                    }
                } else if (value instanceof Collection) {
                    if (((Collection) value).isEmpty()) {
                        logger.warn("Failed MqttAuthLdapConfig validation with empty list '{}'", field.getName());
                        throw new CirrusException(CirrusErrorCode.MISSING_FIELDS, StringUtils.join("Empty required field '", field.getName(), "'"));
                    }
                }
            }
        }
    }

    // On first start no record exists, so it creates and persists a disabled default with new meta
    // and the fixed name; later activations read that record back.
    private MqttAuthLdapConfig readStoredConfig() {
        PersistedResource<String> persistedConfig = (PersistedResource<String>) persistenceService.read(MqttAuthLdapConfig.RESOURCE_TYPE, CONFIG_ID);
        if (persistedConfig != null) {
            return MqttAuthLdapConfig.fromPersistedResource(persistedConfig);
        } else {
            MqttAuthLdapConfig config = new MqttAuthLdapConfig(new HashMap<>());
            config.setMeta(new ResourceMeta.ResourceMetaBuilder().build());
            config.setField("name", CONFIG_ID);
            config.setEnabled(Boolean.FALSE);
            persistenceService.create(config.toPersistedResource());
            return config;
        }
    }

    // The InternalErrorCirrusException thrown when update returns false is itself caught below, so
    // callers always see InvalidArgumentCirrusException.
    private void updateStoredConfig(MqttAuthLdapConfig config) throws CirrusException {
        try {
            if (!persistenceService.update(config.toPersistedResource())) {
                throw new InternalErrorCirrusException(StringUtils.join("Update of ", CONFIG_ID, " failed"));
            }
        } catch (Exception e) {
            logger.error("Error handling MQTT auth LDAP config update", e);
            throw new InvalidArgumentCirrusException("Invalid request data");
        }
    }
}
