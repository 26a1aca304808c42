/*
 * Counts bytes and messages in and out, plus connect attempts, as the server reports them, and
 * runs as a thread that samples those counters every five seconds. Each sample turns the growth
 * since the previous sample into a per-second rate and, when a session manager is set, records
 * active and total session counts. Each series keeps only its newest 8640 samples. The on* methods
 * and the sampling loop share trackerLock, and the map getters return the full history, only the
 * newest sample, or the raw totals. stopRunning ends the loop.
 */
package com.valsaria.chariot.server.impl;

import com.valsaria.chariot.server.service.IClientSessionManager;
import com.google.common.collect.EvictingQueue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread which samples the MQTT server performance and tracks results over time
 *
 */
public class ServerStatsTracker extends Thread {

    public static final String KEY_TREND_BYTES_IN = "bytesInPerSecond";
    public static final String KEY_TREND_BYTES_OUT = "bytesOutPerSecond";
    public static final String KEY_TREND_MSG_IN = "messagesInPerSecond";
    public static final String KEY_TREND_MSG_OUT = "messagesOutPerSecond";
    public static final String KEY_TREND_ACTIVE_CLIENTS = "activeClients";
    public static final String KEY_TREND_TOTAL_CLIENTS = "totalClients";
    /**
     * The two client count keys use the same strings as the matching trend keys, but the two sets
     * fill separate maps.
     */
    public static final String KEY_COUNT_BYTES_IN = "bytesIn";
    public static final String KEY_COUNT_BYTES_OUT = "bytesOut";
    public static final String KEY_COUNT_MSG_IN = "messagesIn";
    public static final String KEY_COUNT_MSG_OUT = "messagesOut";
    public static final String KEY_COUNT_ACTIVE_CLIENTS = "activeClients";
    public static final String KEY_COUNT_TOTAL_CLIENTS = "totalClients";

    final Logger logger = LoggerFactory.getLogger(ServerStatsTracker.class);

    private IClientSessionManager sessionManager = null;
    private long connectAttempts = 0;
    /**
     * Running totals since start, only ever increased by the on* methods. The last* fields hold
     * each total as of the previous sample so that run can take the difference.
     */
    private long bytesIn = 0;
    private long bytesOut = 0;
    private long lastBytesIn = 0;
    private long lastBytesOut = 0;
    private long messagesIn = 0;
    private long messagesOut = 0;
    private long lastMessagesIn = 0;
    private long lastMessagesOut = 0;
    /**
     * Written by each sample from the session manager and also by the setters, so a value holds
     * until the next of these writes.
     */
    private long activeClientSessions;
    private long totalClientSessions;

    /**
     * Each queue drops its oldest entry once 8640 are held: 8640 samples times 5 seconds is 43200
     * seconds, which is 12 hours of history.
     */
    private EvictingQueue<DataPoint<Long>> bytesInPerSecond = EvictingQueue.<DataPoint<Long>>create(8640);
    private EvictingQueue<DataPoint<Long>> bytesOutPerSecond = EvictingQueue.<DataPoint<Long>>create(8640);
    private EvictingQueue<DataPoint<Long>> messagesInPerSecond = EvictingQueue.<DataPoint<Long>>create(8640);
    private EvictingQueue<DataPoint<Long>> messagesOutPerSecond = EvictingQueue.<DataPoint<Long>>create(8640);
    private EvictingQueue<DataPoint<Long>> activeClientsTrend = EvictingQueue.<DataPoint<Long>>create(8640);
    private EvictingQueue<DataPoint<Long>> totalClientsTrend = EvictingQueue.<DataPoint<Long>>create(8640);

    private DataPoint<Long> latestBytesInPerSecond = null;
    private DataPoint<Long> latestBytesOutPerSecond = null;
    private DataPoint<Long> latestMessagesInPerSecond = null;
    private DataPoint<Long> latestMessagesOutPerSecond = null;
    private DataPoint<Long> latestActiveClientsTrend = null;
    private DataPoint<Long> latestTotalClientsTrend = null;

