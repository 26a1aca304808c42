/*
 * Manages user resources behind the /users paths as an OSGi component, leaving storage, hashing
 * and generic authorization to AbstractAuthorizedService and adding user-specific rules on top.
 * Activation and modification read the configuration for hashing settings, encrypted properties,
 * and username and password regexes with their policy messages. validateResource then checks
 * passwords against the password pattern, and checks that every assigned role exists and that the
 * caller holds each of that role's permissions. Read and update authorization let a user reach
 * their own record through a single path token and otherwise defer to the base class. The delete
 * and update hooks keep at least one user with the 'admin' role, and role/delete events remove the
 * deleted role from each user that lists it.
 */
package com.valsaria.chariot.user.impl;

import com.valsaria.chariot.api.event.ChariotResourceEvent;
import com.valsaria.chariot.api.model.ChariotRequest;
import com.valsaria.chariot.api.model.PersistedResource;
import com.valsaria.chariot.api.model.RequiredField;
import com.valsaria.chariot.api.model.ResourceFilterParams;
import com.valsaria.chariot.api.model.Response;
import com.valsaria.chariot.api.model.Role;
import com.valsaria.chariot.api.model.User;
import com.valsaria.chariot.api.model.filter.ResourceFilter;
import com.valsaria.chariot.api.service.AbstractAuthorizedService;
import com.valsaria.chariot.api.service.IChariotRequestHandler;
import com.valsaria.chariot.api.service.IPermissionService;
import com.valsaria.chariot.api.service.IPersistenceService;
import com.valsaria.chariot.api.service.IRoleService;
import com.valsaria.chariot.api.service.IUserService;
import com.valsaria.chariot.api.util.AuthUtils;
import com.valsaria.chariot.common.model.Algorithm;
import com.valsaria.chariot.common.util.SystemUtils;
import com.valsaria.chariot.user.UserServiceConfiguration;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REQUIRE keeps the component inactive until a configuration exists for PID, and the event.topics
 * property subscribes handleEvent to role/delete events only.
 */
@Component(
    name = UserService.PID,
    service = {IUserService.class, IChariotRequestHandler.class, EventHandler.class},
    configurationPolicy = ConfigurationPolicy.REQUIRE,
    immediate = true,
    property = {"type=default", "event.topics=role/delete"},
    configurationPid = UserService.PID)
public class UserService extends AbstractAuthorizedService<User> implements IUserService, EventHandler {

    static final Logger logger = LoggerFactory.getLogger(UserService.class);
    static final String PID = "com.valsaria.chariot.user";

    private static final String PATTERN = "/users";
    private static final String DOMAIN = "user";
    // Static and filled once in the static block below, so every instance hands out the same map
    // from getPropertyFilters.
    private static final Map<String, Set<String>> PROP_FILTERS = new HashMap<>();
    private static final Set<RequiredField> REQUIRED_FIELDS = new HashSet<>(Arrays.asList(new RequiredField("username", false), new RequiredField("password", false)));

    // These stay null until activate compiles them; validateResource and getResourceIdPattern read
    // them without a null check.
    private Pattern usernamePattern;
    private Pattern passwordPattern;
    private String passwordPolicyMsg;
    private String usernamePolicyMsg;

    static {
        PROP_FILTERS.put("userFilter", new HashSet<>(Arrays.asList("accountId", "permissions", "id", "meta", "password")));
    }

    // Set by the bind methods below, which carry the @Reference annotations; eventAdmin is the
    // only reference annotated on the field itself.
    public IPersistenceService persistenceService;

    public IPermissionService permissionService;

    public IRoleService roleService;

    @Reference
    public EventAdmin eventAdmin;


    public UserService() {
        super(DOMAIN);
    }

    // The target filter binds only a persistence service whose name property is "default".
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

    @Reference
    public void bindIRoleService(IRoleService roleService) {
        logger.debug("Binding Role Service");
        this.roleService = roleService;
    }

    protected EventAdmin getEventAdmin() {
        return eventAdmin;
    }

