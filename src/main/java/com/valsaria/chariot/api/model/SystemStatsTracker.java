/*
 * Background thread that, every five seconds, refreshes the CpuStatus and MemoryStatus objects and
 * stamps both snapshots with the same wall-clock time. It keeps the newest pair as the current
 * status and appends each snapshot to a bounded queue, so the queues hold a rolling history. All
 * sampling and both readers synchronize on trackerLock, so a reader never sees the CPU and memory
 * values from different cycles. Callers start the thread with start() and end it with
 * stopRunning().
 */
package com.valsaria.chariot.api.model;

import com.google.common.collect.EvictingQueue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemStatsTracker extends Thread {
    final static Logger logger = LoggerFactory.getLogger(SystemStatsTracker.class);
    public static final String NAME = "SystemStatsTracker";
    public static final String KEY_TREND_CPU = "cpu";
    public static final String KEY_TREND_MEMORY = "memory";

    private CpuStatus cpuStatus;
    private MemoryStatus memoryStatus;
    private DataPoint<Map<String, Object>> lastCpuStatus;
    private DataPoint<Map<String, Object>> lastMemoryStatus;
    private EvictingQueue<DataPoint<Map<String, Object>>> cpuTrend;
    private EvictingQueue<DataPoint<Map<String, Object>>> memoryTrend;
    /**
     * Set to true at the end of the constructor, so start() enters the loop at once; only
     * stopRunning clears it.
     */
    private boolean running;
    private final int interval;
    private final Object trackerLock;

    public SystemStatsTracker() {
        this.cpuStatus = new CpuStatus();
        this.memoryStatus = new MemoryStatus();

        this.lastCpuStatus = null;
        this.lastMemoryStatus = null;

        this.cpuTrend = EvictingQueue.create(8640); // 5 second interval = 12 readings/min * 60 mins/hr = 720 readings/hr * 12 hrs = 8640 readings
        this.memoryTrend = EvictingQueue.create(8640); // 5 second interval = 12 readings/min * 60 mins/hr = 720 readings/hr * 12 hrs = 8640 readings
        this.running = false;
        this.interval = 5;
        this.trackerLock = new Object();

        setName(NAME);
        running = true;
    }

    public void stopRunning() {
        logger.info("Stopping the SystemStatsTracker Thread {}", getId());
        running = false;
        // The interrupt cuts short a sleep in progress, so the loop sees running false without
        // waiting out the rest of the five seconds.
        interrupt();
    }

    public Map<String, Object> getTrendMap() {
        Map<String, Object> trendMap;

        synchronized (trackerLock) {
            trendMap = new HashMap<String, Object>();

            // toArray copies the queue under the lock, oldest point first, so the returned arrays
            // stay unchanged while sampling continues.
            trendMap.put(KEY_TREND_CPU, cpuTrend.toArray());
            trendMap.put(KEY_TREND_MEMORY, memoryTrend.toArray());
        }

        return trendMap;
    }

    public Map<String, Object> getStatusMap() {
        Map<String, Object> trendMap;

        synchronized (trackerLock) {
            trendMap = new HashMap<String, Object>();

            // Both values are null until the first cycle of run completes.
            trendMap.put(KEY_TREND_CPU, lastCpuStatus);
            trendMap.put(KEY_TREND_MEMORY, lastMemoryStatus);
        }

        return trendMap;
    }


    @Override
    public void run() {
        while (running) {
            try {
                synchronized (trackerLock) {
                    // Epoch milliseconds, shared by the CPU and memory points of this cycle so
                    // they can be paired by timestamp.
                    long currentTimestamp = new Date().getTime();

                    // Get a new datapoint for the CPU and Memory
                    cpuStatus.refresh();
                    memoryStatus.refresh();

                    lastCpuStatus = new DataPoint<Map<String, Object>>(currentTimestamp, cpuStatus.toMap());
                    lastMemoryStatus = new DataPoint<Map<String, Object>>(currentTimestamp, memoryStatus.toMap());

                    // Add points to the queue
                    cpuTrend.add(lastCpuStatus);
                    memoryTrend.add(lastMemoryStatus);
                }

                try {
                    // Sleeps outside the lock so readers are not blocked between samples; 5 * 1000
                    // = 5000 ms.
                    Thread.sleep(interval * 1000);
                } catch (InterruptedException ie) {
                    logger.trace("KeepAliveThread {} interrupted", getId());
                }
            } catch (Exception e) {
                logger.warn("Error checking for message redelivery", e);
            }
        }
    }


    /**
     * Immutable timestamp and value pair; the tracker stores one per sample, with the value being
     * the snapshot map from toMap.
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
