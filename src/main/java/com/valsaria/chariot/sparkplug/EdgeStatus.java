/*
 * Tracks one edge node's session for reporting: its online state, birth and death timestamps, last
 * sequence number, payload sizes, metric counters and the devices under it, keyed by device id.
 * Jackson serializes the plain getters, while the payload contexts, single-device lookups and the
 * descriptor are kept out with @JsonIgnore. The devices appear only as a "devices" collection. The
 * device map is a concurrent sorted map, so devices list in device-id order and can be touched
 * from several threads.
 */
package com.valsaria.chariot.sparkplug;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;

public class EdgeStatus {
	
	private String clientId;
	private String ipAddress;
	private boolean online;
	/**
	 * Starts at 0 and only grows, through setOnline on an online-to-offline change.
	 */
	private Long offlineCount;
	private Long lastBirthReceived;
	private Long lastDeathReceived;
	/**
	 * Null until the first setLastSeqNumber call, as are both timestamps.
	 */
	private Long lastSeqNumber;
	private Integer birthPayloadSize;
	private Integer maxMessageSize;
	private Long metricsCount;
	/**
	 * Counts for the current session only; clearSessionHistoricalMetrics resets this one and
	 * leaves the lifetime total alone.
	 */
	private Long sessionHistoricalMetrics;
	private Long lifetimeHistoricalMetrics;
	private boolean samplingCompression;
	private Double averageCompression;
	/**
	 * Starts null, like averageCompression; incrementSampledCount needs setSampledCount to have
	 * given it a value first.
	 */
	private Long sampledCount;
	private String edgeNodeId;
	private String groupId;
	private String primaryId;
	private String primaryIdSub;

	/**
	 * Raw birth and last-will payloads are kept for later use but never written to JSON.
	 */
	@JsonIgnore
	private SparkplugPayloadContext birthPayloadContext;
	@JsonIgnore
	private SparkplugPayloadContext lwtPayloadContext;
	@JsonIgnore
	private Map<String, DeviceStatus> deviceMap;

	public EdgeStatus(String clientId, String ipAddress, String groupId, String edgeNodeId, boolean online) {
		this.clientId = clientId;
		this.ipAddress = ipAddress;
		this.groupId = groupId;
		this.edgeNodeId = edgeNodeId;
		this.online = online;
		this.lastBirthReceived = null;
		this.lastDeathReceived = null;
		this.lastSeqNumber = null;
		// ConcurrentSkipListMap orders entries by device id and rejects null keys, so a
		// DeviceStatus with a null id cannot be stored.
		this.deviceMap = new ConcurrentSkipListMap<String, DeviceStatus>();
		this.offlineCount = new Long(0L);
		this.metricsCount = 0L;
		this.sessionHistoricalMetrics = 0L;
		this.lifetimeHistoricalMetrics = 0L;
		this.maxMessageSize = 0;
		this.birthPayloadSize = 0;
	}

	public boolean isOnline() {
		return online;
	}

	public Long getLastBirthReceived() {
		return lastBirthReceived;
	}

	public Long getLastDeathReceived() {
		return lastDeathReceived;
	}

	public Long getLastSeqNumber() {
		return lastSeqNumber;
	}

	public Integer getBirthPayloadSize() {
		return birthPayloadSize;
	}

	public void setBirthPayloadSize(int birthPayloadSize) {
		this.birthPayloadSize = birthPayloadSize;
	}

	public Integer getMaxMessageSize() {
		return maxMessageSize;
	}

