/*
 * Lifecycle states of a connection listener, from starting to stopped.
 */
package com.valsaria.chariot.server.core;

public enum ConnectionListenerState {
    STARTING,
    RUNNING,
    STOPPING,
    STOPPED;
}
