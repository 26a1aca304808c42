package com.valsaria.chariot.security.shiro.realm;

import com.valsaria.chariot.api.model.auth.LdapSourceConfig;
import com.valsaria.chariot.api.service.IRoleService;
import com.valsaria.chariot.common.util.LdapUtils;
import com.valsaria.common.util.exception.CirrusException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.realm.ldap.DefaultLdapRealm;
import org.apache.shiro.realm.ldap.LdapContextFactory;
import org.apache.shiro.subject.PrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authenticates against an LDAP auth source by binding as the user: the user's DN comes from the
 * user DN template, or else from a search of the user search base with the system account. Roles
 * are the auth source's group-to-role mapping applied to the groups that list the user as member;
 * their permissions come from the role service. The realm is named after the auth source.
 */
public class LdapAuthenticatingRealm extends DefaultLdapRealm {

	static final Logger logger = LoggerFactory.getLogger(LdapAuthenticatingRealm.class);

	private final LdapSourceConfig config;
	private final IRoleService roleService;
	private final LdapRoleCache roleCache;

	public LdapAuthenticatingRealm(LdapSourceConfig config, IRoleService roleService) {
		this.config = config;
		this.roleService = roleService;
		this.roleCache = new LdapRoleCache(config.getEnableCache(), config.getCacheTimeout());

		setName(config.getName());
		// Role permissions are read from the role service; directory lookups are cached by the
		// auth source's own cache settings.
		setAuthorizationCachingEnabled(false);
		// Unlike the Active Directory source, the system account name is used unchanged.
		setContextFactory(LdapUtils.getContextFactory(config.getUrl(), config.getSysUsername(), config.getSysPassword(),
				config.getReferral(), config.getConnectTimeout(), config.getReadTimeout()));
		// Only a non-blank template is set; findUserDn checks the same condition.
		if (hasText(config.getUserDnTemplate())) {
			setUserDnTemplate(config.getUserDnTemplate());
		}
	}

	@Override
	public boolean supports(AuthenticationToken token) {
		return !Boolean.FALSE.equals(this.config.isEnabled()) && super.supports(token);
	}

	@Override
	protected AuthenticationInfo queryForAuthenticationInfo(AuthenticationToken token, LdapContextFactory ldapContextFactory)
			throws NamingException {
		UsernamePasswordToken upToken = (UsernamePasswordToken) token;
		String username = upToken.getUsername();

		// The DN is resolved before the bind, possibly by a search with the system account.
		String userDn = findUserDn(username, ldapContextFactory);
		if (userDn == null) {
			// Reached only after a search that found nothing; a template or a missing search base
			// always yields a DN.
			throw new UnknownAccountException("LDAP user " + username + " not found");
		}

		logger.debug("LDAP auth source {} binding user {} as {}", getName(), username, userDn);
		LdapContext ctx = null;
		try {
			// A failed bind (wrong password, unknown DN, empty password) throws here
			ctx = ldapContextFactory.getLdapContext(userDn,
					upToken.getPassword() != null ? new String(upToken.getPassword()) : null);
			// The principal is the typed username, not the DN; authorization looks it up by this
			// value.
			return createAuthenticationInfo(token, username, upToken.getPassword(), ctx);
		} finally {
			LdapUtils.closeContext(ctx);
		}
	}

	@Override
	protected AuthorizationInfo queryForAuthorizationInfo(PrincipalCollection principals, LdapContextFactory ldapContextFactory)
			throws NamingException {
		Collection<?> realmPrincipals = principals.fromRealm(getName());
		if (realmPrincipals == null || realmPrincipals.isEmpty()) {
			return null;
		}
		String username = realmPrincipals.iterator().next().toString();

		// Null means a cache miss; an empty collection is a cached "no roles" result.
		Collection<String> roleNames = this.roleCache.get(username);
		if (roleNames == null) {
			try {
				roleNames = getRoleNamesForUser(username, ldapContextFactory);
				this.roleCache.put(username, roleNames);
			} catch (Exception e) {
				logger.error("Error reading the LDAP groups of user {} from auth source {}", username, getName(), e);
				roleNames = new ArrayList<>();
			}
		}
		logger.debug("LDAP user {} of auth source {} has roles {}", username, getName(), roleNames);

		return UserAuthorizingRealm.getAuthorizationInfo(roleNames, this.roleService);
	}

	private Set<String> getRoleNamesForUser(String username, LdapContextFactory ldapContextFactory)
			throws NamingException, CirrusException {
		Set<String> roleNames = new LinkedHashSet<>();
		Map<String, String> groupToRole = LdapUtils.parseGroupToRoleMapping(this.config.getGroupToRoleMapping());
		// With no mapping no group can give a role, so the directory is not queried.
		if (groupToRole.isEmpty()) {
			return roleNames;
		}

		// The member DN comes from its own template, or else is resolved the same way as at login;
		// null means the user was not found.
		String memberDn = hasText(this.config.getGroupMemberDnTemplate())
				? LdapUtils.getDn(this.config.getGroupMemberDnTemplate(), username)
				: findUserDn(username, ldapContextFactory);
		if (memberDn == null) {
			return roleNames;
		}

		LdapContext ctx = null;
		try {
			ctx = ldapContextFactory.getSystemLdapContext();
			List<String> groups = LdapUtils.getGroupsForUser(memberDn, this.config.getGroupNameAttribute(),
					this.config.getGroupMemberAttribute(), this.config.getGroupSearchBase(), ctx);
			for (String group : groups) {
				// Groups missing from the mapping are skipped; several groups mapped to one role
				// add it once.
				String role = groupToRole.get(group);
				if (role != null) {
					roleNames.add(role);
				}
			}
		} finally {
			LdapUtils.closeContext(ctx);
		}
		return roleNames;
	}

	/**
	 * The user's DN from the user DN template, or else the DN of the first entry under the user
	 * search base(s) that the user list filter selects and whose user name attribute is the
	 * username. Without a template or search base the username itself is used as the DN.
	 */
	private String findUserDn(String username, LdapContextFactory ldapContextFactory) throws NamingException {
		// A template takes precedence over the search base.
		if (hasText(this.config.getUserDnTemplate())) {
			return getUserDn(username);
		}
		if (!hasText(this.config.getUserSearchBase())) {
			// The typed username itself then serves as the bind DN.
			return username;
		}

		// Example: list filter "(objectClass=person)" and name attribute "uid" give
		// "(&(objectClass=person)(uid={0}))". Without a list filter any entry class matches.
		String userFilter = hasText(this.config.getUserListFilter()) ? this.config.getUserListFilter() : "(objectClass=*)";
		String filter = "(&" + userFilter + "(" + this.config.getUserNameAttribute() + "={0}))";
		SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		controls.setReturningAttributes(new String[] { this.config.getUserNameAttribute() });

		LdapContext ctx = null;
		try {
			ctx = ldapContextFactory.getSystemLdapContext();
			// Bases are tried in order; the first entry of the first base with a hit wins, and
			// later matches are ignored.
			for (String base : LdapUtils.parseBaseString(this.config.getUserSearchBase())) {
				NamingEnumeration<SearchResult> results = ctx.search(base, filter, new Object[] { username }, controls);
				if (results.hasMore()) {
					// The full DN is returned, not the name relative to the search base.
					return results.next().getNameInNamespace();
				}
			}
		} finally {
			LdapUtils.closeContext(ctx);
		}
		logger.debug("No LDAP entry for user {} found in auth source {}", username, getName());
		return null;
	}

	private static boolean hasText(String value) {
		// A whitespace-only value counts as empty.
		return value != null && !value.trim().isEmpty();
	}
}
