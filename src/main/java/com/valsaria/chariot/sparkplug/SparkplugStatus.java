/*
 * Holds summary counts of hosts, groups, edge nodes and devices, with totals and online numbers
 * kept as separate fields. The no-argument constructor starts every count at zero so a caller can
 * tally with the inc methods. The full constructor takes counts that are already known.
 */
package com.valsaria.chariot.sparkplug;

public class SparkplugStatus {

	private int hostCount;
	private int hostsOnline;
	private int groupCount;
	private int edgeNodeCount;
	private int edgeNodesOnline;
	private int deviceCount;
	private int devicesOnline;

	public SparkplugStatus() {
		this.hostCount = 0;
		this.hostsOnline = 0;
		this.groupCount = 0;
		this.edgeNodeCount = 0;
		this.edgeNodesOnline = 0;
		this.deviceCount = 0;
		this.devicesOnline = 0;
	}

	public SparkplugStatus(int hostCount, int hostsOnline, int groupCount, int edgeNodeCount, int edgeNodesOnline,
			int deviceCount, int devicesOnline) {
		this.hostCount = hostCount;
		this.hostsOnline = hostsOnline;
		this.groupCount = groupCount;
		this.edgeNodeCount = edgeNodeCount;
		this.edgeNodesOnline = edgeNodesOnline;
		this.deviceCount = deviceCount;
		this.devicesOnline = devicesOnline;
	}

	public int getHostCount() {
		return hostCount;
	}

	public void setHostCount(int count) {
		this.hostCount = count;
	}

	public int getGroupCount() {
		return groupCount;
	}

	public void setGroupCount(int count) {
		this.groupCount = count;
	}

	public int getEdgeNodeCount() {
		return edgeNodeCount;
	}

	public void setEdgeNodeCount(int count) {
		this.edgeNodeCount = count;
	}

	public int getDeviceCount() {
		return deviceCount;
	}

	public void setDeviceCount(int count) {
		this.deviceCount = count;
	}

	/**
	 * Reads hostsOnline; the getter and setter use the singular name.
	 */
	public int getHostOnline() {
		return hostsOnline;
	}

	public void setHostOnline(int hostOnline) {
		this.hostsOnline = hostOnline;
	}

	/**
	 * Totals for hosts, groups and edge nodes have no inc methods, so they come only from the
	 * constructor or a setter.
	 */
	public void incHostOnline() {
		this.hostsOnline += 1;
	}

	public int getEdgeNodesOnline() {
		return edgeNodesOnline;
	}

	public void setEdgeNodesOnline(int edgeNodesOnline) {
		this.edgeNodesOnline = edgeNodesOnline;
	}

	public void incEdgeNodesOnline() {
		this.edgeNodesOnline += 1;
	}

	public int getDevicesOnline() {
		return devicesOnline;
	}

	public void setDevicesOnline(int devicesOnline) {
		this.devicesOnline = devicesOnline;
	}

	public void incDevicesOnline() {
		this.devicesOnline += 1;
	}

	/**
	 * The device total and the online count rise separately: for three devices with two online,
	 * call this three times and incDevicesOnline twice to get 3 and 2. Nothing keeps the online
	 * count at or below the total.
	 */
	public void incDeviceCount() {
		this.deviceCount += 1;
	}

}
