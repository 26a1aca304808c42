/*
 * Tracks one host application for reporting: its state topic and host id, fixed at construction,
 * plus its client id, IP address, online flag, last online and offline timestamps and a count of
 * rebirth requests. Either constructor starts the rebirth count at 0 and both timestamps at null.
 * The shorter one also leaves client id and IP null for later setters.
 */
package com.valsaria.chariot.sparkplug;

public class HostStatus {

	private String clientId;
	private String ipAddress;
	private boolean online;
	private Long lastOnline;
	private Long lastOffline;
	private String hostId;
	private String stateTopic;
	private Long rebirthsRequested;

	/**
	 * Used when a host is known only by its state topic and id; setClientId and setIpAddress can
	 * fill in the connection details later.
	 */
	public HostStatus(String stateTopic, String hostId) {
		this.rebirthsRequested = 0L;
		this.stateTopic = stateTopic;
		this.clientId = null;
		this.ipAddress = null;
		this.hostId = hostId;
		this.lastOnline = null;
		this.lastOffline = null;
	}

	public HostStatus(String stateTopic, String clientId, String ipAddress, String hostId) {
		this.rebirthsRequested = 0L;
		this.stateTopic = stateTopic;
		this.clientId = clientId;
		this.ipAddress = ipAddress;
		this.hostId = hostId;
		this.lastOnline = null;
		this.lastOffline = null;
	}

	public boolean isOnline() {
		return online;
	}

	public Long getLastOnline() {
		return lastOnline;
	}

	public Long getLastOffline() {
		return lastOffline;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getHostId() {
		return hostId;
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
	 * Changes only the flag; callers must set lastOnline or lastOffline separately, since nothing
	 * here ties them together.
	 */
	public void setOnline(boolean online) {
		this.online = online;
	}

	public void setLastOnline(Long lastOnline) {
		this.lastOnline = lastOnline;
	}

	public void setLastOffline(Long lastOffline) {
		this.lastOffline = lastOffline;
	}

	public String getStateTopic() {
		return stateTopic;
	}

	public Long getRebirthsRequested() {
		return rebirthsRequested;
	}

	/**
	 * Starts from the 0 set in either constructor.
	 */
	public void incRebirthsRequested() {
		this.rebirthsRequested++;
	}

}
