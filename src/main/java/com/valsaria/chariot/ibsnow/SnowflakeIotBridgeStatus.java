/*
 * Mutable status bean describing a bridge. It has an enabled, restart-required and running flag,
 * node and message counters, the last error's message, timestamp and count, and a per-client
 * connection map. Every field is read and written through a plain getter and setter, with no
 * checks or derived values, so callers must keep related counts consistent themselves.
 */
package com.valsaria.chariot.ibsnow;

import com.valsaria.iotbridge.common.info.ClientConnectionInfo;

import java.util.Map;

public class SnowflakeIotBridgeStatus {
    /**
     * The three flags start false, so a new status reads as disabled, not running and needing no
     * restart until set.
     */
    private boolean enabled = false;
    private boolean restartRequired = false;
    private boolean running = false;
    /**
     * Counters start at 0 and the setters accept any int, including negative values.
     */
    private int edgeNodeCount;
    private int instanceCount;
    /**
     * Null until an error is recorded. The timestamp and count beside it start at 0 and are set on
     * their own, so they are not kept in step with the message.
     */
    private String lastErrorMessage;
    private long lastErrorTimestamp;
    private int lastErrorCount;
    private int modelCount;
    private int mqttMessageCount;
    /**
     * The offline and online counts are stored apart from edgeNodeCount, and nothing here checks
     * that they add up to it.
     */
    private int offlineEdgeNodeCount;
    private int onlineEdgeNodeCount;
    /**
     * Keyed by String and null until setClientStatus is called.
     */
    private Map<String, ClientConnectionInfo> clientStatus;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getEdgeNodeCount() {
        return edgeNodeCount;
    }

    public void setEdgeNodeCount(int edgeNodeCount) {
        this.edgeNodeCount = edgeNodeCount;
    }

    public int getInstanceCount() {
        return instanceCount;
    }

    public void setInstanceCount(int instanceCount) {
        this.instanceCount = instanceCount;
    }

    public String getLastErrorMessage() {
        return lastErrorMessage;
    }

    public void setLastErrorMessage(String lastErrorMessage) {
        this.lastErrorMessage = lastErrorMessage;
    }

    public long getLastErrorTimestamp() {
        return lastErrorTimestamp;
    }

    public void setLastErrorTimestamp(long lastErrorTimestamp) {
        this.lastErrorTimestamp = lastErrorTimestamp;
    }

    public int getLastErrorCount() {
        return lastErrorCount;
    }

    public void setLastErrorCount(int lastErrorCount) {
        this.lastErrorCount = lastErrorCount;
    }

    public int getModelCount() {
        return modelCount;
    }

    public void setModelCount(int modelCount) {
        this.modelCount = modelCount;
    }

    public int getMqttMessageCount() {
        return mqttMessageCount;
    }

    public void setMqttMessageCount(int mqttMessageCount) {
        this.mqttMessageCount = mqttMessageCount;
    }

    public int getOfflineEdgeNodeCount() {
        return offlineEdgeNodeCount;
    }

    public void setOfflineEdgeNodeCount(int offlineEdgeNodeCount) {
        this.offlineEdgeNodeCount = offlineEdgeNodeCount;
    }

    public int getOnlineEdgeNodeCount() {
        return onlineEdgeNodeCount;
    }

    public void setOnlineEdgeNodeCount(int onlineEdgeNodeCount) {
        this.onlineEdgeNodeCount = onlineEdgeNodeCount;
    }

    public Map<String, ClientConnectionInfo> getClientStatus() {
        return clientStatus;
    }

    /**
     * Stores the caller's map reference, so later changes the caller makes to that map show
     * through getClientStatus.
     */
    public void setClientStatus(Map<String, ClientConnectionInfo> clientStatus) {
        this.clientStatus = clientStatus;
    }

    public boolean isRestartRequired() {
        return restartRequired;
    }

    public void setRestartRequired(boolean restartRequired) {
        this.restartRequired = restartRequired;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }
}
