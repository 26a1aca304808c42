/*
 * Sets up and runs authentication for the server on Apache Shiro, as an OSGi component that also
 * answers the security request paths and exposes its configuration metadata. activate builds a
 * DefaultSecurityManager with realms made from the stored auth sources plus an optional built-in
 * pair, and installs it globally; handleEvent later swaps realms by name as auth sources are
 * created, updated or deleted. login opens a Shiro session and returns a JWT naming that session,
 * signed with a key generated in memory, so tokens issued before a new instance was created fail
 * verification. authenticate checks such a token and binds the session's Subject to the calling
 * thread; create, read and logout then rely on that binding, and cleanup releases it. One-time
 * tickets are kept per user in ticketMap under ticketLock; redeeming one in validateTicket
 * registers a callback in callbackMap under callbackLock, which the session listener fires when
 * that session stops or expires.
 */
package com.valsaria.chariot.security.impl;

import com.valsaria.chariot.api.event.ChariotResourceEvent;
import com.valsaria.chariot.api.model.ChariotRequest;
import com.valsaria.chariot.api.model.ChariotRequestVersion;
import com.valsaria.chariot.api.model.ChariotResponse;
import com.valsaria.chariot.api.model.ConfigPropertyType;
import com.valsaria.chariot.api.model.User;
import com.valsaria.chariot.api.model.auth.AccessToken;
import com.valsaria.chariot.api.model.auth.AdSourceConfig;
import com.valsaria.chariot.api.model.auth.AuthSourceConfig;
import com.valsaria.chariot.api.model.auth.LdapSourceConfig;
import com.valsaria.chariot.api.model.auth.LoginCredentials;
import com.valsaria.chariot.api.model.auth.TokenCredentials;
import com.valsaria.chariot.api.service.IAuthSourceManagerService;
import com.valsaria.chariot.api.service.IChariotRequestHandler;
import com.valsaria.chariot.api.service.IConfigHandler;
import com.valsaria.chariot.api.service.IRoleService;
import com.valsaria.chariot.api.service.ISecurityService;
import com.valsaria.chariot.api.service.ISecuritySessionCallback;
import com.valsaria.chariot.api.service.ISessionSettingsService;
import com.valsaria.chariot.api.service.IUserService;
import com.valsaria.chariot.api.util.AuthUtils;
import com.valsaria.chariot.api.util.JwtUtils;
import com.valsaria.chariot.common.model.PermissionAction;
import com.valsaria.chariot.common.util.SystemUtils;
import com.valsaria.chariot.http.servlet.util.ServletUtils;
import com.valsaria.chariot.security.SecurityServiceConfiguration;
import com.valsaria.chariot.security.shiro.realm.ActiveDirectoryAuthenticatingRealm;
import com.valsaria.chariot.security.shiro.realm.LdapAuthenticatingRealm;
import com.valsaria.chariot.security.shiro.realm.UserAuthenticatingRealm;
import com.valsaria.chariot.security.shiro.realm.UserAuthorizingRealm;
import com.valsaria.common.util.PropertiesUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.common.util.exception.InvalidArgumentCirrusException;
import com.valsaria.common.util.exception.NotAuthorizedCirrusException;
import com.fasterxml.jackson.annotation.JsonFilter;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.pam.AtLeastOneSuccessfulStrategy;
import org.apache.shiro.authc.pam.ModularRealmAuthenticator;
import org.apache.shiro.authz.ModularRealmAuthorizer;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.SessionListener;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Published under four service interfaces and activated as soon as its mandatory references are
 * bound; the event.topics entries subscribe handleEvent to the three auth source topics it tests
 * for, and configuration is optional, so activate may run with no properties stored under PID.
 */
@Component(service = { ISecurityService.class, IChariotRequestHandler.class, IConfigHandler.class,
		EventHandler.class }, //
		name = SecurityService.PID, //
		configurationPolicy = ConfigurationPolicy.OPTIONAL, //
		configurationPid = SecurityService.PID, //
		immediate = true, //
		property = { "event.topics=authsource/create", //
				"event.topics=authsource/update", //
				"event.topics=authsource/delete" //
		})
public class SecurityService implements ISecurityService, IChariotRequestHandler, IConfigHandler, EventHandler {
	// Serves as component name, configuration PID and the value of getPid.
	static final String PID = "com.valsaria.chariot.security";

	static final Logger logger = LoggerFactory.getLogger(SecurityService.class);

	// Session attribute where login stores the principal string; getUserSessionPrincipal and
	// searchUserSessions read it back to map a session to its user.
	private static final String SESSION_PRINCIPAL_ATTRIBUTE = "principal";

	// Session attribute holding the first realm name that authenticated the login, or null; read
	// compares it to decide externalAuth.
	private static final String SESSION_AUTH_REALM_ATTRIBUTE = "authRealm";

	// One value used as permission domain, handler alias and handler id.
	private static final String DOMAIN = "security";

	// Reported to callers through getRequiredSaltLength; this class does no hashing itself.
	private static final int SALT_SIZE = 32;

	private static final int NUM_HASH_ITERATIONS = 210_000;

	// Used both to generate signingKey and to sign tokens in login, so the key always has the size
	// that algorithm needs.
	private static final SignatureAlgorithm DEFAULT_SIGNING_ALGORITHM = SignatureAlgorithm.HS512;

	// Filter ids mapped to property name sets, returned unchanged by getPropertyFilters.
	private static final Map<String, Set<String>> PROP_FILTERS;

