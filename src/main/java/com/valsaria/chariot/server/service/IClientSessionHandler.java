/*
 * Callback receiving a client session at its end; IClientSessionManager.shutdown takes one.
 */
package com.valsaria.chariot.server.service;

public interface IClientSessionHandler {

    void onEndClientSession(IClientSession clientSession);
}