    private boolean running = false;
    /**
     * The sample period, and also the divisor that turns the growth over one period into a
     * per-second rate.
     */
    private final int interval = 5; // Seconds
    private final Object trackerLock = new Object();

    public ServerStatsTracker() {
        running = true;
    }

    public void stopRunning() {
        logger.info("Stopping the ServerStatsTracker Thread {}", this.getId());
        running = false;
        // The interrupt cuts the sleep short, so the loop re-checks running at once instead of
        // waiting up to five seconds.
        this.interrupt();
    }

    public void onBytesIn(int bytesIn) {
        // Taking the lock keeps concurrent additions from being lost and keeps them from landing
        // between run reading the total and storing it as lastBytesIn.
        synchronized (trackerLock) {
            this.bytesIn += bytesIn;
        }
    }

    public void onBytesOut(int bytesOut) {
        synchronized (trackerLock) {
            this.bytesOut += bytesOut;
        }
    }

    public void onMessageIn() {
        synchronized (trackerLock) {
            this.messagesIn += 1;
        }
    }

    public void onMessageOut() {
        synchronized (trackerLock) {
            this.messagesOut += 1;
        }
    }

    public void onConnectAttempt() {
        synchronized (trackerLock) {
            connectAttempts++;
        }
    }

    public long getConnectAttempts() {
        synchronized (trackerLock) {
            return connectAttempts;
        }
    }

    public long getMessagesIn() {
        return messagesIn;
    }

    public long getMessagesOut() {
        return messagesOut;
    }

    public long getBytesIn() {
        return bytesIn;
    }

    public long getBytesOut() {
        return bytesOut;
    }

    public long getActiveClientSessions() {
        return activeClientSessions;
    }

    public long getTotalClientSessions() {
        return totalClientSessions;
    }

    public void setActiveClientSessions(long activeClientSessions) {
        this.activeClientSessions = activeClientSessions;
    }

    public void setTotalClientSessions(long totalClientSessions) {
        this.totalClientSessions = totalClientSessions;
    }

