/*
 * Holds a bridge client's name, enabled flag and connected flag, created only through the nested
 * builder; after construction only the connected flag can change, through its setter.
 */
package com.valsaria.chariot.server.bridge;

public class BridgeClientStatus {

   private String name;
	
	
	
	private boolean enabled;
	
	private boolean connected;

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	private BridgeClientStatus(String name, boolean enabled, boolean connected) {
		this.name = name;
		this.enabled = enabled;
		this.connected = connected;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getName() {
		return name;
	}
	
	public static class BridgeClientStatusBuilder {

		private String name;
		
		private boolean enabled;
		
		private boolean connected;

		/**
		 * A new builder starts with both flags false, so a status built without calling enabled()
		 * or connected() reports a disabled, disconnected client.
		 */
		public BridgeClientStatusBuilder(String name) {
			this.name = name;
			this.connected = false;
			this.enabled = false;
		}

		/**
		 * Returns the builder itself so calls chain into build().
		 */
		public BridgeClientStatusBuilder enabled(boolean enabled) {
			this.enabled = enabled;
			return this;
		}

		public BridgeClientStatusBuilder connected(boolean connected) {
			this.connected = connected;
			return this;
		}

		public BridgeClientStatus build() {
			return new BridgeClientStatus(this.name, this.enabled, this.connected);
		}

	}

}
