/*
 * Serves the /authsource endpoints. It stores LDAP and Active Directory auth source configurations
 * as persisted resources through the inherited CRUD base, and for one named source it opens a
 * system LDAP connection to list that source's users or groups. Every read first checks the
 * domain's read permission, and the top-level listing reduces each config to its name, type and
 * enabled flag. Create, update and delete pass only for the configs path, and any userListFilter
 * is validated first. The onUpdate hook also demands the current system password. The
 * validateResource hook requires the caller to hold every permission of each role that a group
 * mapping points to.
 */
package com.valsaria.chariot.security.impl;

import com.valsaria.chariot.api.model.ChariotRequest;
import com.valsaria.chariot.api.model.ChariotResponse;
import com.valsaria.chariot.api.model.PersistedResource;
import com.valsaria.chariot.api.model.RequiredField;
import com.valsaria.chariot.api.model.ResourceFilterParams;
import com.valsaria.chariot.api.model.Response;
import com.valsaria.chariot.api.model.Role;
import com.valsaria.chariot.api.model.auth.AbstractLdapSourceConfig;
import com.valsaria.chariot.api.model.auth.AdSourceConfig;
import com.valsaria.chariot.api.model.auth.AuthSourceConfig;
import com.valsaria.chariot.api.model.auth.LdapSourceConfig;
import com.valsaria.chariot.api.model.filter.ResourceFilter;
import com.valsaria.chariot.api.service.AbstractChariotResourceService;
import com.valsaria.chariot.api.service.IAuthSourceManagerService;
import com.valsaria.chariot.api.service.IChariotRequestHandler;
import com.valsaria.chariot.api.service.IPermissionService;
import com.valsaria.chariot.api.service.IPersistenceService;
import com.valsaria.chariot.api.service.IRoleService;
import com.valsaria.chariot.api.util.AuthUtils;
import com.valsaria.chariot.common.model.PermissionAction;
import com.valsaria.chariot.common.util.LdapUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.common.util.exception.InternalErrorCirrusException;
import com.valsaria.common.util.exception.InvalidArgumentCirrusException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Auth Source Manager Service Implements CRUD support for User/Password Auth Plugins
 * in Chariot. This supports out-of-the box Microsoft Active Directory and
 * LDAP plugins.
 */
@Component(service = { IAuthSourceManagerService.class, IChariotRequestHandler.class }, name = AuthSourceManagerService.PID,
        configurationPolicy = ConfigurationPolicy.OPTIONAL, configurationPid = AuthSourceManagerService.PID,
        immediate = true)
public class AuthSourceManagerService extends AbstractChariotResourceService<AuthSourceConfig> implements IAuthSourceManagerService {

    final static Logger logger = LoggerFactory.getLogger(AuthSourceManagerService.class);

    // Used both as the component name and as its configuration PID.
    final static String PID = "com.valsaria.chariot.security.auth.source";

    private static final String PATTERN = "/authsource";
    private static final String PATTERN_CONFIGS = PATTERN + "/configs";
    private static final String PATTERN_USERS = PATTERN + "/users";
    private static final String PATTERN_ROLES = PATTERN + "/roles";
    private static final List<String> PATTERNS = new ArrayList<>(Arrays.asList(
            PATTERN,
            // Source Configuration CRUD
            PATTERN_CONFIGS,
            PATTERN_CONFIGS + "/*",
            // Users
            PATTERN_USERS,
            PATTERN_USERS + "/*",
            // Roles
            PATTERN_ROLES,
            PATTERN_ROLES + "/*"));

    private static final String PATH_TOKEN_CONFIGS = "configs";
    private static final String PATH_TOKEN_USERS = "users";
    private static final String PATH_TOKEN_ROLES = "roles";

    // The one identifier for this service. It is passed to the base constructor and used as the
    // permission domain, the alias and the persisted resource type.
    private static final String DOMAIN = "authsource";