    // Any exception here, including a bad regex or a failing permission registration, is logged
    // and stops the framework instead of reaching the caller. Permissions are registered last, so
    // a configuration error skips that registration.
    @Activate
    void activate(Map<String, Object> props) throws Exception {
        logger.debug("User Service ACTIVATED");
        try {
            // read the user service configuration from properties
            UserServiceConfiguration config = UserServiceConfiguration.fromProperties(props);

            this.setAlgorithm(Algorithm.fromString(config.getAlgorithm()));
            logger.trace("Algorithm: {}", config.getAlgorithm());

            this.setSaltSize(config.getSaltSize());
            logger.trace("Salt Size: {}", config.getSaltSize());

            this.setHashIterations(config.getHashIterations());
            logger.trace("Hash iterations: {}", config.getHashIterations());

            this.setEncryptedProperties(config.getEncryptedProperties());
            logger.trace("Encrypted properties: {}", Arrays.toString(config.getEncryptedProperties()));
            for (String prop : config.getEncryptedProperties()) {
                logger.trace("  property: {}", prop);
            }

            logger.trace("Username Regex: {}", config.getUsernameRegex());
            // A missing regex falls back to ".+", which accepts any non-empty string, so "a"
            // matches and "" does not.
            usernamePattern = config.getUsernameRegex() != null ? Pattern.compile(config.getUsernameRegex()) : Pattern.compile(".+");

            logger.trace("Password Regex: {}", config.getPasswordRegex());
            passwordPattern = config.getPasswordRegex() != null ? Pattern.compile(config.getPasswordRegex()) : Pattern.compile(".+");

            logger.trace("Username Policy Msg: {}", config.getUsernamePolicyMsg());
            // Both branches give null when the getter returns null, so this acts as a plain
            // assignment.
            usernamePolicyMsg = config.getUsernamePolicyMsg() != null ? config.getUsernamePolicyMsg(): null;

            logger.trace("Password Policy Msg: {}", config.getPasswordPolicyMsg());
            passwordPolicyMsg = config.getPasswordPolicyMsg() != null ? config.getPasswordPolicyMsg(): null;



            // register this service's permissions

            permissionService.registerPermissions(DOMAIN, getPermissionList());

        } catch (Exception e) {
            logger.error("An error occured while activating component {}", PID, e);
            SystemUtils.stopFramework();
        }

    }

    // Applies the same settings as activate but does not register permissions again. Only
    // IOException is caught, so other exceptions, such as a PatternSyntaxException from a bad
    // regex, leave this method.
    @Modified
    void modified(Map<String, Object> props) throws Exception {
        logger.debug("User Service MODIFIED");
        try {
            UserServiceConfiguration config = UserServiceConfiguration.fromProperties(props);
            this.setAlgorithm(Algorithm.fromString(config.getAlgorithm()));
            this.setSaltSize(config.getSaltSize());
            this.setHashIterations(config.getHashIterations());
            this.setEncryptedProperties(config.getEncryptedProperties());

            logger.trace("Username Regex: {}", config.getUsernameRegex());
            usernamePattern = config.getUsernameRegex() != null ? Pattern.compile(config.getUsernameRegex()) : Pattern.compile(".+");

            logger.trace("Password Regex: {}", config.getPasswordRegex());
            passwordPattern = config.getPasswordRegex() != null ? Pattern.compile(config.getPasswordRegex()) : Pattern.compile(".+");

            logger.trace("Username Policy Msg: {}", config.getUsernamePolicyMsg());
            usernamePolicyMsg = config.getUsernamePolicyMsg() != null ? config.getUsernamePolicyMsg(): null;

            logger.trace("Password Policy Msg: {}", config.getPasswordPolicyMsg());
            passwordPolicyMsg = config.getPasswordPolicyMsg() != null ? config.getPasswordPolicyMsg(): null;
        } catch (IOException e) {
            logger.error("An error occured while modifying component {}", PID, e);
            SystemUtils.stopFramework();
        }
    }

    @Deactivate
    void deactivate() {
        logger.debug("User Service DEACTIVATED");
    }


    public Map<String, Set<String>> getPropertyFilters() {
        return PROP_FILTERS;
    }

    public Set<RequiredField> getRequiredFields() {return REQUIRED_FIELDS;}


    protected IPersistenceService getPersistenceService() {
        return persistenceService;
    }

    protected String getResourceType() {
        return DOMAIN;
    }

    // Users are identified by their username, which is why getResourceIdPattern returns the
    // username pattern.
    protected String getResourceIdField() {
        return "username";
    }

    @Override
    protected User fromPersistedResource(PersistedResource<String> resource) {
        return User.fromPersistedResource(resource);
    }

    @Override
    protected User newInstance(Map<String, Object> props) {
        return new User(props);
    }

