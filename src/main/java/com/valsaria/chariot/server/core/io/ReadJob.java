/*
 * Read-job queue entry pairing a finished PendingPacket with its context. failed defaults to false
 * and is set only through the three-argument constructor.
 */
package com.valsaria.chariot.server.core.io;

public class ReadJob extends PacketJob {
	private PendingPacket pendingPacket;
	private boolean failed;
	
	public ReadJob(PacketContext context, PendingPacket pendingPacket) {
		super(context);
		this.pendingPacket = pendingPacket;
		this.failed = false;
	}
	
	public ReadJob(PacketContext context, PendingPacket pendingPacket, boolean failed) {
		super(context);
		this.pendingPacket = pendingPacket;
		this.failed = failed;
	}
	
	public PendingPacket getPendingPacket() {
		return pendingPacket;
	}
	
	public boolean isFailed() {
		return failed;
	}
}
