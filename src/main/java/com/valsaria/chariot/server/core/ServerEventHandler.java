/*
 * Callbacks for server start and stop and for client connect and disconnect, each with id, address
 * and a detail string.
 */
package com.valsaria.chariot.server.core;

public interface ServerEventHandler
{
    void handleClientDisconnect(String clientId, String clientAddress, String disconnectReason);
    void handleClientConnect(String clientId, String clientAddress, String connectDetail);
    void handleServerStart();
    void handleServerStop();
}
