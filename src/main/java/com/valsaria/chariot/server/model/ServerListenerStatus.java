package com.valsaria.chariot.server.model;

/**
 * Enum Type containing all possible listener states
 */
public enum ServerListenerStatus {
    /**
     * Listeners report INITIALIZING before they settle on one of the other states.
     */
    INITIALIZING,
    NOT_ENABLED,
    NOT_RUNNING,
    RUNNING
}
