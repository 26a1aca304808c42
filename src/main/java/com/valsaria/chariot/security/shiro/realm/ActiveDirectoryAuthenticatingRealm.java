package com.valsaria.chariot.security.shiro.realm;

import com.valsaria.chariot.api.model.auth.AdSourceConfig;
import com.valsaria.chariot.api.service.IRoleService;
import com.valsaria.chariot.common.util.LdapUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.realm.activedirectory.ActiveDirectoryRealm;
import org.apache.shiro.realm.ldap.LdapContextFactory;
import org.apache.shiro.subject.PrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authenticates against an Active Directory auth source by binding as the user, with the bind name
 * built from the domain, suffix and prefix settings. Roles are the auth source's group-to-role
 * mapping applied to the names of the groups in the user's group attribute (memberOf); their
 * permissions come from the role service. The realm is named after the auth source.
 */
public class ActiveDirectoryAuthenticatingRealm extends ActiveDirectoryRealm {

	static final Logger logger = LoggerFactory.getLogger(ActiveDirectoryAuthenticatingRealm.class);

	private final AdSourceConfig config;
	private final IRoleService roleService;
	private final LdapRoleCache roleCache;

	public ActiveDirectoryAuthenticatingRealm(AdSourceConfig config, IRoleService roleService) {
		this.config = config;
		this.roleService = roleService;
		this.roleCache = new LdapRoleCache(config.getEnableCache(), config.getCacheTimeout());

		setName(config.getName());
		// Directory roles are cached by roleCache under the auth source's own settings, so Shiro's
		// authorization cache stays off.
		setAuthorizationCachingEnabled(false);

		// The system account gets the domain, suffix or prefix only when the auth source says so
		String systemUsername = Boolean.TRUE.equals(config.getSystemSuffixPrefix())
				? LdapUtils.getBindUsername(config.getSysUsername(), config.getDomain(), config.getAutoSuffix(),
						config.getUsernameSuffix(), config.getUsernamePrefix())
				: config.getSysUsername();

		setUrl(config.getUrl());
		setSystemUsername(systemUsername);
		setSystemPassword(config.getSysPassword());
		setSearchBase(config.getUserSearchBase());
		setSearchFilter(config.getUserSearchFilter());
		setLdapContextFactory(LdapUtils.getContextFactory(config.getUrl(), systemUsername, config.getSysPassword(),
				config.getReferral(), config.getConnectTimeout(), config.getReadTimeout()));
		setGroupRolesMap(LdapUtils.parseGroupToRoleMapping(config.getGroupToRoleMapping()));
	}

	@Override
	public boolean supports(AuthenticationToken token) {
		// Only an explicit FALSE disables the source; a null enabled flag counts as enabled.
		return !Boolean.FALSE.equals(this.config.isEnabled()) && super.supports(token);
	}

	@Override
	protected AuthenticationInfo queryForAuthenticationInfo(AuthenticationToken token, LdapContextFactory ldapContextFactory)
			throws NamingException {
		UsernamePasswordToken upToken = (UsernamePasswordToken) token;
		String username = upToken.getUsername();
		String bindUsername = LdapUtils.getBindUsername(username, this.config.getDomain(), this.config.getAutoSuffix(),
				this.config.getUsernameSuffix(), this.config.getUsernamePrefix());

		logger.debug("AD auth source {} binding user {} as {}", getName(), username, bindUsername);
		// The context only proves the bind succeeds; nothing is read from it, and it is closed at
		// once.
		LdapContext ctx = null;
		try {
			// A failed bind (wrong password, disabled account, empty password) throws here
			ctx = ldapContextFactory.getLdapContext(bindUsername,
					upToken.getPassword() != null ? new String(upToken.getPassword()) : null);
		} finally {
			LdapUtils.closeContext(ctx);
		}

		// The principal is the username as typed, not the bind name; authorization and roleCache
		// look it up by this value.
		return buildAuthenticationInfo(username, upToken.getPassword());
	}

