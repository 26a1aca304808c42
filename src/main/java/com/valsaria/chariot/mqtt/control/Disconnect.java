/*
 * DISCONNECT packet with zero flags and no bytes after the fixed header; parsing only sets the
 * shared empty array.
 */
package com.valsaria.chariot.mqtt.control;

public class Disconnect extends ControlPacket {

	public Disconnect() {
		super(ControlPacketType.DISCONNECT, new ControlPacketTypeFlags(false, false, 0));
	}

	@Override
	public byte[] getRemainingBytes() {
		return EMPTY;
	}

	@Override
	public void parseRemainingBytes() throws ControlPacketException {
		this.remainingBytes = EMPTY;
	}
}
