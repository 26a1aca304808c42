package com.valsaria.chariot.security.shiro.realm;

import com.valsaria.chariot.api.model.Role;
import com.valsaria.chariot.api.model.User;
import com.valsaria.chariot.api.service.IRoleService;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authorizes the users authenticated by the UserAuthenticatingRealm: their roles are those stored
 * on the User, their permissions the User's own plus those of each role, read from the role
 * service on every check. It authenticates nothing.
 */
public class UserAuthorizingRealm extends AuthorizingRealm {

	static final Logger logger = LoggerFactory.getLogger(UserAuthorizingRealm.class);

	public static final String REALM_NAME = "UserAuthorizingRealm";

	private final IRoleService roleService;

	public UserAuthorizingRealm(IRoleService roleService) {
		this.roleService = roleService;
		setName(REALM_NAME);
		// Role permissions are read fresh on each check, so role changes apply at once.
		setAuthorizationCachingEnabled(false);
	}

	@Override
	public boolean supports(AuthenticationToken token) {
		// Returning false keeps Shiro from routing any login to this realm, so it never
		// authenticates.
		return false;
	}

	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
		return null;
	}

	@Override
	protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
		// Only principals recorded under the authenticating realm's name count; other subjects get
		// null, so this realm grants them nothing.
		Collection<?> userPrincipals = principals.fromRealm(UserAuthenticatingRealm.REALM_NAME);
		if (userPrincipals == null || userPrincipals.isEmpty()) {
			return null;
		}

		User user = null;
		// The first User principal wins.
		for (Object principal : userPrincipals) {
			if (principal instanceof User) {
				user = (User) principal;
				break;
			}
		}
		if (user == null) {
			return null;
		}

		SimpleAuthorizationInfo info = getAuthorizationInfo(user.getRoles(), this.roleService);
		if (user.getPermissions() != null) {
			// User permissions join the role permissions in one set, so duplicates collapse.
			info.addStringPermissions(user.getPermissions());
		}
		return info;
	}

	/**
	 * Builds the authorization of the given role names: the roles themselves and the permissions
	 * each stored role carries. Unknown roles grant nothing.
	 */
	static SimpleAuthorizationInfo getAuthorizationInfo(Collection<String> roleNames, IRoleService roleService) {
		// LinkedHashSet drops duplicate names and keeps the input order.
		Set<String> roles = new LinkedHashSet<>();
		Set<String> permissions = new LinkedHashSet<>();
		if (roleNames != null) {
			for (String roleName : roleNames) {
				// A name is kept as a role even when the role is missing or its read fails; it
				// then adds no permissions.
				roles.add(roleName);
				try {
					Role role = roleService.trustedRead(roleName);
					if (role == null) {
						logger.debug("Role {} not found", roleName);
						continue;
					}
					List<String> rolePermissions = role.getPermissions();
					if (rolePermissions != null) {
						permissions.addAll(rolePermissions);
					}
				} catch (Exception e) {
					// A failed read skips only this role; the others still contribute.
					logger.warn("Error reading role {}", roleName, e);
				}
			}
		}
		SimpleAuthorizationInfo info = new SimpleAuthorizationInfo(roles);
		info.setStringPermissions(permissions);
		return info;
	}
}
