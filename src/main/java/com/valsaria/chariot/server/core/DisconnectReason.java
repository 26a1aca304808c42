/*
 * Reasons a client connection ends, covering clean, lost, protocol, authorization and shutdown
 * cases.
 */
package com.valsaria.chariot.server.core;

public enum DisconnectReason {
    AUTHORIZATION_FAILURE,
    CLEAN_DISCONNECT,
    CONNECTION_LOST,
    CONTROL_PACKET_ERROR,
    DUPLICATE_CLIENT_ID,
    FORCED_INTERNAL,
    KEEP_ALIVE_TIMEOUT,
    PROTOCOL_VIOLATION,
    SERVER_SHUTDOWN;
}
