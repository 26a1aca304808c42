/*
 * Abstract unit of work carrying the PacketContext it belongs to.
 */
package com.valsaria.chariot.server.core.io;

public abstract class PacketJob {
	private PacketContext context;
	
	protected PacketJob(PacketContext context) {
		this.context = context;
	}
	
	public PacketContext getContext() {
		return context;
	}
}