	static {
		PROP_FILTERS = new HashMap<>();
		PROP_FILTERS.put("userFilter",
				new HashSet<>(Arrays.asList("accountId", "permissions", "id", "meta", "password")));
		PROP_FILTERS.put("sessionSettingsFilter", new HashSet<>(Arrays.asList("accountId", "id", "meta")));
	}

	// Shared by the JsonFilter annotation on SecurityConfigMap and by getFilterId, so both always
	// name the same filter.
	static final String FILTER_ID = "securityFilter";

	// Declared as a LONG property in CONFIG_PROPERTY_MAP; setConfig reads the parsed value as the
	// session timeout in milliseconds.
	private static final String CONFIG_KEY_TOKEN_TIMEOUT = "tokenTimeout";

	private static final Map<String, ConfigPropertyType> CONFIG_PROPERTY_MAP;

	private static final Set<String> FILTERED_PROPS;

	// Only READ and UPDATE get a permission string, each built from DOMAIN by AuthUtils; other
	// actions have no entry.
	private static final Map<PermissionAction, String> CONFIG_PERMISSION_MAP;

	static {
		CONFIG_PROPERTY_MAP = new HashMap<>();
		CONFIG_PROPERTY_MAP.put(CONFIG_KEY_TOKEN_TIMEOUT, ConfigPropertyType.LONG);

		FILTERED_PROPS = new HashSet<>(
				Arrays.asList("tokenSigningKey", "ticketTimeout", "defaultRealmEnabled", "ldap.*"));

		CONFIG_PERMISSION_MAP = new HashMap<>();
		CONFIG_PERMISSION_MAP.put(PermissionAction.READ, AuthUtils.getPermissionString(DOMAIN, PermissionAction.READ));
		CONFIG_PERMISSION_MAP.put(PermissionAction.UPDATE,
				AuthUtils.getPermissionString(DOMAIN, PermissionAction.UPDATE));
	}

	// global token signing key
	private Key signingKey;

	// System Session timeout
	private long globalSessionTimeout;

	// Ticket timeout
	private long globalTicketTimeout;

	// Set by the bind methods; roleService is passed into every realm built in activate and
	// handleEvent.
	private IUserService userService;
	private IRoleService roleService;
	private ISessionSettingsService sessionSettingsService;
	// Read in activate to build the first realm list and in handleEvent to fetch the current state
	// of one auth source.
	private IAuthSourceManagerService authSourceService;
	// Built once in activate and installed as Shiro's global SecurityManager; handleEvent replaces
	// its realm list in place.
	private DefaultSecurityManager defaultSecurityManager;
	// Kept so applySessionTimeout can push a new global timeout when modified runs.
	private ChariotSessionManager sessionManager;

	// <username, List<ticket>>
	private Map<String, List<StoredTicket>> ticketMap = new ConcurrentHashMap<>();
	// ConcurrentHashMap only guards the map itself; the ArrayLists inside are not thread-safe, so
	// every read or change of a ticket list happens inside synchronized on this lock
	// (validateTicket, /logout and /ticket in create).
	private final Object ticketLock = new Object();

	// <session id, List<callback>>
	private Map<String, List<ISecuritySessionCallback>> callbackMap = new ConcurrentHashMap<>();
	// Guards the callback lists the same way; validateTicket appends under it and the session
	// listener removes a whole list under it.
	private final Object callbackLock = new Object();

	// Mandatory static reference, so the field is set before activate runs.
	@Reference
	public void bindIUserService(IUserService userService) {
		logger.debug("Binding User Service");

		this.userService = userService;
	}

