package com.valsaria.chariot.mqtt.control;

/**
 * MQTT 3.1.1 control packet types with their type number (the high nibble of the first fixed
 * header byte). The reserved numbers 0 and 15 map to UNKNOWN.
 */
public enum ControlPacketType {

	UNKNOWN(0),
	CONNECT(1),
	CONNACK(2),
	PUBLISH(3),
	PUBACK(4),
	PUBREC(5),
	PUBREL(6),
	PUBCOMP(7),
	SUBSCRIBE(8),
	SUBACK(9),
	UNSUBSCRIBE(10),
	UNSUBACK(11),
	PINGREQ(12),
	PINGRESP(13),
	DISCONNECT(14);

	private int value;

	ControlPacketType(int value) {
		this.value = value;
	}

	/**
	 * @return the type number shifted into the high nibble, ready to be ORed with the flags
	 */
	public byte toByte() {
		// For example PUBLISH (3) gives 0x30, and DISCONNECT (14) gives 0xE0, which is negative as
		// a Java byte.
		return (byte) (value << 4);
	}

	/**
	 * Takes the unshifted type number, so the caller shifts the first header byte right by 4. Any
	 * value outside 1 to 14 gives UNKNOWN.
	 */
	public static ControlPacketType fromInt(int value) {
		switch (value) {
		case 1:
			return CONNECT;
		case 2:
			return CONNACK;
		case 3:
			return PUBLISH;
		case 4:
			return PUBACK;
		case 5:
			return PUBREC;
		case 6:
			return PUBREL;
		case 7:
			return PUBCOMP;
		case 8:
			return SUBSCRIBE;
		case 9:
			return SUBACK;
		case 10:
			return UNSUBSCRIBE;
		case 11:
			return UNSUBACK;
		case 12:
			return PINGREQ;
		case 13:
			return PINGRESP;
		case 14:
			return DISCONNECT;
		default:
			return UNKNOWN;
		}
	}
}
