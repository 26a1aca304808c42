package com.valsaria.chariot.security.shiro.realm;

import com.valsaria.chariot.api.model.User;
import com.valsaria.chariot.api.model.auth.ChariotAuthenticationInfo;
import com.valsaria.chariot.api.service.IUserService;
import com.valsaria.chariot.api.util.AuthUtils;
import com.valsaria.chariot.common.model.Algorithm;
import com.valsaria.chariot.common.model.EncryptedField;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.crypto.hash.Sha512Hash;
import org.apache.shiro.realm.AuthenticatingRealm;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authenticates username and password logins against the stored Chariot users. The principal is
 * the User itself (its toString is the username); the realm name "UserAuthenticatingRealm" is what
 * SecurityService uses to tell built-in users from external ones.
 */
public class UserAuthenticatingRealm extends AuthenticatingRealm {

	static final Logger logger = LoggerFactory.getLogger(UserAuthenticatingRealm.class);

	public static final String REALM_NAME = "UserAuthenticatingRealm";

	private final IUserService userService;

	public UserAuthenticatingRealm(IUserService userService) {
		this.userService = userService;
		setName(REALM_NAME);
		// Shiro passes this realm only UsernamePasswordToken instances, which the cast in
		// doGetAuthenticationInfo relies on.
		setAuthenticationTokenClass(UsernamePasswordToken.class);
		// The submitted password is hashed with the stored user's own algorithm, salt and
		// iterations and compared with the stored hash.
		setCredentialsMatcher((token, info) -> {
			if (!(info instanceof ChariotAuthenticationInfo) || !(token instanceof UsernamePasswordToken)) {
				return false;
			}
			char[] password = ((UsernamePasswordToken) token).getPassword();
			if (password == null) {
				return false;
			}
			return AuthUtils.authenticateUser(((ChariotAuthenticationInfo) info).getUser(), new String(password));
		});
	}

	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
		String username = ((UsernamePasswordToken) token).getUsername();

		User user;
		try {
			user = this.userService.trustedRead(username);
		} catch (Exception e) {
			throw new AuthenticationException("Error reading user " + username, e);
		}

		// A user with no stored password counts as unknown and cannot log in through this realm.
		if (user == null || user.getPassword() == null) {
			logger.debug("No stored user {} found", username);
			throw new UnknownAccountException("Unknown user " + username);
		}

		EncryptedField password = user.getPassword();
		// The hash is decoded only for SHA512 values and is null otherwise; the matcher above
		// checks the User through AuthUtils and does not read it.
		Sha512Hash hash = password.getAlgorithm() == Algorithm.SHA512 && password.getValue() != null
				? Sha512Hash.fromBase64String(password.getValue())
				: null;

		return new ChariotAuthenticationInfo(getName(), user, hash, password.getSalt());
	}
}
