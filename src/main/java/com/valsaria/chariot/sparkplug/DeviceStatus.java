/*
 * Holds the mutable status of one device: online flag, last birth and death times, payload sizes
 * and metric counters. Callers update it through setters and the accumulating methods. Jackson
 * serializes every field except the birth payload context. Identity rests on the device id alone.
 */
package com.valsaria.chariot.sparkplug;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

public class DeviceStatus {

	private String deviceId;
	private boolean online;
	/**
	 * Both timestamps stay null until a setter assigns them, since the constructor leaves them
	 * unset.
	 */
	private Long lastBirthReceived;
	private Long lastDeathReceived;
	private Integer birthPayloadSize;
	private Integer maxMessageSize;
	@JsonIgnore
	private SparkplugPayloadContext birthPayloadContext;
	private Long metricsCount;
	private Long sessionHistoricalMetrics;
	private Long lifetimeHistoricalMetrics;

	/**
	 * Counters and sizes start at zero so that the accumulating methods below can add or compare
	 * without null checks.
	 */
	public DeviceStatus(String id, boolean online) {
		this.deviceId = id;
		this.online = online;
		this.metricsCount = 0L;
		this.sessionHistoricalMetrics = 0L;
		this.lifetimeHistoricalMetrics = 0L;
		this.maxMessageSize = 0;
		this.birthPayloadSize = 0;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public Long getLastBirthReceived() {
		return lastBirthReceived;
	}
	
	public Long getLastDeathReceived() {
		return lastDeathReceived;
	}
	
	public void setLastBirthReceived(Long lastBirthReceived) {
		this.lastBirthReceived = lastBirthReceived;
	}
	
	public void setLastDeathReceived(Long lastDeathReceived) {
		this.lastDeathReceived = lastDeathReceived;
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
	 * Keeps only the largest size seen, so with a current 512, passing 300 leaves 512 while 800
	 * raises it to 800; the argument must be non-null because it is unboxed.
	 */
	public void updateMaxMessageSize(Integer maxMessageSize) {
		if (maxMessageSize > this.maxMessageSize) {
			this.maxMessageSize = maxMessageSize;
		}
	}

	@JsonIgnore
	public SparkplugPayloadContext getBirthPayloadContext() {
		return birthPayloadContext;
	}

	@JsonIgnore
	public void setBirthPayloadContext(SparkplugPayloadContext birthPayloadContext) {
		this.birthPayloadContext = birthPayloadContext;
	}
	
	public Long getMetricsCount(){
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
	 * Adds to both totals, but only the session total is ever reset; adding 5 twice and then
	 * clearing leaves session 0 and lifetime 10.
	 */
	public void incHistoricalMetrics(long i) {
		this.sessionHistoricalMetrics += i;
		this.lifetimeHistoricalMetrics += i;
	}

	/**
	 * Hashing and equality use only the device id, so two statuses with the same id collapse into
	 * one entry in a set, whatever their other fields hold.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(deviceId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DeviceStatus other = (DeviceStatus) obj;
		return Objects.equals(deviceId, other.deviceId);
	}

}
