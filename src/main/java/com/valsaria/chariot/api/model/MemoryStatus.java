/*
 * Takes a snapshot of JVM memory each time refresh is called and serves the heap figures through
 * getters and toMap. Every getter returns null until the first refresh, and values change only
 * when refresh runs again.
 */
package com.valsaria.chariot.api.model;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JVM memory monitoring and serializing
 */
public class MemoryStatus {
    static final Logger logger = LoggerFactory.getLogger(MemoryStatus.class);

    public static final String KEY_HEAP_INIT = "heapInit";
    public static final String KEY_HEAP_USED = "heapUsed";
    public static final String KEY_HEAP_MAX = "heapMax";
    public static final String KEY_HEAP_COMMITTED = "heapCommitted";

    private Long max;
    private Long total;
    private Long free;

    private Long heapInit;
    private Long heapUsed;
    private Long heapMax;
    private Long heapCommitted;

    public void refresh() {
        Runtime runtime = Runtime.getRuntime();
        max = runtime.maxMemory();
        total = runtime.totalMemory();
        free = runtime.freeMemory();

        MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
        MemoryUsage usage = memoryMXBean.getHeapMemoryUsage();

        // Figures are in bytes; init and max can be -1 when the JVM leaves them undefined.
        heapInit = usage.getInit();
        heapUsed = usage.getUsed();
        heapMax = usage.getMax();
        heapCommitted = usage.getCommitted();
    }

    public Long getHeapInit() {
        return heapInit;
    }

    public Long getHeapUsed() {
        return heapUsed;
    }

    public Long getHeapMax() {
        return heapMax;
    }

    public Long getHeapCommitted() {
        return heapCommitted;
    }

    /**
     * Builds a new map on each call from the last refresh, with all four values null before the
     * first one.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> trendMap = new HashMap<>();
        trendMap.put(KEY_HEAP_INIT, getHeapInit());
        trendMap.put(KEY_HEAP_USED, getHeapUsed());
        trendMap.put(KEY_HEAP_MAX, getHeapMax());
        trendMap.put(KEY_HEAP_COMMITTED, getHeapCommitted());
        return trendMap;
    }

}
