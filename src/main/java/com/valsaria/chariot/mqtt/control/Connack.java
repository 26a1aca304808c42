/*
 * Represents the CONNACK reply, built either from a session-present flag and a return code or from
 * received bytes. getRemainingBytes encodes the two fields into two bytes. parseRemainingBytes
 * decodes the same two bytes back into the fields.
 */
package com.valsaria.chariot.mqtt.control;

public class Connack extends ControlPacket {

	private boolean sessionPresent;
	private ConnectReturnCode code;
	
	public Connack(boolean sessionPresent, ConnectReturnCode code) {
		super(ControlPacketType.CONNACK, new ControlPacketTypeFlags(false, false, 0));
		this.sessionPresent = sessionPresent;
		this.code = code;
	}
	
	public Connack(byte[] remainingBytes) {
		super(ControlPacketType.CONNACK, new ControlPacketTypeFlags(false, false, 0), remainingBytes);
	}

	@Override
	public void parseRemainingBytes() throws ControlPacketException {
		// Only bit 0 of the first byte is read, so 0x03 still gives true and the other bits are
		// ignored.
		sessionPresent = Byte.toUnsignedInt((byte) (remainingBytes[0] & 0x01)) == 1;
		code = ConnectReturnCode.fromInt(Byte.toUnsignedInt(remainingBytes[1]));
	}

	public boolean isSessionPresent() {
		return sessionPresent;
	}

	public ConnectReturnCode getCode() {
		return code;
	}

	@Override
	public byte[] getRemainingBytes() {
		// Received bytes, or bytes built by an earlier call, are returned as they are; otherwise
		// the two bytes are built once and cached.
		if (this.remainingBytes != null) {
			return this.remainingBytes;
		}
		this.remainingBytes = new byte[2];
		this.remainingBytes[0] = sessionPresent ? (byte) 1 : (byte) 0;
		this.remainingBytes[1] = (byte)code.toInt();
		return this.remainingBytes;
	}

}
