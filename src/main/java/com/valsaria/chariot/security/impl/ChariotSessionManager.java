/*
 * Extends Shiro's default session manager. Its only override, getActiveSessions, delegates
 * straight to the parent, so session handling is unchanged.
 */
package com.valsaria.chariot.security.impl;

import java.util.Collection;

import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.DefaultSessionManager;

public class ChariotSessionManager extends DefaultSessionManager {

    @Override
    protected Collection<Session> getActiveSessions() {
        return super.getActiveSessions();
    }
}
