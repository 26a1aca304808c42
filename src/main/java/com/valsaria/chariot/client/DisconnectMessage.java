package com.valsaria.chariot.client;

/* Class: DisconnectMessage
 * Provides standardized disconnect response messages
 */

public class DisconnectMessage {
    /**
     * Fixed messages set on a DisconnectResponse by ManagedClient.disconnect.
     */
    public final static String FORCED  = "Forcefully closed connection";
    public final static String SUCCESS = "Successfully closed connection";
    public final static String ERROR   = "Error closing connection";
}