    // Built from the domain and the READ action, and checked at the top of read before any branch
    // runs.
    private static final String PERMISSION_READ = AuthUtils.getPermissionString(DOMAIN, PermissionAction.READ);

    // Maps each property filter id to the property names left out of HTTP responses. Both the AD
    // and the LDAP filter hide the system password along with accountId, id and meta.
    private static final Map<String, Set<String>> PROP_FILTERS = new HashMap<String, Set<String>>();

    static {
        PROP_FILTERS.put("adSourceConfigFilter",
                new HashSet<String>(Arrays.asList("accountId", "id", "meta", "sysPassword"))
        );
        PROP_FILTERS.put("ldapSourceConfigFilter",
                new HashSet<String>(Arrays.asList("accountId", "id", "meta", "sysPassword"))
        );
    }

    // A source must carry a name, a sourceType, both system bind credentials, a host and a port.
    private static final Set<RequiredField> REQUIRED_FIELDS = new HashSet<RequiredField>(Arrays.asList(
            new RequiredField("name", false),
            new RequiredField("sourceType", false),
            new RequiredField("sysPassword", false),
            new RequiredField("sysUsername", false),
            new RequiredField("host", false),
            new RequiredField("port", false)
    ));

    // A reduced view returned by the top-level listing. It exposes no connection or credential
    // data, only the name, type and enabled flag, which are copied from the config when it is
    // constructed.
    public static class AuthSourceInfo {
        private String name;
        private String sourceType;
        private Boolean enabled;

        public AuthSourceInfo(AuthSourceConfig config) {
            this.name = config.getName();
            this.sourceType = config.getSourceType();
            this.enabled = config.isEnabled();
        }

        public String getName() {
            return name;
        }

        public String getSourceType() {
            return sourceType;
        }

        public Boolean getEnabled() {
            return enabled;
        }
    }

    // The target filter selects only the persistence service registered with name=default. It
    // becomes the store behind getPersistenceService.
    @Reference(target = "(name=default)")
    public void bindIPersistenceService(IPersistenceService persistenceService) {
        logger.debug("Binding Persistence Service [{}]", persistenceService.getName());
        this.persistenceService = persistenceService;
    }

    @Reference
    public void bindIPermissionService(IPermissionService permissionService) {
        logger.debug("Binding Permission Service");
        this.permissionService = permissionService;
    }

    // validateResource uses the role service to look up each role named in a group-to-role
    // mapping.
    @Reference
    public void bindIRoleService(IRoleService roleService) {
        logger.debug("Binding Role Service");
        this.roleService = roleService;
    }

    @Override
    protected EventAdmin getEventAdmin() {
        return this.eventAdmin;
    }

    // Registers this domain's permissions. permissionService is a mandatory static reference, so
    // Declarative Services binds it before activate runs.
    @Activate
    void activate(Map<String, Object> props) throws Exception {
        logger.debug("Auth Source Service ACTIVATED");

        // register permission
        permissionService.registerPermissions(DOMAIN, getPermissionList());
    }

    // Because this method exists, configuration changes are delivered here instead of causing a
    // restart. Nothing is reapplied; the change is only logged.
    @Modified
    void modified(Map<String, Object> props) throws Exception {
        logger.debug("Auth Source Service MODIFIED");
    }

    @Deactivate
    void deactivate() {
        logger.debug("Auth Source Service DEACTIVATED");
    }

    public AuthSourceManagerService() {
        super(DOMAIN);
    }

    public IPersistenceService persistenceService;
    private IRoleService roleService;
    public IPermissionService permissionService;

    // Injected directly as a field and handed to the base class through getEventAdmin.
    @Reference
    public EventAdmin eventAdmin;