	/**
	 * Keeps the running largest size: with 512 stored, passing 300 leaves 512 and passing 1024
	 * stores 1024.
	 */
	public void updateMaxMessageSize(Integer maxMessageSize) {
		if (maxMessageSize > this.maxMessageSize) {
			this.maxMessageSize = maxMessageSize;
		}
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	/**
	 * Counts only real transitions: from online, setOnline(false) raises offlineCount from 0 to 1,
	 * and a second setOnline(false) leaves it at 1.
	 */
	public void setOnline(boolean online) {
		if (!online && this.online)
			this.offlineCount++;
		this.online = online;
	}

	public void setLastBirthReceived(Long lastBirthReceived) {
		this.lastBirthReceived = lastBirthReceived;
	}

	public void setLastDeathReceived(Long lastDeathReceived) {
		this.lastDeathReceived = lastDeathReceived;
	}

	public void setLastSeqNumber(Long lastSeqNumber) {
		this.lastSeqNumber = lastSeqNumber;
	}

	public String getEdgeNodeId() {
		return edgeNodeId;
	}

	public String getGroupId() {
		return groupId;
	}

	@JsonGetter(value = "devices")
	public Collection<DeviceStatus> getDevices() {
		// Returns the map's live values view, so later device changes show through it in device-id
		// order.
		return deviceMap.values();
	}

	/**
	 * Any existing device with the same id is replaced.
	 */
	public void addDevice(DeviceStatus deviceStatus) {
		deviceMap.put(deviceStatus.getDeviceId(), deviceStatus);
	}

	@JsonIgnore
	public DeviceStatus getDeviceStatus(String deviceId) {
		return deviceMap.get(deviceId);
	}

	@JsonIgnore
	public DeviceStatus updateDevice(String deviceId, boolean online) {
		DeviceStatus status = deviceMap.computeIfAbsent(deviceId, (d) -> {
			return new DeviceStatus(d, online);
		});
		status.setOnline(online);
		return status;
	}

	public String getPrimaryId() {
		return primaryId;
	}

	public void setPrimaryId(String primaryId) {
		this.primaryId = primaryId;
	}

	public String getPrimaryIdSub() {
		return primaryIdSub;
	}

	public void setPrimaryIdSub(String primaryIdSub) {
		this.primaryIdSub = primaryIdSub;
	}

	@JsonIgnore
	public SparkplugPayloadContext getBirthPayloadContext() {
		return birthPayloadContext;
	}

	@JsonIgnore
	public void setBirthPayloadContext(SparkplugPayloadContext birthPayloadContext) {
		this.birthPayloadContext = birthPayloadContext;
	}

	@JsonIgnore
	public SparkplugPayloadContext getLwtPayloadContext() {
		return lwtPayloadContext;
	}

	@JsonIgnore
	public void setLwtPayloadContext(SparkplugPayloadContext lwtPayloadContext) {
		this.lwtPayloadContext = lwtPayloadContext;
	}

	public Long getOfflineCount() {
		return offlineCount;
	}

	public boolean isSamplingCompression() {
		return samplingCompression;
	}

	public void setSamplingCompression(boolean samplingCompression) {
		this.samplingCompression = samplingCompression;
	}

	public Double getAverageCompression() {
		return averageCompression;
	}

	public void setAverageCompression(Double averageCompression) {
		this.averageCompression = averageCompression;
	}

	public Long getSampledCount() {
		return sampledCount;
	}

	public void setSampledCount(Long sampledCount) {
		this.sampledCount = sampledCount;
	}

	public void incrementSampledCount() {
		this.sampledCount++;
	}

	public Long getMetricsCount() {
		return metricsCount;
	}

	public void setMetricsCount(Long metricsCount) {
		this.metricsCount = metricsCount;
	}

	public Long getSessionHistoricalMetrics() {
		return sessionHistoricalMetrics;
	}

	public void clearSessionHistoricalMetrics() {
		this.sessionHistoricalMetrics = 0L;
	}

	public Long getLifetimeHistoricalMetrics() {
		return lifetimeHistoricalMetrics;
	}

	/**
	 * Adds to both totals: with session 5 and lifetime 20, a count of 3 gives 8 and 23, and a
	 * later clear gives 0 and 23.
	 */
	public void incHistoricalMetrics(long count) {
		this.sessionHistoricalMetrics += count;
		this.lifetimeHistoricalMetrics += count;
	}

	/**
	 * Builds a new descriptor from the group and edge node ids on each call; nothing is cached.
	 */
	@JsonIgnore
	public EdgeNodeDescriptor getDesriptor(){
		return new EdgeNodeDescriptor(groupId, edgeNodeId);
	}

}
