package com.valsaria.chariot.api.service;

import com.valsaria.chariot.api.model.auth.AccessToken;
import com.valsaria.chariot.api.model.auth.LoginCredentials;
import com.valsaria.chariot.api.model.auth.TokenCredentials;

/**
 * Service to be implemented by security services which manage authentication and sessions.
 */
public interface ISecurityService {

    /**
     * Fixed paths for the security endpoints.
     */
    public static final String PATH_EULA = "/eula";
    public static final String PATH_LOGIN = "/login";
    public static final String PATH_LOGOUT = "/logout";
    public static final String PATH_USERINFO = "/userinfo";
    /**
     * Path used for the CAS service ticket handled by validateTicket.
     */
    public static final String PATH_TICKET = "/ticket";

    /**
     * The minimum number of characters required on the secret passed to login
     * @return
     */
    public int getRequiredSaltLength();

    /**
     * The minimum number of times that the first hash generated from the salt must be hashed again
     * @return
     */
    public int getRequiredNumHashIterations();

    /**
     * Authenticates the given credential with the configured authentication service.
     * The source and key properties should be ignored here, they only have meaning when authenticating tokens.
     * @param credentials The credentials denoting the user that is attempting to login
     * @return the CHARIOT access token if authenticated successfully
     * @throws Exception
     */
    public AccessToken login(LoginCredentials credentials) throws Exception;

    /**
     * Authenticates the given credential with the configured authentication service.
     * @param credentials The token denoting the session that has already authenticated some external way
     * @throws Exception
     */
    public void authenticate(TokenCredentials credentials) throws Exception;

    /**
     * Releases sessions or other state held by the service.
     */
    public void cleanup();

    /**
     * Logs out the session of the incoming request.
     */
    public void logout();

    /**
     * Perform a secondary authentication of the given service ticket. Used with CAS servers which support separate service ticket validation
     * @param ticket The CAS ticket to validate
     * @param requestUrl The URL of the CAS service which the service for which the ticket was granted
     * @throws Exception If the ticket is invalid
     */
    public void validateTicket(String ticket, String requestUrl, String jsEvent, ISecuritySessionCallback callback) throws Exception;

}
