/*
 * Callback told the session id when a session stops or expires.
 */
package com.valsaria.chariot.api.service;

public interface ISecuritySessionCallback {

    public void sessionStopped(String sessionId);
    public void sessionExpired(String sessionId);

}
