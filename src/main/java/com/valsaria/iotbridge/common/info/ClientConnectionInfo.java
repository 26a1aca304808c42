package com.valsaria.iotbridge.common.info;

import java.util.Date;

/**
 * Connection state of one MQTT client of the bridge, keyed by its MQTT server name.
 */
public class ClientConnectionInfo {
    /**
     * Set once at construction. The getters return the same server name for the object's whole
     * life.
     */
    private final String serverName;
    private boolean connected = false;
    private Date lastStateChange;

    public ClientConnectionInfo(String serverName) {
        this.serverName = serverName;
    }

    public String getServerName() {
        return serverName;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /**
     * When the client last connected or lost its connection; null until either happens.
     */
    public synchronized Date getLastStateChange() {
        return lastStateChange;
    }

    /**
     * Both fields change under the lock the getters take, so each getter sees a finished update.
     * Two separate getter calls can still straddle a change.
     */
    public synchronized void setConnected(boolean connected, Date date) {
        this.connected = connected;
        this.lastStateChange = date;
    }
}
