/*
 * Collects the JVM's name, version and vendor with the server name, product version and build
 * timestamp, alongside memory and CPU holder objects. Instances come only from the nested
 * SystemStatusBuilder, whose build hands its collected strings to the private constructor. The
 * identity strings never change after construction. refreshStats calls refresh on the memory and
 * CPU objects created with the instance, and getJvmMemory and getCpu return those same objects.
 */
package com.valsaria.chariot.api.model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemStatus {
	
	static final Logger logger = LoggerFactory.getLogger(SystemStatus.class);
	
	private String jvmName;
	private String jvmVersion;
	private String jvmVendor;
	private String chariotVersion;
	private String buildTimestamp;
	private String chariotServerName;
	private MemoryStatus jvmMemory;
	private CpuStatus cpu;
	
	/**
	 * Private, so SystemStatusBuilder.build is the only way in; the memory and CPU holders are
	 * created once here, and refreshStats later refreshes them rather than replacing them.
	 */
	private SystemStatus(String chariotServerName, String jvmName, String jvmVersion, String jvmVendor, String chariotVersion, String buildTimestamp) {
		this.chariotServerName = chariotServerName;
		this.jvmName = jvmName;
        this.jvmVersion = jvmVersion;
        this.jvmVendor = jvmVendor;
        this.chariotVersion = chariotVersion;
        this.buildTimestamp = buildTimestamp;
        this.jvmMemory = new MemoryStatus();
        this.cpu = new CpuStatus();
	}
	
	public String getJvmName() {
		return jvmName;
	}


	public String getJvmVersion() {
		return jvmVersion;
	}


	public String getJvmVendor() {
		return jvmVendor;
	}


	public String getChariotVersion() {
		return chariotVersion;
	}


	public String getBuildTimestamp() {
		return buildTimestamp;
	}


	public String getChariotServerName() {
		return chariotServerName;
	}

	public MemoryStatus getJvmMemory() {
		return jvmMemory;
	}

	/**
	 * Memory is refreshed before CPU; callers who read getJvmMemory or getCpu see whatever the
	 * last refresh, or construction, left in those objects.
	 */
	public void refreshStats() {
		jvmMemory.refresh();
		cpu.refresh();
	}

	public CpuStatus getCpu() {
		return cpu;
	}




	/**
	 * Any setter left uncalled passes null through to the constructor; each build call yields a
	 * new SystemStatus with its own memory and CPU holders.
	 */
	public static class SystemStatusBuilder {
		
		private String jvmName;
		private String jvmVersion;
		private String jvmVendor;
		private String chariotVersion;
		private String buildTimestamp;
		private String chariotServerName;
		
		
		public SystemStatusBuilder jvmName(String jvmName) {
			this.jvmName = jvmName;
			return this;
		}
		
		public SystemStatusBuilder jvmVersion(String jvmVersion) {
			this.jvmVersion = jvmVersion;
			return this;
		}
		
		public SystemStatusBuilder jvmVendor(String jvmVendor) {
			this.jvmVendor = jvmVendor;
			return this;
		}
		
		public SystemStatusBuilder chariotVersion(String chariotVersion) {
			this.chariotVersion = chariotVersion;
			return this;
		}
		
		public SystemStatusBuilder buildTimestamp(String buildTimestamp) {
			this.buildTimestamp = buildTimestamp;
			return this;
		}
		
		public SystemStatusBuilder chariotServerName(String chariotServerName) {
			this.chariotServerName = chariotServerName;
			return this;
		}
		
		public SystemStatus build() {
			// The server name goes first here, because that is the constructor's parameter order
			// rather than the builder's field order.
			return new SystemStatus(this.chariotServerName, this.jvmName, this.jvmVersion, this.jvmVendor, this.chariotVersion, this.buildTimestamp);
		}
	}

}
