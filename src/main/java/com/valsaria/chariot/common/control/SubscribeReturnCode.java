package com.valsaria.chariot.common.control;

/**
 * The Enum SubscribeReturnCode.
 */
public enum SubscribeReturnCode {
	
	/** The Qo s_0. */
	QoS_0(0), 
 /** The Qo s_1. */
 QoS_1(1), 
 /** The Qo s_2. */
 QoS_2(2), 
 /** The failure. */
 Failure(0x80);

	/** The value. */
	private int value;

	/**
	 * Instantiates a new subscribe return code.
	 *
	 * @param value the value
	 */
	SubscribeReturnCode(int value) {
		this.value = value;
	}

	/**
	 * To int.
	 *
	 * @return the int
	 */
	public int toInt() {
		return value;
	}

	/**
	 * From int.
	 *
	 * @param value the value
	 * @return the subscribe return code
	 */
	public static SubscribeReturnCode fromInt(int value) {
		switch(value) {
			case 0:
				return QoS_0;
			case 1:
				return QoS_1;
			case 2:
				return QoS_2;
			// 0x80 is the failure code, apart from the granted QoS values 0 to 2.
			case 0x80:
				return Failure;
		}
		
		// Any other value maps to null, so callers must handle a null result.
		return null;
	}
	
}