    public void setSessionManager(IClientSessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    /**
     * Each value is a new array copied from its queue, oldest sample first, so callers can keep it
     * without affecting the tracker.
     */
    public Map<String, Object> getTrendMap() {
        Map<String, Object> trendMap = new HashMap<>();
        trendMap.put(KEY_TREND_BYTES_IN, bytesInPerSecond.toArray());
        trendMap.put(KEY_TREND_BYTES_OUT, bytesOutPerSecond.toArray());
        trendMap.put(KEY_TREND_MSG_IN, messagesInPerSecond.toArray());
        trendMap.put(KEY_TREND_MSG_OUT, messagesOutPerSecond.toArray());
        trendMap.put(KEY_TREND_ACTIVE_CLIENTS, activeClientsTrend.toArray());
        trendMap.put(KEY_TREND_TOTAL_CLIENTS, totalClientsTrend.toArray());
        return trendMap;
    }

    public Map<String, Object> getLatestTrendMap() {
        Map<String, Object> trendMap = new HashMap<>();
        trendMap.put(KEY_TREND_BYTES_IN, new DataPoint[]{latestBytesInPerSecond});
        trendMap.put(KEY_TREND_BYTES_OUT, new DataPoint[]{latestBytesOutPerSecond});
        trendMap.put(KEY_TREND_MSG_IN, new DataPoint[]{latestMessagesInPerSecond});
        trendMap.put(KEY_TREND_MSG_OUT, new DataPoint[]{latestMessagesOutPerSecond});
        // For the two session series an empty queue yields an empty array, so these keys hold no
        // elements when no session manager has been set. The rate series always give one element,
        // which is null before the first sample.
        trendMap.put(KEY_TREND_ACTIVE_CLIENTS, activeClientsTrend.isEmpty() ? activeClientsTrend.toArray() : new DataPoint[]{latestActiveClientsTrend});
        trendMap.put(KEY_TREND_TOTAL_CLIENTS, totalClientsTrend.isEmpty() ? totalClientsTrend.toArray() : new DataPoint[]{latestTotalClientsTrend});
        return trendMap;
    }

    public Map<String, Object> getCountMap() {
        Map<String, Object> trendMap = new HashMap<>();
        trendMap.put(KEY_COUNT_BYTES_IN, bytesIn);
        trendMap.put(KEY_COUNT_BYTES_OUT, bytesOut);
        trendMap.put(KEY_COUNT_MSG_IN, messagesIn);
        trendMap.put(KEY_COUNT_MSG_OUT, messagesOut);
        trendMap.put(KEY_COUNT_ACTIVE_CLIENTS, activeClientSessions);
        trendMap.put(KEY_COUNT_TOTAL_CLIENTS, totalClientSessions);
        return trendMap;
    }

    @Override
    public void run() {
        // Each pass samples under the lock, then sleeps outside it, so on* callers are not blocked
        // during the wait.
        while (running) {
            try {
                synchronized (trackerLock) {
                    long timestamp = new Date().getTime();

                    // Session counts are sampled only when a session manager has been set; without
                    // one, their queues stay empty.
                    if (sessionManager != null) {
                        activeClientSessions = sessionManager.getNumberOfActiveClientSessions();
                        totalClientSessions = sessionManager.getSessionIds().size();
                        logger.debug("Setting client sessions, active: {}, total: {}", activeClientSessions, totalClientSessions);
                        latestActiveClientsTrend = new DataPoint<>(timestamp, activeClientSessions);
                        latestTotalClientsTrend = new DataPoint<>(timestamp, totalClientSessions);
                        activeClientsTrend.add(latestActiveClientsTrend);
                        totalClientsTrend.add(latestTotalClientsTrend);
                    }

                    // The rate is the growth since the last sample divided by the interval using
                    // integer division. For example, 23 new messages over 5 seconds records 4, and
                    // fewer than 5 records 0. Moving lastMessagesIn forward here puts each message
                    // into exactly one delta.
                    long count = messagesIn - lastMessagesIn;
                    lastMessagesIn = messagesIn;
                    logger.debug("Tracked {} messages in last {} seconds", count, interval);
                    latestMessagesInPerSecond = new DataPoint<>(timestamp, count / interval);
                    messagesInPerSecond.add(latestMessagesInPerSecond);

                    count = messagesOut - lastMessagesOut;
                    lastMessagesOut = messagesOut;
                    logger.debug("Tracked {} messages out last {} seconds", count, interval);
                    latestMessagesOutPerSecond = new DataPoint<>(timestamp, count / interval);
                    messagesOutPerSecond.add(latestMessagesOutPerSecond);

                    count = bytesIn - lastBytesIn;
                    lastBytesIn = bytesIn;
                    logger.debug("Tracked {} bytes in last {} seconds", count, interval);
                    latestBytesInPerSecond = new DataPoint<>(timestamp, count / interval);
                    bytesInPerSecond.add(latestBytesInPerSecond);

                    count =  bytesOut - lastBytesOut;
                    lastBytesOut = bytesOut;
                    logger.debug("Tracked {} bytes out last {} seconds", count, interval);
                    latestBytesOutPerSecond = new DataPoint<>(timestamp, count / interval);
                    bytesOutPerSecond.add(latestBytesOutPerSecond);
                }

                try {
                    Thread.sleep(interval * 1000);
                } catch (InterruptedException ie) {
                    logger.trace("KeepAliveThread {} interrupted", this.getId());
                }
            } catch (Exception e) {
                // Any other exception is logged and the loop continues with its next pass instead
                // of ending the thread.
                logger.warn("Error checking for message redelivery", e);
            }
        }
    }

    /**
     * A timestamp and value pair with no setters, stored in each series. The timestamp is the
     * milliseconds since the epoch taken at the start of the sampling pass.
     */
    public static class DataPoint<T> {
        private long timestamp;
        private T value;
        public DataPoint(long timestamp, T value) {
            this.timestamp = timestamp;
            this.value = value;
        }
        public long getTimestamp() {
            return timestamp;
        }
        public T getValue() {
            return value;
        }
    }

}
