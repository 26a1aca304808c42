/*
 * PINGRESP packet with zero flags and no bytes after the fixed header; parsing only sets the
 * shared empty array.
 */
package com.valsaria.chariot.mqtt.control;

public class Pingresp extends ControlPacket {
	
	public Pingresp() {
		super(ControlPacketType.PINGRESP, new ControlPacketTypeFlags(false, false, 0));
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