    // Both the collection path and its child paths are routed to this handler.
    public List<String> getPatterns() {
        return Arrays.asList(PATTERN, "/users/*");
    }

    public String getAlias() {
        return DOMAIN;
    }

    // Builds the filter from the parameter's name and match values via UserFilter; any
    // CirrusException it throws passes to the caller.
    protected ResourceFilter<User> getFilter(ResourceFilterParams params) throws CirrusException {
        return UserFilter.getFilter(params.getName(), params.getMatch());
    }

    protected Pattern getResourceIdPattern() {
        return usernamePattern;
    }

    // When a policy message is configured it is appended to the error, so the text reads "Invalid
    // 'password'. " followed by that message, or just the prefix when there is none.
    protected void validateResource(Map<String, Object> props, boolean isNew) throws CirrusException {
        // The password policy is enforced on creation and on any update that supplies a password.
        if (isNew || props.get("password") != null) {
            String password = (String) props.get("password");
            if (!passwordPattern.matcher(password).matches()) {
                String msg = "Invalid 'password'. " + (passwordPolicyMsg != null ? passwordPolicyMsg: "");
                throw new CirrusException(CirrusErrorCode.FORBIDDEN, msg);
            }
        }

        // Each listed role must resolve through trustedRead, and the current subject must be
        // allowed every permission of that role, so a caller cannot assign a role holding
        // permissions they lack. The first unknown role gives INVALID_ARGUMENT and the first
        // disallowed permission gives FORBIDDEN. A null or empty list, or a role with null
        // permissions, passes.
        List<String> roles = (List<String>) props.get("roles");
        Subject currentUser = SecurityUtils.getSubject();

        if (roles != null) {
            for (String roleName : roles) {
                Role role = roleService.trustedRead(roleName);
                if (role == null) {
                    String msg = StringUtils.join("Role '", roleName, "' does not exist");
                    throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, msg);
                }

                logger.trace("Validating permissions of role '{}'", roleName);
                List<String> permissions = role.getPermissions();
                if (permissions != null) {
                    for (String permission : permissions) {
                        if (AuthUtils.isAllowed(currentUser, permission)) {
                            logger.trace("Role '{}' contains allowed permission '{}'", roleName, permission);
                        } else {
                            logger.trace("Invalid role '{}' permission '{}'", roleName, permission);
                            throw new CirrusException(CirrusErrorCode.FORBIDDEN, "Invalid role permissions");
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void authorizeRead(ChariotRequest request) throws CirrusException {

        // Anonymous subjects are rejected before the self-read shortcut, so an unauthenticated
        // request never reaches the base check.
        Object principal = SecurityUtils.getSubject().getPrincipal();

        if (principal == null) {
            throw new CirrusException(CirrusErrorCode.FORBIDDEN, "Anonymous read access forbidden");
        }
        String currentUser = principal.toString();

        String[] pathTokens = request.getPathTokens();
        // The shortcut applies only when there is exactly one path token and it equals the
        // principal's string form. More tokens, no tokens, or another user's id all go to the base
        // class check.
        if (pathTokens != null && pathTokens.length == 1 && currentUser.equals(pathTokens[0])) {
            // user can read their own user object, regardless of read permission
            logger.trace("User {} authorized to read their own User object", currentUser);
        } else {
            // use normal authorization
            super.authorizeRead(request);
        }
    }

    // The admin check runs first, then the self-delete check. The admin check is skipped when the
    // user does not exist.
    protected void onDelete(String resourceId) throws CirrusException
    {
        // ensure that at least one user with 'admin' role remains
        User userToDelete = trustedRead(resourceId);
        // The count includes the user being deleted, so a count of 1 means they are the last
        // admin. With two admins the count is 2 and the delete may go ahead.
        if (userToDelete != null && hasAdminRole(userToDelete) && countUsersWithAdminRole() <= 1) {
            throw new CirrusException(CirrusErrorCode.FORBIDDEN, "Cannot delete the only user with the 'admin' role");
        }

        // don't delete the user of the current session
        Object principal = SecurityUtils.getSubject().getPrincipal();
        if (principal != null) {
            String currentUser = principal.toString();
            if (currentUser.equals(resourceId)) {
                throw new CirrusException(CirrusErrorCode.FORBIDDEN, "Deleting user with current session forbidden");
            }
        }
    }

    // Matches the literal role name "admin"; a null role list counts as no admin role.
    private boolean hasAdminRole(User user) {
        List<String> roles = user.getRoles();
        return roles != null && roles.contains("admin");
    }

    // Scans every user returned by trustedRead; a null response or null results list gives 0.
    private int countUsersWithAdminRole() throws CirrusException {
        int count = 0;
        Response<User> response = trustedRead();
        if (response != null && response.getResults() != null) {
            for (User user : response.getResults()) {
                if (hasAdminRole(user)) {
                    count++;
                }
            }
        }
        return count;
    }

    // Only role/delete is handled; any other topic is just logged. The event is cast to
    // ChariotResourceEvent to read the deleted role's id and the subject id that the updates are
    // made under.
    public void handleEvent(Event event) {
        String topic = event.getTopic();
        if ("role/delete".equals(topic)) {
            logger.debug("Received a Role Delete Event");
            ChariotResourceEvent<Role> chariotResourceEvent = (ChariotResourceEvent) event;
            String roleId = ((ChariotResourceEvent) event).getId();
            try {
                Response<User> response = trustedRead();
                // A failure updating one user is logged, and the loop goes on to the next user. A
                // CirrusException from reading all users ends the whole pass and is logged below.
                for (User user : response.getResults()) {
                    List<String> userRoles = user.getRoles();
                    if (userRoles != null && !userRoles.isEmpty()) {
                        for (String usersRoleId : userRoles) {
                            if (roleId.equals(usersRoleId)) {
                                logger.debug("Updating user {}, removing deleted role {}", user.getId(), roleId);

                                // The roles go into a copy so the list being iterated is not
                                // changed. remove(Object) drops one occurrence, e.g.
                                // ["admin","ops"] with "ops" deleted becomes ["admin"].
                                List<String> newRoles = new LinkedList<>(userRoles);
                                newRoles.remove(roleId);

                                // Only the roles property is sent, so the update touches no other
                                // field of the user.
                                Map<String, Object> updatedProps = new HashMap<>();
                                updatedProps.put("roles", newRoles);

                                try {
                                    trustedUpdate(chariotResourceEvent.getSubjectId(), user.getId(), updatedProps);
                                } catch (Exception e) {
                                    logger.error("Error updating user {} on deletion of role {}", user.getId(), roleId, e);
                                }

                                // that user's roles have been updated, no need to continue this loop for that particular user
                                break;
                            }
                        }
                    }
                }
            } catch (CirrusException e) {
                logger.error("Error updating users on deletion of role {}", roleId, e);
            }
        } else {
            logger.error("Unknown event topic {}", topic);
        }
    }

    // Mirrors authorizeRead: a single path token equal to the principal skips the base update
    // check, and any other path uses it.
    @Override
    protected void authorizeUpdate(ChariotRequest request) throws CirrusException {
        String[] pathTokens = request.getPathTokens();
        String currentUser = SecurityUtils.getSubject().getPrincipal().toString();
        if (pathTokens != null && pathTokens.length == 1) {
            // user can update their own user object, regardless of update permission
            String resourceId = pathTokens[0];
            if (!currentUser.equals(resourceId)) {
                super.authorizeUpdate(request);
            }
        } else {
            // use normal authorization
            super.authorizeUpdate(request);
        }
    }

    // Runs only when the update includes a roles key. A null list or a list without "admin" counts
    // as removing the role, so the update is refused when the existing user is the last admin. For
    // example, ["viewer"] sent for the only admin throws FORBIDDEN, while ["admin","viewer"]
    // passes.
    protected void onUpdate(String resourceId, Map<String, Object> props) throws CirrusException
    {
        // ensure that at least one user with 'admin' role remains
        if (props.containsKey("roles")) {
            List<String> newRoles = (List<String>) props.get("roles");
            boolean keepsAdminRole = newRoles != null && newRoles.contains("admin");
            if (!keepsAdminRole) {

                // The stored user is read only after the new roles are found to drop "admin", so
                // updates that keep it skip both reads.
                User existing = trustedRead(resourceId);
                if (existing != null && hasAdminRole(existing) && countUsersWithAdminRole() <= 1) {

                    String errorMsg = "Cannot remove the 'admin' role from the only user with the 'admin' role";
                    logger.warn(errorMsg);
                    throw new CirrusException(CirrusErrorCode.FORBIDDEN, errorMsg);
                }
            }
        }
    }
}
