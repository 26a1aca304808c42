/*
 * Checked exception for packet encoding and parsing errors that also records which packet type
 * failed.
 */
package com.valsaria.chariot.mqtt.control;

public class ControlPacketException extends Exception {

	private static final long serialVersionUID = 1L;

	private ControlPacketType type;

	/**
	 * Constructors that take no type record ControlPacketType.UNKNOWN.
	 */
	public ControlPacketException(String msg, Throwable cause) {
		super(msg, cause);
		type = ControlPacketType.UNKNOWN;
	}

	public ControlPacketException(ControlPacketType type, String msg, Throwable cause) {
		super(msg, cause);
		this.type = type;
	}

	public ControlPacketException(String msg) {
		super(msg);
		type = ControlPacketType.UNKNOWN;
	}

	public ControlPacketException(ControlPacketType type, String msg) {
		super(msg);
		this.type = type;
	}

	/**
	 * @return the type
	 */
	public ControlPacketType getType() {
		return type;
	}
}