    // Dispatches on the servlet path. The top level lists reduced configs, configs is passed to
    // the base read, and users or roles open a system LDAP connection to the source named by the
    // single path token. For example, "/authsource/roles" with tokens ["corp"] loads source "corp"
    // and lists its groups.
    @Override
    public ChariotResponse read(ChariotRequest request) throws CirrusException {
        // authorize
        AuthUtils.authorize(PERMISSION_READ);

        String[] pathTokens = request.getPathTokens();

        // The path must match exactly. Only the bare "/authsource" path takes this branch.
        if (request.getServletPath().equals(PATTERN)) {
            // Intercept Default Read to remove sensitive information
            ChariotResponse response = super.read(request);
            // The cast assumes the base read returns a Response of configs. Each config is then
            // copied into an AuthSourceInfo so that no credentials leave this method.
            Response<AuthSourceConfig> configs = (Response<AuthSourceConfig>) response.getDataObject();
            List<AuthSourceInfo> infoList = new ArrayList<>();
            configs.getResults().forEach(config -> {
                infoList.add(new AuthSourceInfo(config));
            });
            // The reply carries a plain list of AuthSourceInfo rather than a Response wrapper.
            return new ChariotResponse(true, null, infoList);

        } else {
            // validate path tokens for configs, users, and roles
            if (pathTokens != null && pathTokens.length != 1) {
                throw new InvalidArgumentCirrusException("Invalid request path");
            }

            if (request.getServletPath().equals(PATTERN_CONFIGS)) {
                // A configs read is handed unchanged to the inherited read.
                return super.read(request);
            } else {
                // Check token length again
                if (pathTokens.length !=  1) {
                    throw new InvalidArgumentCirrusException("Invalid request path");
                }
                // The single token is the source's id. Because getResourceIdField returns "name",
                // the token is the source name.
                String authSourceId = pathTokens.length >= 1 ? pathTokens[0] : null;
                // Read requires the authSource name, so there only needs to be one token
                if (request.getServletPath().equals(PATTERN_USERS)) {
                    // Get Users
                    AuthSourceConfig cfg = trustedRead(authSourceId);
                    // The cast below relies on fromPersistedResource returning an AdSourceConfig
                    // whenever sourceType is "ad".
                    if ("ad".equals(cfg.getSourceType())) {
                        // Declared outside the try so that the finally block can close the
                        // connection whether the search succeeds or throws.
                        LdapContext context = null;
                        try {
                            AdSourceConfig config = (AdSourceConfig) cfg;

                            logger.debug("Source config: {}", config.toString());
                            context = getLdapContext(config);
                            // The user search base is parsed into an array of bases. Each base is
                            // searched in turn, and its users are appended to one combined list.
                            String[] baseStrings = LdapUtils.parseBaseString(config.getUserSearchBase());

                            List<LdapUtils.LdapUser> users = new ArrayList<>();
                            for (String baseString : baseStrings) {
                                // Active Directory group membership comes from an attribute on the
                                // user entry, resolved with the group search filter and the group
                                // name attribute.
                                users.addAll(LdapUtils.listUsersAd(
                                        baseString,
                                        config.getUserListFilter(),
                                        config.getUserNameAttribute(), config.getUserGroupAttribute(), config.getUserFullNameAttribute(),
                                        config.getGroupSearchFilter(), config.getGroupNameAttribute(),
                                        context));
                            }

                            return new ChariotResponse(true, null, new Response<LdapUtils.LdapUser>(users, 0, null, users.size()));
                        } catch (NamingException e) {
                            String msg = "Error attempting to list Active Directory Users";
                            logger.error(msg, e);
                            throw new InternalErrorCirrusException(msg, e);
                        } finally {
                            // Runs on both success and failure, so every connection opened by
                            // getLdapContext is closed. If opening the connection failed, context
                            // is still null when it is passed here.
                            LdapUtils.closeContext(context);
                        }
                    } else if ("ldap".equals(cfg.getSourceType())) {
                        LdapContext context = null;
                        try {
                            LdapSourceConfig config = (LdapSourceConfig) cfg;

                            logger.debug("Source config: {}", config.toString());
                            context = getLdapContext(config);
                            String[] baseStrings = LdapUtils.parseBaseString(config.getUserSearchBase());

                            List<LdapUtils.LdapUser> users = new ArrayList<>();
                            for (String baseString : baseStrings) {
                                users.addAll(LdapUtils.listUsersLdap(baseString, config.getUserListFilter(),
                                        config.getUserNameAttribute(), config.getUserFullNameAttribute(),
                                        config.getGroupSearchBase(), config.getGroupNameAttribute(),
                                        config.getGroupMemberAttribute(), config.getGroupMemberDnTemplate(),
                                        context));
                            }

                            return new ChariotResponse(true, null, new Response<LdapUtils.LdapUser>(users, 0, null, users.size()));
                        } catch (NamingException e) {
                            String msg = "Error attempting to list LDAP Users";
                            logger.error(msg, e);
                            throw new InternalErrorCirrusException("Error attempting to get LDAP Users", e);
                        } finally {
                            LdapUtils.closeContext(context);
                        }
                    } else {
                        // Any sourceType other than "ad" or "ldap" cannot list users.
                        throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
                    }
                } else if (request.getServletPath().equals(PATTERN_ROLES)) {
                    // Get Roles (Groups)
                    AuthSourceConfig cfg = trustedRead(authSourceId);
                    // Roles here are directory groups. Both source types list them with the same
                    // call, built from the group search base, the name attribute and the filter.
                    if ("ad".equals(cfg.getSourceType())) {
                        LdapContext context = null;
                        try {
                            AdSourceConfig config = (AdSourceConfig) cfg;

                            logger.debug("Source config: {}", config.toString());
                            context = getLdapContext(config);
                            List<LdapUtils.LdapGroup> groups = LdapUtils.listGroups(config.getGroupSearchBase(), config.getGroupNameAttribute(),
                                config.getGroupSearchFilter(),
                                context);
                            return new ChariotResponse(true, null, new Response<LdapUtils.LdapGroup>(groups, 0, null, groups.size()));

                        } catch (NamingException e) {
                            String msg = "Error attempting to list Active Directory Roles";
                            logger.error(msg, e);
                            throw new InternalErrorCirrusException("Error attempting to get Active Directory Roles", e);
                        } finally {
                            LdapUtils.closeContext(context);
                        }
                    } else if ("ldap".equals(cfg.getSourceType())) {
                        LdapContext context = null;
                        try {
                            LdapSourceConfig config = (LdapSourceConfig) cfg;

                            logger.debug("Source config: {}", config.toString());
                            context = getLdapContext(config);
                            List<LdapUtils.LdapGroup> groups = LdapUtils.listGroups(config.getGroupSearchBase(), config.getGroupNameAttribute(),
                                    config.getGroupSearchFilter(),
                                    context);
                            return new ChariotResponse(true, null, new Response<LdapUtils.LdapGroup>(groups, 0, null, groups.size()));

                        } catch (NamingException e) {
                            String msg = "Error attempting to list LDAP Roles";
                            logger.error(msg, e);
                            throw new InternalErrorCirrusException("Error attempting to get LDAP Roles", e);
                        } finally {
                            LdapUtils.closeContext(context);
                        }

                    } else {
                        // The message names the unsupported type so the caller can see which
                        // source was rejected.
                        throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED, "Auth Source type '" + cfg.getSourceType() + "' does not support listing user/roles");
                    }

                } else {
                    // Reached for a servlet path other than users or roles that still carries one
                    // token.
                    throw new InvalidArgumentCirrusException("Invalid request path");
                }
            }
        }
    }

    @Override
    public ChariotResponse create(ChariotRequest request) throws CirrusException {
        // validateConfigRequest runs first, so only the configs path can create a source, and a
        // malformed userListFilter is rejected before anything is persisted.
        return super.create(validateConfigRequest(request));
    }


    @Override
    public ChariotResponse update(ChariotRequest request) throws CirrusException {
        // The same path and filter checks apply here. The password confirmation happens later, in
        // the onUpdate hook.
        return super.update(validateConfigRequest(request));
    }

    @Override
    public ChariotResponse delete(ChariotRequest request) throws CirrusException {
        // Delete also goes through validateConfigRequest, so it accepts only the configs path with
        // at most one token.
        return super.delete(validateConfigRequest(request));
    }

    // Opens a connection bound as the source's system account. For Active Directory sources with
    // systemSuffixPrefix set, the bind name is derived by LdapUtils from the configured domain,
    // auto-suffix setting, suffix and prefix. Otherwise the stored sysUsername is used as is. The
    // URL, password, referral mode and both timeouts come from the config.
    private LdapContext getLdapContext(AbstractLdapSourceConfig cfg) throws NamingException {
        String bindUsername = cfg.getSysUsername();
        if ("ad".equals(cfg.getSourceType())) {
            AdSourceConfig config = (AdSourceConfig) cfg;
            // When enabled, the AD system account is bound with the configured domain, suffix or prefix applied
            bindUsername = config.getSystemSuffixPrefix() ?
                    LdapUtils.getBindUsername(config.getSysUsername(), config.getDomain(), config.getAutoSuffix(), config.getUsernameSuffix(), config.getUsernamePrefix()) :
                    config.getSysUsername();
        }

        return LdapUtils.getContextFactory(cfg.getUrl(), bindUsername, cfg.getSysPassword(),
                cfg.getReferral(), cfg.getConnectTimeout(), cfg.getReadTimeout()).getSystemLdapContext();
    }

    // An update needs a sysPasswordConfirm entry equal to the stored system password. A missing
    // value and a wrong value give the same message.
    private void validateAuthSystemPassword(String resourceId, Map<String, Object> config) throws CirrusException {
        if (!config.containsKey("sysPasswordConfirm")) {
            throw new InvalidArgumentCirrusException("Auth system password is required to update auth source config");
        }
        // The cast assumes the stored source is LDAP based, which holds for both types that
        // newInstance and fromPersistedResource produce.
        AbstractLdapSourceConfig authSourceConfig = (AbstractLdapSourceConfig) trustedRead(resourceId);

        // String.equals against the raw map value means any non-string confirmation never matches.
        if (!authSourceConfig.getSysPassword().equals(config.get("sysPasswordConfirm"))) {
            throw new InvalidArgumentCirrusException("Auth system password is required to update auth source config");
        }
    }


    /**
     * Check configuration requests for typical configs/users/roles
     */
    private ChariotRequest validateConfigRequest(ChariotRequest request) throws CirrusException {
        // Accepts only the configs path with at most one token. Users and roles are read-only
        // here, and any other path is invalid.
        String[] pathTokens = request.getPathTokens();
        if (pathTokens != null && pathTokens.length != 1) {
            throw new InvalidArgumentCirrusException("Invalid request path");
        }
        if (request.getServletPath().equals(PATTERN_CONFIGS)) {
            Map<String, Object> config = request.getDataObject();
            // A missing request body or a missing key skips filter validation. A value that is not
            // a string fails the cast with ClassCastException.
            String userListFilter = config != null ? (String) config.getOrDefault("userListFilter", null) : null;
            if (userListFilter != null) {
                LdapUtils.validateUserListFilter(userListFilter);
            }
            return request;
        } else if (request.getServletPath().equals(PATTERN_USERS) || request.getServletPath().equals(PATTERN_ROLES)) {
            // Can't support
            throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
        } else {
            throw new InvalidArgumentCirrusException("Invalid request path");
        }
    }


    @Override
    public ChariotResponse action(ChariotRequest request) throws CirrusException {
        // No actions are offered on this resource, so every action request is refused.
        throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
    }

    @Override
    public List<String> getPatterns() {
        return PATTERNS;
    }

    @Override
    public String getAlias() {
        return DOMAIN;
    }

    /**
     * Get a map of properties to filter out from HTTP responses.
     *
     * Currently supports:
     * - ldapSourceConfigFilter
     * - adSourceConfigFilter
     *
     * @return Map of property filter ids to properties to filter out
     */
    @Override
    public Map<String, Set<String>> getPropertyFilters() {
        return PROP_FILTERS;
    }

    @Override
    protected IPersistenceService getPersistenceService() {
        return persistenceService;
    }

    @Override
    protected String getResourceType() {
        return DOMAIN;
    }

    @Override
    protected String getResourceIdField() {
        // Sources are keyed by name. This is why read treats its path token as the source name.
        return "name";
    }

    @Override
    protected AuthSourceConfig fromPersistedResource(PersistedResource<String> resource) {
        // Chooses the concrete config class from the stored sourceType. Any other or missing type
        // yields null.
        String sourceType = (String) resource.getProperties().get("sourceType");
        if ("ad".equals(sourceType)) {
            return AdSourceConfig.fromPersistedResource(resource);
        } else if ("ldap".equals(sourceType)) {
            return LdapSourceConfig.fromPersistedResource(resource);
        } else {
            return null;
        }

    }

    @Override
    protected AuthSourceConfig newInstance(Map<String, Object> props) {
        // Mirrors fromPersistedResource for incoming property maps. An unrecognized sourceType
        // returns null rather than an instance.
        String sourceType = (String) props.get("sourceType");
        if ("ad".equals(sourceType)) {
            return new AdSourceConfig(props);
        } else if ("ldap".equals(sourceType)) {
            return new LdapSourceConfig(props);
        } else {
            return null;
        }

    }

    // No extra processing is attached to the resource or delete hooks.
    @Override
    protected void onResource(Map<String, Object> props) {

    }

    @Override
    protected void onDelete(String resourceId) throws CirrusException {
    }

    @Override
    protected void onUpdate(String resourceId, Map<String, Object> props) throws CirrusException {
        // Runs the system password confirmation against the stored copy of the source being
        // updated.
        validateAuthSystemPassword(resourceId, props);
    }

    @Override
    protected void validateResource(Map<String, Object> props, boolean isNew) throws CirrusException {
        // Each role that a group maps to must grant only permissions the caller already holds.
        // This keeps a caller from handing out rights they lack through a mapping. Role ids with
        // no stored role are skipped.
        logger.trace("Validationg resource {} :: {}", props.get("name"), isNew);

        String mapping = (String) props.get("groupToRoleMapping");

        Map<String, String> map = LdapUtils.parseGroupToRoleMapping(mapping);

        try {
            // For example, if a mapping sends a group to role "ops" and that role holds a
            // permission the caller lacks, authorize throws FORBIDDEN on that permission.
            for (String roleId: map.values()) {
                logger.trace("Checking role {}", roleId);
                Role role = roleService.trustedRead(roleId);
                if (role != null) {
                    for (String permission: role.getPermissions()) {
                        logger.trace("Checking permission {}", permission);
                        AuthUtils.authorize(permission);
                    }
                }
            }
        } catch (CirrusException e) {
            // A FORBIDDEN error is rethrown with a message about the group mapping and keeps its
            // original cause. Any other error passes through unchanged.
            if (CirrusErrorCode.FORBIDDEN.equals(e.getCirrusErrorCode())) {
                String msg = "Source contains Group to Role Mapping with unauthorized roles";
                logger.error(msg, e);
                throw new CirrusException(CirrusErrorCode.FORBIDDEN, msg, e);
            } else {
                throw e;
            }
        }
    }

    @Override
    protected ResourceFilter<AuthSourceConfig> getFilter(ResourceFilterParams params) throws CirrusException {
        // No filter is built from the list parameters for this resource type.
        return null;
    }

    @Override
    protected Set<RequiredField> getRequiredFields() {
        return REQUIRED_FIELDS;
    }

}
