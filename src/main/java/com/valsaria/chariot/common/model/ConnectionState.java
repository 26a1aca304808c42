/*
 * Five connection lifecycle states, from CONNECTING through DISCONNECTED, plus UNKNOWN.
 */
package com.valsaria.chariot.common.model;

public enum ConnectionState {
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED,
        UNKNOWN
}
