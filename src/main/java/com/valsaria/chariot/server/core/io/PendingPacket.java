/*
 * Body of one control packet being assembled across reads. The array is sized to the header's
 * remaining length, and remainingOffset marks how much has been filled, so getPendingBytes reaches
 * zero exactly when the packet is complete. The creation time lets isExpired tell how long the
 * packet has been waiting.
 */
package com.valsaria.chariot.server.core.io;

import com.valsaria.chariot.mqtt.control.FixedHeader;

public class PendingPacket {
	private FixedHeader fixedHeader;
	private byte[] remainingBytes;
	private int remainingOffset; // Offset into remainingBytes
	private long timestamp;
	
	public PendingPacket(FixedHeader fixedHeader) {
		this.fixedHeader = fixedHeader;
		remainingBytes = new byte[fixedHeader.getRemainingLength()];
		remainingOffset = 0;
		timestamp = System.currentTimeMillis();
	}
	
	public FixedHeader getFixedHeader() {
		return fixedHeader;
	}
	public void setFixedHeader(FixedHeader fixedHeader) {
		this.fixedHeader = fixedHeader;
	}
	
	public byte[] getRemainingBytes() {
		return remainingBytes;
	}
	public void setRemainingBytes(byte[] remainingBytes) {
		this.remainingBytes = remainingBytes;
	}
	
	public int getRemainingOffset() {
		return remainingOffset;
	}
	public void setRemainingOffset(int remainingOffset) {
		this.remainingOffset = remainingOffset;
	}
	
	public int getPendingBytes() {
		return remainingBytes.length-remainingOffset;
	}
	public void incrementOffset(int size) {
		remainingOffset+=size;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	/**
	 * True only when strictly more than exp milliseconds have passed; a packet created at 1000 and
	 * checked at 1500 with exp 500 gives false.
	 */
	public boolean isExpired(long exp) {
		long delta = System.currentTimeMillis() - this.timestamp; 
		return delta > exp;
	}

}
