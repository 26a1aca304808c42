/*
 * Static access-control helpers built on the Shiro subject. isAllowed tests a subject against a
 * permission string. authorize applies that test to the current subject and throws a forbidden
 * error when it fails. authenticateUser checks a plaintext password by hashing it the same way the
 * stored one was hashed. The getPermissionString overloads build the colon-separated strings that
 * these checks use.
 */
package com.valsaria.chariot.api.util;

import com.valsaria.chariot.api.model.AbstractAuthorizedResource;
import com.valsaria.chariot.common.model.Algorithm;
import com.valsaria.chariot.common.model.EncryptedField;
import com.valsaria.chariot.common.model.PermissionAction;
import com.valsaria.chariot.common.util.CryptoUtils;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;

import java.util.Date;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthUtils {	
	
	final static Logger logger = LoggerFactory.getLogger(AuthUtils.class);
	
	/**
	 * A null subject is denied. Otherwise the subject must be both authenticated and granted the
	 * permission. The debug lines only report those two checks and do not change the result.
	 */
	public static boolean isAllowed(Subject user, String requiredPermission) {
		if (user != null && logger.isDebugEnabled()) {
			logger.debug("User {} is authenticated? {}", user.getPrincipal(), user.isAuthenticated());
			logger.debug("User {} is permitted [{}]? {}", 
					user.getPrincipal(), requiredPermission, user.isPermitted(requiredPermission));
		}
    	return user != null && user.isAuthenticated() && user.isPermitted(requiredPermission);    	
	}
	
	public static boolean authenticateUser(AbstractAuthorizedResource user, String password) {
		if (user != null) {
			EncryptedField userPassword = user.getPassword();
			
			// Encrypts the candidate with the stored algorithm, salt and hash iterations, so the
			// same password gives the same value and a match means it is correct. A null user
			// returns false.
			Algorithm algorithm = userPassword.getAlgorithm();
			EncryptedField newEncryptedPassword = CryptoUtils.encryptField(password, algorithm, 
					user.getPassword().getSalt(), user.getPassword().getHashIterations());
			
			if (newEncryptedPassword.getValue().equals(user.getPassword().getValue())) {
				return true;
	    	}
		}
    	return false;
	}
	
    public static void authorize(String permission) throws CirrusException {
        // Check if the current user is authorized
    	Subject currentUser = SecurityUtils.getSubject();
    	// Check for the session and make sure to update the last access time
        Session session = currentUser.getSession();
        if (session != null) {
            // Update session and its last access time.
            if (logger.isTraceEnabled())
                logger.trace("Updating session last access time: {}", new Date());

            // The session is touched before the permission check, so its last access time is
            // refreshed even when access is denied.
            session.touch();
        }
    	if (!isAllowed(currentUser, permission)) {
    		logger.warn("Authorization failed for user '{}', '{}' access forbidden", 
    				currentUser.getPrincipal(), permission);
    		// Takes the action part of a domain:action string; for example "users:read" gives the
    		// message "read access forbidden".
    		String action = permission.split(":")[1]; 
    		throw new CirrusException(CirrusErrorCode.FORBIDDEN, 
    				StringUtils.join(new String[]{action, " access forbidden"}));
    	}
    }
    
    public static String getPermissionString(String domain, PermissionAction action) {
    	return StringUtils.join(new String[]{domain, ":", action.getValue()});
    }
    
    public static String getPermissionString(String domain, PermissionAction action, String instance) {
    	return StringUtils.join(new String[]{domain, ":", action.getValue(), ":", instance});
    }
    
}
