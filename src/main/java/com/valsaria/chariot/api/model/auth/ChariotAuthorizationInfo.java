package com.valsaria.chariot.api.model.auth;

import com.valsaria.chariot.api.model.User;

import java.util.Collection;

import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.Permission;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An extension of the Shiro {@link AuthorizationInfo} that keeps a
 * reference to the associated {@link User} object
 */
public class ChariotAuthorizationInfo implements AuthorizationInfo {

	private static final Logger logger = LoggerFactory.getLogger(ChariotAuthorizationInfo.class);

	private User user;

	/**
	 * Creates a new instance of {@link ChariotAuthorizationInfo}.
	 * 
	 * @param user
	 *            - the associated {@link User} object
	 */
	public ChariotAuthorizationInfo(User user) {
		this.user = user;
	}

	@Override
	public Collection<String> getRoles() {
		// Both role and permission lookups go straight to the User on each call, so they reflect
		// its current state; a null user throws NullPointerException.
		return user.getRoles();
	}

	@Override
	public Collection<String> getStringPermissions() {
		return user.getPermissions();
	}

	/**
	 * Object permissions are not supported; always returns null.
	 */
	@Override
	public Collection<Permission> getObjectPermissions() {
		// Shiro callers must handle the null returned here; only string permissions are supplied.
		logger.debug("getObjectPermissions() is not implemented yet");
		return null;
	}

}
