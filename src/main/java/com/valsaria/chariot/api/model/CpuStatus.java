/*
 * Samples JVM CPU use each time refresh is called. The first call only records a baseline
 * wall-clock time and process CPU time, then returns, so cpuUsage and systemCpuLoad stay null
 * until the second call. Each later call turns the change since the previous call into a
 * per-processor percentage and also reads the machine-wide load. toMap exports only the process
 * CPU time and usage.
 */
package com.valsaria.chariot.api.model;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for monitoring and serializing relevant JVM CPU Statistics
 */
public class CpuStatus {
    static final Logger logger = LoggerFactory.getLogger(CpuStatus.class);

    public static final String KEY_PROCESS_CPU_LOAD = "processCpuLoad";
    public static final String KEY_SYSTEM_CPU_LOAD = "systemCpuLoad";
    public static final String KEY_PROCESS_CPU_TIME = "processCpuTime";
    public static final String KEY_CPU_USAGE = "cpuUsage";

    // Process CPU usage is computed from the process CPU time and wall time deltas between refresh calls
    private Double systemCpuLoad;
    private Double cpuUsage;
    private long processCpuTime;
    /**
     * 0 marks that no baseline has been taken yet; refresh relies on this to know it is on its
     * first call.
     */
    private long systemTime = 0;

    public void refresh() {

        OperatingSystemMXBean operatingSystemMXBean = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();

        if (systemTime == 0L) {
            systemTime = System.nanoTime();
            if (operatingSystemMXBean != null) {
                processCpuTime = operatingSystemMXBean.getProcessCpuTime();
            }
            return;
        }

        long currentSystemTime = System.nanoTime();
        long systemTimeDelta = currentSystemTime - systemTime;

        // Skips the update when no wall time has passed, since a zero delta would divide by zero;
        // the old baseline is kept for the next call.
        if (systemTimeDelta > 0) {
            long currentProcessCpuTime = 0L;
            if (operatingSystemMXBean != null) {
                currentProcessCpuTime = operatingSystemMXBean.getProcessCpuTime();
            }
            long processCpuTimeDelta = currentProcessCpuTime - processCpuTime;
            // Both deltas are in nanoseconds, and the cast to double avoids integer division.
            // Example: 2,000,000,000 ns of CPU over 1,000,000,000 ns of wall time gives 200.0.
            double currentCpuUsage = (double) processCpuTimeDelta / systemTimeDelta * 100.0;

            systemTime = currentSystemTime;
            processCpuTime = currentProcessCpuTime;

            double processors = operatingSystemMXBean.getAvailableProcessors();
            // Dividing by the processor count scales the value to the whole machine: 200.0 on 4
            // processors gives a cpuUsage of 50.0.
            cpuUsage = currentCpuUsage / processors;

            Double value = operatingSystemMXBean.getSystemCpuLoad();
            // The bean reports load as a fraction from 0 to 1, or a negative value when
            // unavailable. A fraction such as 0.25 becomes 25.0, and -1 becomes NaN.
            systemCpuLoad = value != -1 ? value * 100: Double.NaN;

            logger.trace("AvailableProcessors: {}, CPUTime: {}, CPUDelta: {}, CPUUsage: {}, SYSCPULoad: {}", processors, processCpuTime, processCpuTimeDelta, cpuUsage, systemCpuLoad);
        }
    }

    public Double getSystemCpuLoad() {
        return systemCpuLoad;
    }

    public Long getProcessCpuTime() {
        return processCpuTime;
    }

    public Double getCpuUsage() { return cpuUsage; }

    /**
     * systemCpuLoad is not included here; it can be read only through its getter.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> trendMap = new HashMap<>();
        trendMap.put(KEY_PROCESS_CPU_TIME, getProcessCpuTime());
        trendMap.put(KEY_CPU_USAGE, getCpuUsage());
        return trendMap;
    }

}
