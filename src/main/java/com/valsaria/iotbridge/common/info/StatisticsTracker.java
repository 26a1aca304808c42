package com.valsaria.iotbridge.common.info;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide counters of the bridge: MQTT client connections, edge nodes (online and offline),
 * instances, models and MQTT messages received.
 */
public class StatisticsTracker {
    private static final StatisticsTracker INSTANCE = new StatisticsTracker();

    private final Map<String, ClientConnectionInfo> clientMap = new ConcurrentHashMap<>();
    /**
     * One entry per edge node. The value is true while the node is online, so the online and
     * offline counts together equal the map size.
     */
    private final Map<String, Boolean> edgeNodeOnline = new ConcurrentHashMap<>();
    private final AtomicInteger instanceCount = new AtomicInteger();
    private final AtomicInteger modelCount = new AtomicInteger();
    private final AtomicInteger mqttMessageCount = new AtomicInteger();

    private StatisticsTracker() {
    }

    public static StatisticsTracker getInstance() {
        return INSTANCE;
    }

    /**
     * Records that the client of the named MQTT server connected or lost its connection.
     */
    public void setMqttClientConnected(String serverName, boolean connected, Date date) {
        // computeIfAbsent creates at most one ClientConnectionInfo per server name, even when
        // threads race. A later call updates that same object instead of replacing it.
        clientMap.computeIfAbsent(serverName, ClientConnectionInfo::new).setConnected(connected, date);
    }

    /**
     * The live map, keyed by MQTT server name.
     */
    public Map<String, ClientConnectionInfo> getClientMap() {
        return clientMap;
    }

    public int getEdgeNodeCount() {
        return edgeNodeOnline.size();
    }

    public int getOnlineEdgeNodeCount() {
        // Counted while the map may be changing. At one moment, online plus offline can differ
        // from getEdgeNodeCount.
        return (int) edgeNodeOnline.values().stream().filter(Boolean::booleanValue).count();
    }

    public int getOfflineEdgeNodeCount() {
        return (int) edgeNodeOnline.values().stream().filter(online -> !online).count();
    }

    public int getInstanceCount() {
        return instanceCount.get();
    }

    public int getModelCount() {
        return modelCount.get();
    }

    public int getMqttMessageCount() {
        return mqttMessageCount.get();
    }
}