	// Optional and dynamic: the service may come and go while the component is active, which is
	// why read checks the field for null before each use.
	@Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC)
	public void bindISessionSettingsService(ISessionSettingsService sessionSettingsService) {
		logger.debug("Binding Session Settings Service");

		this.sessionSettingsService = sessionSettingsService;
	}

	// Clears the field whatever instance is passed in.
	public void unbindISessionSettingsService(ISessionSettingsService sessionSettingsService) {
		logger.debug("Unbinding Session Settings Service");

		this.sessionSettingsService = null;
	}

	@Reference
	public void bindIRoleService(IRoleService roleService) {
		logger.debug("Binding Role Service");

		this.roleService = roleService;
	}

	@Reference
	public void bindIAuthSourceService(IAuthSourceManagerService authSourceService) {
		logger.debug("Binding Auth Source Service");

		this.authSourceService = authSourceService;
	}

	// Order matters: setConfig first sets timeouts and the signing key, then realms are built,
	// then the session and security managers are assembled and installed globally. A failure at
	// any step lands in the outer catch, which stops the framework.
	@Activate
	@SuppressWarnings("rawtypes")
	void activate(Map<String, Object> config) throws Exception {
		logger.debug("SecurityService Service ACTIVATED");

		try {
			// The raw OSGi map is turned into Properties and parsed into typed settings.
			SecurityServiceConfiguration securityConfig = SecurityServiceConfiguration
					.fromProperties(PropertiesUtils.toProperties(config));
			// sessionManager is still null on a first activation, so the applySessionTimeout
			// inside setConfig does nothing here; the later explicit call applies the timeout once
			// the manager exists.
			setConfig(securityConfig);

			Collection<Realm> realms = new ArrayList<>();

			// Each source becomes a realm by its sourceType; unknown types are skipped with a
			// warning, and a source whose realm constructor throws is logged and skipped so the
			// remaining sources still load.
			if (this.authSourceService != null) {
				List<AuthSourceConfig> sources = this.authSourceService.trustedRead().getResults();
				if (sources != null && !sources.isEmpty()) {
					for (AuthSourceConfig source : sources) {
						try {
							Realm realm = null;
							// The casts expect the sourceType to match the config subclass; a
							// mismatch throws ClassCastException, which the per-source catch logs.
							if ("ad".equals(source.getSourceType())) {
								realm = new ActiveDirectoryAuthenticatingRealm((AdSourceConfig) source,
										this.roleService);
							} else if ("ldap".equals(source.getSourceType())) {
								realm = new LdapAuthenticatingRealm((LdapSourceConfig) source, this.roleService);
							} else {
								logger.warn("Unknown Auth Source {} with type {}, ignoring", source.getName(),
										source.getSourceType());
								continue;
							}

							realms.add(realm);
						} catch (Exception e) {
							logger.error("Error adding Auth Source {} with type {}, ignoring", source.getName(),
									source.getSourceType(), e);
						}
					}
				}
			} else {
				logger.error("AuthSourceService is NULL");
			}

			// The built-in authenticating and authorizing realms, backed by userService and
			// roleService, are appended after any external realms and only when the configuration
			// enables them; with them off and no usable sources the list stays empty.
			if (securityConfig.isDefaultRealmEnabled()) {
				realms.add(new UserAuthenticatingRealm(this.userService));
				realms.add(new UserAuthorizingRealm(this.roleService));
			}

			this.sessionManager = new ChariotSessionManager();

			// Both onStop and onExpiration drain the callbacks registered for that session id and
			// notify each one; since the list is removed from callbackMap, each registered
			// callback is notified once, and one callback throwing is logged without stopping the
			// rest.
			SessionListener sessionListener = new SessionListener() {
				@Override
				public void onStart(Session session) {
					String sessionId = session.getId().toString();
					logger.debug("Session [{}] started", sessionId);
				}

				@Override
				public void onStop(Session session) {
					String sessionId = session.getId().toString();
					logger.debug("Session [{}] stopped", sessionId);

					List<ISecuritySessionCallback> callbacks = getCallbackList(sessionId);
					for (ISecuritySessionCallback callback : callbacks) {
						try {
							callback.sessionStopped(sessionId);
						} catch (Exception e) {
							logger.error("Error notifying callback of stopped Session ID: {}", sessionId, e);
						}
					}
				}

				@Override
				public void onExpiration(Session session) {
					String sessionId = session.getId().toString();
					logger.debug("Session [{}] expired", sessionId);

					List<ISecuritySessionCallback> callbacks = getCallbackList(sessionId);
					for (ISecuritySessionCallback callback : callbacks) {
						try {
							callback.sessionExpired(sessionId);
						} catch (Exception e) {
							logger.error("Error notifying callback of expired Session ID: {}", sessionId, e);
						}
					}
				}

				// Removes and copies under callbackLock, so the callbacks run after the lock is
				// released; an id with no entry gives an empty list.
				private List<ISecuritySessionCallback> getCallbackList(String sessionId) {
					synchronized (callbackLock) {
						return callbackMap.containsKey(sessionId) ? new ArrayList<>(callbackMap.remove(sessionId))
								: new ArrayList<>();
					}
				}
			};

			sessionManager.getSessionListeners().add(sessionListener);
			// Applies the configured timeout now that sessionManager exists.
			applySessionTimeout();
			// Shiro's validation scheduler periodically checks sessions, so idle ones are expired
			// in the background and onExpiration fires without any request arriving.
			sessionManager.setSessionValidationSchedulerEnabled(true);

			this.defaultSecurityManager = new DefaultSecurityManager();

			this.defaultSecurityManager.setSessionManager(this.sessionManager);

			ModularRealmAuthenticator realmAuthenticator = new ModularRealmAuthenticator();
			// A login succeeds when any single realm accepts the credentials and fails only when
			// all of them reject.
			realmAuthenticator.setAuthenticationStrategy(new AtLeastOneSuccessfulStrategy());
			this.defaultSecurityManager.setAuthenticator(realmAuthenticator);

			this.defaultSecurityManager.setAuthorizer(new ModularRealmAuthorizer());

			// Shiro's setRealms also hands the realms to the authenticator and authorizer set
			// above, which is why those are installed first; it rejects an empty collection, hence
			// the guard.
			if (!realms.isEmpty())
				this.defaultSecurityManager.setRealms(realms);

			// Installed as the VM-wide static manager, which SecurityUtils.getSubject and
			// getActiveSessions in the other methods depend on.
			SecurityUtils.setSecurityManager(this.defaultSecurityManager);
		} catch (Exception e) {
			logger.error("An error occured while activating component {}", PID, e);
			// Stops the whole framework, so no part of the system keeps running with a half-built
			// security manager.
			SystemUtils.stopFramework();
		}
	}

	@SuppressWarnings("rawtypes")
	private Realm convertAuthSourceConfigToRealm(AuthSourceConfig source) throws Exception {
		if ("ad".equals(source.getSourceType())) {
			return new ActiveDirectoryAuthenticatingRealm((AdSourceConfig) source, this.roleService);
		} else if ("ldap".equals(source.getSourceType())) {
			return new LdapAuthenticatingRealm((LdapSourceConfig) source, this.roleService);
		} else {
			logger.warn("Unknown Auth Source type {}, ignoring", source.getSourceType());
			return null;
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void handleEvent(Event event) {
		try {
			logger.debug("Handling event on topic {}", event.getTopic());

			if (!(event instanceof ChariotResourceEvent<?>)) {
				logger.error("Error while handling Server Event: Invalid event class {}", event.getClass());
				return;
			}

			ChariotResourceEvent resourceEvent = (ChariotResourceEvent) event;
			// This id is compared with Realm.getName, so replacing or removing a realm only works
			// when its name equals the auth source name.
			String authSourceName = resourceEvent.getId();

			if ("authsource/delete".equals(event.getTopic())) {
				logger.debug("Handling DELETE of Auth Source: {}", authSourceName);

				Collection<Realm> realms = new ArrayList<>();

				// A new collection is built and passed to setRealms rather than editing the
				// current one. Example: realms [A, B, built-in authenticating, built-in
				// authorizing] and a delete for "B" leave three realms in that order.
				defaultSecurityManager.getRealms().stream().forEach(realm -> {
					if (!authSourceName.equals(realm.getName())) {
						realms.add(realm);
					} else {
						logger.debug("Removing Realm {} {}", realm.getName(), realm.getClass());
					}
				});

				defaultSecurityManager.setRealms(realms);
				return;
			}

			// For CREATE or UPDATE events we build the new Realm and then replace any
			// existing one with the same name
			// Nothing can be done on invalid Auth Source Config during CREATE since there
			// is no Realm already in place

			Realm eventRealm = null;

			// The config is read back from the service, so create and update rely on the store
			// already holding the new state when the event arrives.
			AuthSourceConfig authSourceConfig = this.authSourceService.trustedRead(authSourceName);
			if (authSourceConfig != null) {
				eventRealm = convertAuthSourceConfigToRealm(authSourceConfig);
			}

			// Nothing changes when the source is missing or of unknown type; on update the old
			// realm keeps working.
			if (eventRealm == null) {
				logger.warn("Cannot find or create Auth Realm for the Auth Source '{}'", authSourceName);
				return;
			}

			if ("authsource/update".equals(event.getTopic())) {
				logger.debug("Handling UPDATE of Auth Source: {}", authSourceName);

				// Realm names must be unique
				Collection<Realm> realms = new ArrayList<>();

				defaultSecurityManager.getRealms().stream().forEach(realm -> {
					if (!authSourceName.equals(realm.getName())) {
						realms.add(realm);
					} else {
						logger.debug("Removing old Realm {} {}", realm.getName(), realm.getClass());
					}
				});

				logger.debug("Adding updated Realm {} {}", eventRealm.getName(), eventRealm.getClass());

				realms.add(eventRealm);
				defaultSecurityManager.setRealms(realms);
			} else if ("authsource/create".equals(event.getTopic())) {
				logger.debug("Handling CREATE of Auth Source: {}", authSourceName);

				// Realm names must be unique
				Collection<Realm> realms = new ArrayList<>();

				defaultSecurityManager.getRealms().stream().forEach(realm -> {
					if (!authSourceName.equals(realm.getName())) {
						realms.add(realm);
					} else {
						logger.debug("Removing old Realm {} {}", realm.getName(), realm.getClass());
					}
				});

				logger.debug("Adding newly created Realm {} {}", eventRealm.getName(), eventRealm.getClass());

				realms.add(eventRealm);
				defaultSecurityManager.setRealms(realms);
			}
		} catch (Exception e) {
			logger.error("Error while handling Server Event", e);
		}
	}

	@Modified
	void modified(Map<String, Object> config) {
		logger.debug("SecurityService Service MODIFIED");

		try {
			SecurityServiceConfiguration securityConfig = SecurityServiceConfiguration
					.fromProperties(PropertiesUtils.toProperties(config));
			setConfig(securityConfig);
		} catch (Exception e) {
			logger.error("An error occured while modifying component {}", PID, e);
			SystemUtils.stopFramework();
		}
	}

	@Deactivate
	void deactivate() {
		logger.debug("SecurityService Service DEACTIVATED");
	}

	@Override
	public int getRequiredSaltLength() {
		return SALT_SIZE;
	}

	@Override
	public int getRequiredNumHashIterations() {
		// Stored hashes keep their own iteration count, so a change applies to new hashes only.
		return NUM_HASH_ITERATIONS;
	}

	// Does nothing unless trace logging is on.
	private void logSession(String prefix, Session session) {
		if (logger.isTraceEnabled()) {
			if (session != null) {
				logger.trace("{} - Session ID: [{}]", prefix, session.getId().toString());
				logger.trace("{} - Session Host: {}", prefix, session.getHost());
				logger.trace("{} - Session Start: {}", prefix, session.getStartTimestamp());
				logger.trace("{} - Session Last Access: {}", prefix, session.getLastAccessTime());
				logger.trace("{} - Session Timeout: {}", prefix, session.getTimeout());
			} else {
				logger.trace("{} - Session is null");
			}
		}
	}

	@Override
	public AccessToken login(LoginCredentials loginCredentials) throws AuthenticationException, Exception {

		// Log what sessions currently exist
		searchUserSessions(loginCredentials.getUsername());

		UsernamePasswordToken usernamePasswordToken = new UsernamePasswordToken(loginCredentials.getUsername(),
				loginCredentials.getPassword());

		usernamePasswordToken.setRememberMe(true);

		// Always have a Subject, unless we can't build one from the Session ID
		Subject user = SecurityUtils.getSubject();

		// Check if the current Subject is already associated with a Session
		Session currentSession = user.getSession(false);

		if (currentSession != null) {
			String curSessionId = currentSession.getId().toString();
			logger.trace("DELETING Session [{}] associated with current subject", curSessionId);

			// deleteUserSession leaves no Subject bound to the thread, so getSubject is called
			// again to get a fresh one with no session.
			deleteUserSession(curSessionId);
			user = SecurityUtils.getSubject();
		}

		try {
			user.login(usernamePasswordToken);
		} catch (AuthenticationException e) {
			logger.debug("User {} has failed to login", loginCredentials.getUsername());
			throw e;
		}

		// Update our Session with the Principal
		Session session = user.getSession();

		String principal = user.getPrincipal().toString();

		session.setAttribute(SESSION_PRINCIPAL_ATTRIBUTE, principal);

		// Only the first realm name is kept, null when there is none; read treats any value other
		// than the built-in authenticating realm name as an external login.
		String authRealm = user.getPrincipals().getRealmNames().stream().findFirst().orElse(null);
		session.setAttribute(SESSION_AUTH_REALM_ATTRIBUTE, authRealm);

		String sessionId = session.getId().toString();

		logger.trace("New session created for user {}", principal);

		logSession("NEW", session);

		logger.trace("ActiveSessions: {}", getActiveSessions().size());

		// The token carries the principal and session id and is signed with the in-memory key from
		// setConfig.
		String jwts = JwtUtils.createChariotJwts(principal, sessionId, DEFAULT_SIGNING_ALGORITHM, signingKey);

		// The timeout reported is the session's own, which new sessions take from the global
		// setting; with a configured tokenTimeout of 0 that is -1, meaning the session never
		// expires.
		AccessToken token = new AccessToken(principal, sessionId, session.getStartTimestamp(), session.getTimeout(),
				jwts);

		logger.trace("Login for {} on thread {} [id={}]", principal, Thread.currentThread().getName(),
				Thread.currentThread().getId());
		logger.info("User {} has logged in", principal);

		return token;
	}

	@Override
	public void authenticate(TokenCredentials tokenCredentials) throws Exception {
		try {
			if (!this.isUserAccessTokenValid(tokenCredentials.getToken())) {
				logger.error("Authentication failed, Invalid access token");

				throw new NotAuthorizedCirrusException("Invalid token");
			}

			// The claim is read again here because isUserAccessTokenValid returns only a boolean.
			String sessionId = JwtUtils.getChariotJwtsClaim(tokenCredentials.getToken(), "sessionid", signingKey);

			// Build the Subject from the Session ID and bind the Subject to the current
			// thread
			Subject currentUser = new Subject.Builder().sessionId(sessionId).buildSubject();
			// The binding is per thread and lasts until cleanup or logout unbinds it.
			ThreadContext.bind(currentUser);

			logger.trace("ActiveSessions: {}", getActiveSessions());

			logger.trace("Authenticate for {} on thread {} [id={}]", currentUser.getPrincipal(),
					Thread.currentThread().getName(), Thread.currentThread().getId());
		} catch (Exception e) {
			logger.debug("Authentication failed", e);

			throw e;
		}
	}

	@Override
	public void cleanup() {
		Subject currentUser = SecurityUtils.getSubject();
		Session currentSession = currentUser.getSession(false);
		String sessionId = null;
		String username = null;
		if (currentSession != null) {
			sessionId = currentSession.getId().toString();
			username = (currentUser.getPrincipal() != null ? currentUser.getPrincipal().toString() : null);

			ThreadContext.unbindSubject();

			logger.trace("Clean up for [{}] from session [{}] on thread {} [id={}]", username, sessionId,
					Thread.currentThread().getName(), Thread.currentThread().getId());

			logger.trace("User {} is cleaned up", username);
		}
	}

	@Override
	public void logout() {
		Subject currentUser = SecurityUtils.getSubject();

		Session currentSession = currentUser.getSession(false);
		String sessionId = currentSession.getId().toString();
		logSession("LOGOUT", currentSession);

		String username = currentUser.getPrincipal().toString();

		currentUser.logout();
		ThreadContext.unbindSubject();

		logger.debug("Logout for [{}] from session [{}] on thread {} [id={}]", username, sessionId,
				Thread.currentThread().getName(), Thread.currentThread().getId());

		logger.info("User {} has logged out", username);

		// Trace-only check that the user's session is gone.
		searchUserSessions(username);
	}

	@Override
	public void validateTicket(String ticket, String username, String remoteAddress, ISecuritySessionCallback callback)
			throws Exception {
		synchronized (this.ticketLock) {
			List<StoredTicket> storedTickets = this.ticketMap.get(username);
			if (storedTickets == null || storedTickets.isEmpty()) {
				logger.debug("No stored tickets found for user {}", username);
			} else {

				Iterator<StoredTicket> iterator = storedTickets.iterator();
				while (iterator.hasNext()) {
					StoredTicket storedTicket = iterator.next();
					logger.debug("Validating ticket {}::{} against stored ticket {}::{}", username, remoteAddress,
							username, storedTicket.getRemoteAddress());
					if (storedTicket.getTicket().equals(ticket)) {
						if (!storedTicket.hasExpired()) {
							logger.debug("Validated ticket for {}", username);

							// Delete this ticket once it has been validated
							iterator.remove();

							// Locks are always taken in the order ticketLock then callbackLock,
							// and the session listener takes only callbackLock, so the two cannot
							// wait on each other.
							synchronized (this.callbackLock) {
								this.callbackMap
										.computeIfAbsent(storedTicket.getSessionId(), s -> new ArrayList<>())
										.add(callback);
							}
							return;
						}
					}

					if (storedTicket.hasExpired()) {
						logger.debug("Removing expired ticket (on validate) {}::{}", username,
								storedTicket.getRemoteAddress());
						iterator.remove();
					} else {
						logger.debug("Ignoring ticket (on validate) {}::{}", username,
								storedTicket.getRemoteAddress());
					}
				}
			}
		}

		// Reached when the user has no tickets, none match, or the match had expired.
		logger.error("Authentication failed, Invalid ticket");
		throw new NotAuthorizedCirrusException("Invalid ticket");
	}

	@Override
	public List<String> getPatterns() {
		return Arrays.asList("/login", "/logout", "/userinfo", "/ticket");
	}

	@Override
	public String getAlias() {
		return DOMAIN;
	}

	@Override
	public boolean isCollection() {
		return false;
	}

	@Override
	public Map<String, Set<String>> getPropertyFilters() {
		return PROP_FILTERS;
	}

	@Override
	public List<String> getVersions() {

		return ChariotRequestVersion.getSupportedVersions();
	}

	// Builds the /login response body; the private constructor means only this class creates one.
	public static class LoginResponseBuilder {

		public static final String KEY_TOKEN = "access_token";
		public static final String KEY_TYPE = "token_type";
		public static final String KEY_EXPIRES = "expires_in";
		public static final String KEY_REFRESH = "refresh_token";
		public static final String KEY_SCOPE = "scope";

		private String token;
		private String type = "bearer";
		private long expires;

		private LoginResponseBuilder(String token, long expires) {
			this.token = token;
			this.expires = expires;
		}

		public Map<String, Object> build() {
			Map<String, Object> map = new HashMap<>();
			map.put(KEY_TOKEN, this.token);
			map.put(KEY_TYPE, this.type);
			// Holds the session timeout in milliseconds as login reported it, -1 when sessions
			// never expire.
			map.put(KEY_EXPIRES, this.expires);

			return map;
		}
	}

	// Builds the /ticket response body, with expires_in set to the ticket timeout in milliseconds
	// at issue time.
	public static class TicketResponseBuilder {

		public static final String KEY_TICKET = "ticket";
		public static final String KEY_EXPIRES = "expires_in";

		private String ticket;
		private long expires;

		private TicketResponseBuilder(String ticket, long expires) {
			this.ticket = ticket;
			this.expires = expires;
		}

		public Map<String, Object> build() {
			Map<String, Object> map = new HashMap<>();
			map.put(KEY_TICKET, this.ticket);
			map.put(KEY_EXPIRES, this.expires);

			return map;
		}
	}

	// One issued ticket with the session that requested it, the caller's address, and its creation
	// time and timeout, both in milliseconds.
	public static class StoredTicket {

		private String ticket;
		private String sessionId;
		private String remoteAddress;
		private long timestamp;
		private long timeout;

		protected StoredTicket(String ticket, String sessionId, String remoteAddress, long timestamp, long timeout) {
			this.ticket = ticket;
			this.sessionId = sessionId;
			this.remoteAddress = remoteAddress;
			this.timestamp = timestamp;
			this.timeout = timeout;
		}

		protected String getTicket() {
			return ticket;
		}

		protected String getSessionId() {
			return sessionId;
		}

		protected String getRemoteAddress() {
			return remoteAddress;
		}

		protected long getTimestamp() {
			return timestamp;
		}

		protected boolean hasExpired() {
			// Expired only once strictly more than timeout ms have passed. Example: timestamp 1000
			// and timeout 30000 is still valid at 31000 (difference 30000) and expired at 31001; a
			// timeout of 0 expires after any elapsed millisecond.
			return new Date().getTime() - timestamp > timeout;
		}
	}

	@Override
	public ChariotResponse create(ChariotRequest request) throws CirrusException {

		// get api version from the client request
		logger.trace("Requested Chariot api-version is {}", request.getApiVersion());

		if ("/login".equals(request.getServletPath())) {
			String username = null;
			AccessToken token;
			try {
				// Credentials come from the Authorization header; a null pair means the header
				// could not be read as a username and password.
				String authzToken = ServletUtils.getAuthzTokenFromHeader(request.getAuthzHeader());

				Pair<String, String> creds = ServletUtils.getLoginCredentials(authzToken);

				if (creds == null) {
					throw new CirrusException(CirrusErrorCode.NOT_AUTHORIZED, "Invalid user credentials");
				}

				username = creds.getLeft();
				token = this.login(new LoginCredentials(username, creds.getRight()));
			} catch (AuthenticationException e) {
				logger.info("User {} login failed: Invalid user credentials", username);
				throw new CirrusException(CirrusErrorCode.NOT_AUTHORIZED, "Not authorized", e);
			} catch (Exception e) {
				logger.error("User {} login failed: Unexpected", username, e);
				throw new CirrusException(CirrusErrorCode.NOT_AUTHORIZED, "Not authorized", e);
			}

			LoginResponseBuilder response = new LoginResponseBuilder(token.getSignedToken(), token.getSessionTimeout());
			return new ChariotResponse(true, null, response.build());

		} else if ("/logout".equals(request.getServletPath())) {
			// Depends on authenticate having bound a Subject; with no principal it logs a warning
			// and still returns success.
			Subject subject = SecurityUtils.getSubject();
			Object principal = subject.getPrincipal();
			if (principal != null) {
				String username = principal.toString();
				String id = subject.getSession().getId().toString();
				// Drops every ticket tied to the session being ended, plus any expired ticket of
				// the user; unexpired tickets from the user's other sessions are kept.
				synchronized (this.ticketLock) {
					// Remove this Session's tickets and any expired ones for this user
					List<StoredTicket> storedTickets = this.ticketMap.get(username);
					if (storedTickets != null && !storedTickets.isEmpty()) {
						Iterator<StoredTicket> iterator = storedTickets.iterator();
						logger.debug("Removing tickets for username: {}, session ID: {}", username, id);
						while (iterator.hasNext()) {
							StoredTicket storedTicket = iterator.next();
							if (storedTicket.getSessionId().equals(id)) {
								logger.debug("Removing session ticket (on logout) {}::{}", username,
										storedTicket.getRemoteAddress());
								iterator.remove();
							} else if (storedTicket.hasExpired()) {
								logger.debug("Removing expired ticket (on logout) {}::{}", username,
										storedTicket.getRemoteAddress());
								iterator.remove();
							}
						}
					}
				}

				// Runs after the tickets are cleared; stopping the session fires the callbacks
				// registered for it.
				this.logout();
			} else {
				logger.warn("Cannot log out, no currently logged in subject found");
			}

			return new ChariotResponse(true);
		} else if ("/ticket".equals(request.getServletPath())) {
			// Needs an authenticated Subject bound to the thread. Each call adds a random ticket
			// tied to the current session and caller address, with the timeout captured now, so a
			// later config change does not alter tickets already issued; tickets are pruned only
			// by validateTicket and /logout.
			Subject subject = SecurityUtils.getSubject();
			String username = subject.getPrincipal().toString();
			String id = subject.getSession().getId().toString();
			String ticket = UUID.randomUUID().toString();
			String address = request.getRemoteAddress();
			synchronized (this.ticketLock) {
				List<StoredTicket> storedTickets = this.ticketMap.computeIfAbsent(username, u -> new ArrayList<>());
				storedTickets.add(new StoredTicket(ticket, id, address, new Date().getTime(), globalTicketTimeout));
			}

			return new ChariotResponse(true, null, new TicketResponseBuilder(ticket, globalTicketTimeout).build());

		} else {
			throw new InvalidArgumentCirrusException("Invalid request path");
		}
	}

	@Override
	public ChariotResponse update(ChariotRequest request) throws CirrusException {
		// Not supported
		throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
	}

	@Override
	public ChariotResponse read(ChariotRequest request) throws CirrusException {
		if ("/userinfo".equals(request.getServletPath())) {
			logger.debug("Handling request for userinfo");

			Subject currentUser = SecurityUtils.getSubject();
			String principal = currentUser.getPrincipal().toString();
			User user = this.userService.trustedRead(principal);

			Object authRealm = currentUser.getSession().getAttribute(SESSION_AUTH_REALM_ATTRIBUTE);

			boolean externalAuth = (user == null
					|| (authRealm != null && !("UserAuthenticatingRealm".equals(authRealm))));

			// A user known only to an external Auth Source (e.g. LDAP/AD) has no stored
			// User, so return a minimal one built from the principal

			if (user == null) {
				Map<String, Object> minimalUser = new HashMap<>();
				minimalUser.put("username", principal);

				user = new User(minimalUser);
			}

			user.setExternalAuth(externalAuth);

			// sessionSettingsService is an optional reference and might not be bound
			if (this.sessionSettingsService != null) {
				// Settings are attached only while the optional service is bound.
				user.setSettings(this.sessionSettingsService.trustedRead(principal));
			}

			return new ChariotResponse(true, null, user);
		} else {
			throw new InvalidArgumentCirrusException("Invalid request path");
		}
	}

	@Override
	public ChariotResponse delete(ChariotRequest request) throws CirrusException {
		// Not supported
		throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
	}

	@Override
	public ChariotResponse action(ChariotRequest request) throws CirrusException {
		// Not supported
		throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
	}

	// A timeout of zero or less becomes -1, which Shiro reads as never expire; example: 0 gives -1
	// and 1800000 stays 1800000. Shiro applies the global timeout when a session is created, so
	// existing sessions keep theirs. Before activate builds sessionManager this does nothing.
	private void applySessionTimeout() {
		if (this.sessionManager != null) {
			long applied = this.globalSessionTimeout <= 0 ? -1 : this.globalSessionTimeout;
			logger.trace("Applying session timeout: configured={} ms, applied={} ({})", this.globalSessionTimeout,
					applied, applied < 0 ? "never expire" : "ms");
			this.sessionManager.setGlobalSessionTimeout(applied);
		}
	}

	@Override
	public String getHandlerId() {
		return DOMAIN;
	}

	@Override
	public String getPid() {
		return PID;
	}

	@Override
	public String getFilterId() {
		return FILTER_ID;
	}

	@Override
	public Map<String, ConfigPropertyType> getPropertyTypeMap() {
		return CONFIG_PROPERTY_MAP;
	}

	@Override
	public Set<String> getFilteredProperties() {
		return FILTERED_PROPS;
	}

	@Override
	public Map<String, Object> getFilterablePropertyMap() {
		return new SecurityConfigMap();
	}

	@Override
	public Map<PermissionAction, String> getPermissions() {
		return CONFIG_PERMISSION_MAP;
	}

	// Plain HashMap tagged with the filter id so Jackson serializes its entries through that
	// filter; getFilterablePropertyMap returns a new empty instance on each call.
	@JsonFilter(FILTER_ID)
	public class SecurityConfigMap extends HashMap<String, Object> {

		private static final long serialVersionUID = 1L;
	}

	// Timeouts are in milliseconds and are replaced on each call. The signing key is generated
	// only on the first call for this instance, and any key supplied in config is ignored with a
	// warning, so modified never changes the key.
	private void setConfig(SecurityServiceConfiguration config) {
		// Session timeout
		this.globalSessionTimeout = config.getTokenTimeout();
		logger.trace("Token timeout is set to {} ms", this.globalSessionTimeout);
		applySessionTimeout();
		// Ticket timeout
		this.globalTicketTimeout = config.getTicketTimeout();
		logger.trace("Ticket timeout is set to {} ms", this.globalTicketTimeout);
		// Signing key
		if (this.signingKey == null) {
			if (config.getTokenSigningKey() != null) {
				logger.warn("Ignoring signing key provided in config");
			}
			this.signingKey = Keys.secretKeyFor(DEFAULT_SIGNING_ALGORITHM);
		}
	}

	@SuppressWarnings("unused")
	private Session getUserSession(String principal) {
		Collection<Session> activeSessions = getActiveSessions();
		logger.trace("Searching {} existing session for one matching user {}", activeSessions.size(), principal);

		for (Session session : activeSessions) {
			if (session.getAttribute(SESSION_PRINCIPAL_ATTRIBUTE).toString().equals(principal)) {
				logger.trace("Existing session for user {} found, ID: {}", principal, session.getId());
				return session;
			}
		}

		logger.trace("No existing session found for user {}", principal);

		return null;
	}

	// Logging aid only: does nothing unless trace is on, and keeps scanning after a match so every
	// session of the user is logged.
	private void searchUserSessions(String principal) {
		if (logger.isTraceEnabled()) {
			Collection<Session> activeSessions = this.getActiveSessions();
			logger.trace("Searching {} existing session for one matching user {}", activeSessions.size(), principal);

			boolean found = false;
			for (Session session : activeSessions) {
				if (session.getAttribute(SESSION_PRINCIPAL_ATTRIBUTE).toString().equals(principal)) {
					logger.trace("Existing session for user [{}] found, ID: [{}]", principal, session.getId());
					found = true;
				}
			}

			if (!found) {
				logger.trace("No existing session found for user [{}]", principal);
			}
		}
	}

	// Linear scan of active sessions, comparing each id by equals with the id taken from the
	// token; returns null when none matches.
	private String getUserSessionPrincipal(String sessionId) {
		Collection<Session> activeSessions = getActiveSessions();
		for (Session session : activeSessions) {
			if (session.getId().equals(sessionId)) {
				logger.trace("Existing session with id {} found", sessionId);
				return session.getAttribute(SESSION_PRINCIPAL_ATTRIBUTE).toString();
			}
		}

		logger.trace("No existing session with id {}", sessionId);

		return null;
	}

	// Builds a Subject for the given session, binds it briefly and logs it out, which stops that
	// session and fires onStop; afterwards the thread has no bound Subject.
	private void deleteUserSession(String sessionId) {
		// Log out the Subject bound to the specified session
		Subject user = new Subject.Builder().sessionId(sessionId).buildSubject();
		ThreadContext.bind(user);
		user.logout();
		ThreadContext.unbindSubject();
		logger.trace("Deleted session {}", sessionId);
	}

	// The casts rely on activate having installed a DefaultSecurityManager holding a
	// ChariotSessionManager.
	private Collection<Session> getActiveSessions() {
		DefaultSecurityManager manager = (DefaultSecurityManager) SecurityUtils.getSecurityManager();
		ChariotSessionManager sessionManager = (ChariotSessionManager) manager.getSessionManager();

		return sessionManager.getActiveSessions();
	}

	// Reads the session id using signingKey, looks up that session's principal, and asks
	// validateChariotJwts to match subject, the fixed issuer and session id. A token whose session
	// has ended gets a null expected subject. A CirrusException is rethrown; any other failure is
	// logged and counts as invalid, which authenticate turns into NotAuthorized.
	private boolean isUserAccessTokenValid(String accessToken) throws CirrusException {
		try {
			// Verify/parse access token
			String sessionId = JwtUtils.getChariotJwtsClaim(accessToken, "sessionid", signingKey);

			String principal = getUserSessionPrincipal(sessionId);

			Claims expectedClaims = Jwts.claims();
			// verify the user has a session with Jwts subject
			expectedClaims.setSubject(principal);
			// set the expected issuer
			expectedClaims.setIssuer("valsaria");
			// verify the user has a session with Jwts session ID
			expectedClaims.put("sessionid", sessionId);

			return JwtUtils.validateChariotJwts(accessToken, expectedClaims, signingKey);
		} catch (CirrusException e) {
			throw e;
		} catch (Exception ex) {
			// If something went wrong with parsing Jwts, claim retrieval, or session
			// principal, token is invalid
			logger.warn("Validating user's access token failed", ex);
			return false;
		}
	}
}
