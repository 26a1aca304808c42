/*
 * A checked exception for client operations that can carry an integer reason code.
 */
package com.valsaria.chariot.server.client;

public class MqttException extends Exception {



	private static final long serialVersionUID = 1L;
	public static final int REASON_SUBSCRIBE_FAILED = 0x80;
	/**
	 * Stays -1 when a constructor without a reason code is used.
	 */
	private int reasonCode = -1;



	public MqttException(String message) {
		super(message);
	}
	public MqttException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The Integer is unboxed here, so passing null throws NullPointerException.
	 */
	public MqttException(String message, Integer reasonCode) {
		super(message);
		this.reasonCode = reasonCode;
	}

	public MqttException(String message, Integer reasonCode, Throwable cause) {
		super(message, cause);
		this.reasonCode = reasonCode;
	}

	public int getReasonCode() {
		return reasonCode;
	}




}