	@Override
	protected AuthorizationInfo queryForAuthorizationInfo(PrincipalCollection principals, LdapContextFactory ldapContextFactory)
			throws NamingException {
		// When this realm did not authenticate the subject there are no principals from it, and
		// null contributes no roles.
		Collection<?> realmPrincipals = principals.fromRealm(getName());
		if (realmPrincipals == null || realmPrincipals.isEmpty()) {
			return null;
		}
		String username = realmPrincipals.iterator().next().toString();

		// Null means a cache miss; an empty collection is a cached "no roles" result and is not
		// looked up again.
		Collection<String> roleNames = this.roleCache.get(username);
		if (roleNames == null) {
			LdapContext ctx = null;
			try {
				// The user's password is not kept after login, so groups are read with the system
				// account.
				ctx = ldapContextFactory.getSystemLdapContext();
				roleNames = getRoleNamesForUser(username, ctx);
				this.roleCache.put(username, roleNames);
			} catch (Exception e) {
				logger.error("Error reading the AD groups of user {} from auth source {}", username, getName(), e);
				roleNames = new ArrayList<>();
			} finally {
				LdapUtils.closeContext(ctx);
			}
		}
		logger.debug("AD user {} of auth source {} has roles {}", username, getName(), roleNames);

		return UserAuthorizingRealm.getAuthorizationInfo(roleNames, this.roleService);
	}

	/**
	 * Finds the user under the user search base(s) with the user search filter ({0} is the
	 * username), resolves each group DN in its group attribute to the group's name attribute and
	 * maps the names to roles.
	 */
	@Override
	protected Set<String> getRoleNamesForUser(String username, LdapContext ldapContext) throws NamingException {
		Set<String> groupNames = new LinkedHashSet<>();
		Map<String, String> groupDnToName = new HashMap<>();

		SearchControls userSearch = new SearchControls();
		userSearch.setSearchScope(SearchControls.SUBTREE_SCOPE);
		userSearch.setReturningAttributes(new String[] { this.config.getUserGroupAttribute() });

		// Groups from every base are merged; a user matched under several bases gets the union.
		for (String base : LdapUtils.parseBaseString(this.config.getUserSearchBase())) {
			NamingEnumeration<SearchResult> users = ldapContext.search(base, this.config.getUserSearchFilter(),
					new Object[] { username }, userSearch);
			while (users.hasMore()) {
				Attributes attributes = users.next().getAttributes();
				Attribute groups = attributes != null ? attributes.get(this.config.getUserGroupAttribute()) : null;
				if (groups == null) {
					continue;
				}
				NamingEnumeration<?> groupDns = groups.getAll();
				while (groupDns.hasMore()) {
					String groupDn = groupDns.next().toString();
					// Each group DN is resolved once per call, even when several matched entries
					// list it; the set keeps first-seen order and drops duplicate names.
					groupNames.add(groupDnToName.computeIfAbsent(groupDn, dn -> getGroupName(dn, ldapContext)));
				}
			}
		}
		logger.debug("AD user {} of auth source {} is in groups {}", username, getName(), groupNames);

		// Group names missing from the group-to-role mapping yield no role.
		return new LinkedHashSet<>(getRoleNamesForGroups(groupNames));
	}

	/**
	 * The group's name attribute, or the DN itself when the group entry cannot be read.
	 */
	private String getGroupName(String groupDn, LdapContext ldapContext) {
		try {
			SearchControls groupSearch = new SearchControls();
			// Object scope tests only the group entry itself against the group search filter; no
			// match returns the DN.
			groupSearch.setSearchScope(SearchControls.OBJECT_SCOPE);
			groupSearch.setReturningAttributes(new String[] { this.config.getGroupNameAttribute() });
			NamingEnumeration<SearchResult> results = ldapContext.search(groupDn, this.config.getGroupSearchFilter(), groupSearch);
			if (results.hasMore()) {
				Attribute name = results.next().getAttributes().get(this.config.getGroupNameAttribute());
				if (name != null) {
					// Only the first value of a multi-valued name attribute is used.
					return name.get().toString();
				}
			}
		} catch (NamingException e) {
			// A group entry that cannot be read is logged only at debug level; its DN is then
			// matched against the mapping instead.
			logger.debug("Cannot read group {}", groupDn, e);
		}
		return groupDn;
	}
}
