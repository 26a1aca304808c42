/*
 * Holds the dup, retain and QoS bits from the low four bits of a fixed header's first byte. The
 * first constructor and setDup rebuild the byte from the fields. The second constructor decodes a
 * received byte and checks its bits against the values the packet type requires.
 */
package com.valsaria.chariot.mqtt.control;

/**
 * ControlPacketTypeFlags represent the Control Packet Type + Flags byte from the fixed header of Control Packets 
 */
public class ControlPacketTypeFlags {

	private byte typeByte;

	private boolean dup = false;
	private boolean retain = false;
	private int qos = 0;

	public ControlPacketTypeFlags(boolean dup, boolean retain, int qos) {
		this.dup = dup;
		this.retain = retain;
		this.qos = qos;
		this.setTypeByte();
	}
	
	public ControlPacketTypeFlags(ControlPacketType type, byte typeByte) throws ControlPacketException {
		this.typeByte = typeByte;
		// QoS is bits 1 and 2, dup is bit 3 and retain is bit 0; e.g. 0x0A gives QoS 1, dup true,
		// retain false.
		this.qos = Byte.toUnsignedInt((byte) ((typeByte & 0x06) >> 1));
		this.dup = Byte.toUnsignedInt((byte) ((typeByte & 0x08) >> 3)) == 1;
		this.retain = Byte.toUnsignedInt((byte) (typeByte & 0x01)) == 1;
		
		switch(type) {
		// flag value of 2
		case PUBREL:
		case SUBSCRIBE:
		case UNSUBSCRIBE:
			// These types require the flag nibble to be exactly 0b0010, that is QoS 1 with no dup
			// or retain.
			if (this.dup || this.retain || this.qos != 1) {
				throw new ControlPacketException(type, 
						"Error parsing message of type " + type + ", expected fixed header flags value (2) instead of (" + (typeByte & 0x0f) + ")");
			}
			break;
		// flag value of 0
		case PINGREQ:
		case PINGRESP:
		case CONNACK:
		case CONNECT:
		case DISCONNECT:
		case PUBACK:
		case PUBCOMP:
		case PUBREC:
		case SUBACK:
		case UNSUBACK:
		case UNKNOWN:
			// These types require all four flag bits to be zero.
			if (this.dup || this.retain || this.qos != 0) {
				throw new ControlPacketException(type, 
						"Error parsing message of type " + type + ", expected fixed header flags value (0) instead of (" + (typeByte & 0x0f) + ")");
			}
			break;
		// Types not listed above are accepted with any flag combination.
		default:
			break;
		}		
	}

	public boolean isDup() {
		return dup;
	}
	
	public void setDup(boolean isDup) {
		this.dup = isDup;
		this.setTypeByte();
	}

	public boolean isRetain() {
		return retain;
	}

	public int getQos() {
		return qos;
	}
	
	public byte getByte() {
		return typeByte;
	}
	
	/**
	 * Only the low nibble is built; a QoS other than 1 or 2 adds no bits, so QoS 3 encodes the
	 * same as 0.
	 */
	private void setTypeByte() {
		typeByte = 0x0;
		if (dup)
		{
			typeByte |= 0x08;
		}
		if (retain)
		{
			typeByte |= 0x01;
		}
		if (qos == 1) {
			typeByte |= 0x02;
		}
		else if (qos == 2) {
			typeByte |= 0x04;
		}
	}
	
	@Override
	public String toString() {
		return new StringBuilder()
				.append("[qos:").append(this.getQos())
				.append(",dup:").append(this.isDup())
				.append(",retain:").append(this.isRetain())
				.append("]")
				.toString();
	}
}
