package com.valsaria.chariot.api.model.auth;

import java.util.Date;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AccessToken represents a user's JWT authenticated/authorized session.
 */
public class AccessToken {

    private static final Logger logger = LoggerFactory.getLogger(AccessToken.class);

    // identifier for a user, can be used to retrieve a user
    private String principal;
    // The unique session id of the session
    private String sessionId;
    // The date on which the session was created.
    private Date sessionStart;
    // Duration of the session.
    private long sessionTimeout;
    // Signed JSON web token issued to client
    private String jwts;

    /**
     * Only the JWT may be null or empty. The date is kept by reference, so changing it outside
     * this class changes the session start seen here.
     */
    public AccessToken(String principal, String sessionId, Date sessionStart, long sessionTimeout, String jwts) {
        Validate.notEmpty(principal, "principal cannot be null or empty");
        Validate.notEmpty(sessionId, "sessionId cannot be null or empty");
        Validate.notNull(sessionStart, "sessionStart cannot be null");
        // The timeout must be positive; its unit is not fixed here.
        Validate.isTrue(sessionTimeout > 0, "sessionTimeout must be greater than 0");
        this.principal = principal;
        this.sessionId = sessionId;
        this.sessionStart = sessionStart;
        this.sessionTimeout = sessionTimeout;
        this.jwts = jwts;
    }

    public String getPrincipal() {
        return principal;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Date getSessionStart() {
        return sessionStart;
    }

    public long getSessionTimeout() {
        return sessionTimeout;
    }

    public String getSignedToken() {
        return jwts;
    }
}
