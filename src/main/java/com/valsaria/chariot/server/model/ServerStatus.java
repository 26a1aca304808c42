/*
 * Mutable snapshot of server state. It holds a running flag, the status of four listeners (plain,
 * secure, WebSocket and secure WebSocket), the last start and stop times, and the bridge client
 * statuses. The running flag and the two timestamps are tied together through setRunning, which is
 * the only way either time gets a value. Every other field is a plain getter and setter pair.
 */
package com.valsaria.chariot.server.model;

import com.valsaria.chariot.server.bridge.BridgeClientStatus;

import java.util.Date;
import java.util.List;

/**
 * Domain object used to hold the server status.
 */
public class ServerStatus {
    /**
     * Starts false and both timestamps start null, so a status that has never been started reports
     * not running, with no start or stop time.
     */
    private boolean running = false;

    private ServerListenerStatus nonSecureListenerStatus;
    private ServerListenerStatus secureListenerStatus;
    private ServerListenerStatus webSocketListener;
    private ServerListenerStatus secureWebSocketListener;

    private Date lastStartedOn = null;
    private Date lastStoppedOn = null;

    private List<BridgeClientStatus> bridgeClients;

    public ServerStatus() {
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Stamps the current time into lastStartedOn for true, or into lastStoppedOn for false, before
     * storing the flag. The other timestamp is kept, so after a start followed by a stop both hold
     * values. Passing the same value twice refreshes that timestamp again.
     */
    public void setRunning(boolean running) {
        if (running) {
            lastStartedOn = new Date();
        } else {
            lastStoppedOn = new Date();
        }
        this.running = running;
    }

    public ServerListenerStatus getNonSecureListenerStatus() {
        return nonSecureListenerStatus;
    }

    public void setNonSecureListenerStatus(
            ServerListenerStatus nonSecureListenerStatus) {
        this.nonSecureListenerStatus = nonSecureListenerStatus;
    }

    public ServerListenerStatus getSecureListenerStatus() {
        return secureListenerStatus;
    }

    public void setSecureListenerStatus(ServerListenerStatus secureListenerStatus) {
        this.secureListenerStatus = secureListenerStatus;
    }

    public ServerListenerStatus getWebSocketListener() {
        return webSocketListener;
    }

    public void setWebSocketListener(ServerListenerStatus webSocketListener) {
        this.webSocketListener = webSocketListener;
    }

    public ServerListenerStatus getSecureWebSocketListener() {
        return secureWebSocketListener;
    }

    public void setSecureWebSocketListener(
            ServerListenerStatus secureWebSocketListener) {
        this.secureWebSocketListener = secureWebSocketListener;
    }

    public Date getLastStartedOn() {
        return lastStartedOn;
    }

    public Date getLastStoppedOn() {
        return lastStoppedOn;
    }

    public List<BridgeClientStatus> getBridgeClients() {
        return bridgeClients;
    }

    public void setBridgeClients(List<BridgeClientStatus> bridgeClients) {
        this.bridgeClients = bridgeClients;
    }
}
