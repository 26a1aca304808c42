/*
 * Static helpers for the binary framing of MQTT control packets. They split a received buffer into
 * typed packets, read fixed headers, and read and write UTF-8 strings that carry a two-byte length
 * prefix. parseControlPackets walks the buffer one header at a time and decodes each
 * variable-length remaining length. It slices out that many body bytes and passes them, with the
 * type and flags, to getControlPacket, which picks the concrete packet class. getPacketIdentifier
 * and requiresAck then classify finished packets by type. The class keeps no state beyond its
 * logger.
 */
package com.valsaria.chariot.mqtt.util;

import com.valsaria.chariot.mqtt.control.Connack;
import com.valsaria.chariot.mqtt.control.Connect;
import com.valsaria.chariot.mqtt.control.ControlPacket;
import com.valsaria.chariot.mqtt.control.ControlPacketException;
import com.valsaria.chariot.mqtt.control.ControlPacketType;
import com.valsaria.chariot.mqtt.control.ControlPacketTypeFlags;
import com.valsaria.chariot.mqtt.control.Disconnect;
import com.valsaria.chariot.mqtt.control.FixedHeader;
import com.valsaria.chariot.mqtt.control.Pingreq;
import com.valsaria.chariot.mqtt.control.Pingresp;
import com.valsaria.chariot.mqtt.control.PubControlPacket;
import com.valsaria.chariot.mqtt.control.Puback;
import com.valsaria.chariot.mqtt.control.Pubcomp;
import com.valsaria.chariot.mqtt.control.Publish;
import com.valsaria.chariot.mqtt.control.Pubrec;
import com.valsaria.chariot.mqtt.control.Pubrel;
import com.valsaria.chariot.mqtt.control.Suback;
import com.valsaria.chariot.mqtt.control.Subscribe;
import com.valsaria.chariot.mqtt.control.Unsuback;
import com.valsaria.chariot.mqtt.control.Unsubscribe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControlPacketUtils {

	/* Logger */
	static final Logger logger = LoggerFactory.getLogger(ControlPacketUtils.class);

	/**
	 * Casts to whichever class carries the identifier for the acknowledgement, publish and
	 * subscription types. Any other type, such as CONNECT or PINGREQ, yields -1.
	 */
	public static int getPacketIdentifier(ControlPacket packet) {

		switch (packet.getType()) {

		case PUBACK:
		case PUBCOMP:
		case PUBLISH:
		case PUBREC:
		case PUBREL:
			return ((PubControlPacket) packet).getPacketIdentifier();

		case SUBACK:
			return ((Suback) packet).getPacketIdentifier();

		case SUBSCRIBE:
			return ((Subscribe) packet).getPacketIdentifier();

		case UNSUBACK:
			return ((Unsuback) packet).getPacketIdentifier();

		case UNSUBSCRIBE:
			return ((Unsubscribe) packet).getPacketIdentifier();

		default:
			return -1;
		}
	}

	public static FixedHeader parseFixedHeader(byte[] bytes) throws ControlPacketException {

		logger.trace("Fixed Header - byte 1: {}", getHexString(new byte[]{bytes[0]}));

		// The type is the high nibble of the first byte, so 0x32 gives type value 3. The whole
		// byte goes to the flags object, which reads the low nibble.
		ControlPacketType type = ControlPacketType.fromInt(bytes[0] >>> 4 & 0xF);
		ControlPacketTypeFlags flags = new ControlPacketTypeFlags(type, bytes[0]);
		int multiplier = 1;
		int remainingLength = 0;
		int index = 0;
		// Decodes the variable-length remaining length: each byte adds its low seven bits times a
		// power of 128, and a set high bit means another byte follows. For example, 0xC1 0x02
		// gives 65*1 + 2*128 = 321. The buffer must hold the whole length field, because reads
		// stop only on the continuation bit.
		do {
			index++;
			logger.debug("               byte {}: {}", index+1, getHexString(new byte[]{bytes[index]}));
			remainingLength += Byte.toUnsignedInt((byte)(bytes[index] & 0x7F)) * multiplier;
			multiplier *= 128;
		} while((bytes[index] & 0x80) != 0);

		logger.trace("               remaining length: {}", remainingLength);

		return new FixedHeader(type, flags, remainingLength);
	}


	/**
	 * Parses back-to-back packets from the first size bytes of the array, which may be longer than
	 * size. It throws on a length field longer than four bytes, on a body running past size, or on
	 * an unknown type. A buffer ending in a partial packet therefore fails as a whole rather than
	 * yielding the complete packets before it.
	 */
	public static List<ControlPacket> parseControlPackets(byte[] bytes, int size) throws ControlPacketException {

		logger.trace("Parsing ControlPackets out of {} bytes", size);

		List<ControlPacket> packets = new ArrayList<ControlPacket>();
		byte[] remainingBytes = null;
		int index = 0;
		while (index < size) {
			logger.trace(" index: {}", index);

			String hex = getHexString(new byte[]{bytes[index]});
			logger.trace(" bytes[index]: {}", hex);
			ControlPacketType type = ControlPacketType.fromInt(bytes[index] >>> 4 & 0xF);
			ControlPacketTypeFlags flags = new ControlPacketTypeFlags(type, bytes[index]);

			int multiplier = 1;
			int remainingLength = 0;
			int lengthByte = 1;
			do {
				// Checked before each read. lengthByte starts at 1, so reaching 5 means four
				// length bytes were already consumed. Reading at or past size would run off the
				// valid data.
				if (lengthByte > 4 || index + 1 >= size) {
					throw new ControlPacketException("Error calculating remaining length");
				} else {
					index++;
					remainingLength += Byte.toUnsignedInt((byte)(bytes[index] & 0x7F)) * multiplier;
					multiplier *= 128;
					lengthByte++;
				}
			} while((bytes[index] & 0x80) != 0);

			index++;  // compensate for last increment coming out from length read above

			logger.trace(" index: {}, index+remaining: {}", index, index+remainingLength);
			// Keeps the body slice inside the first size bytes. For example, size 10 with index 2
			// leaves 8 bytes, so a remaining length of 9 throws.
			if (remainingLength > size - index) {
				throw new ControlPacketException("Remaining length " + remainingLength + " exceeds available bytes");
			}
			// Each packet gets its own copy of its body. A remaining length of zero gives an empty
			// array.
			remainingBytes = Arrays.copyOfRange(bytes, index , index+remainingLength);

			ControlPacket newPacket = getControlPacket(type, flags, remainingBytes);
			logger.trace("ControlPacket of type {} with {} remaining bytes", type.toString(), remainingBytes.length);
			packets.add(newPacket);

			// Moves onto the next fixed header. The loop ends once index reaches size exactly.
			index+=remainingBytes.length;  // set index to next fixed header
		}
		return packets;
	}

	/**
	 * Only PUBLISH also receives the flags. DISCONNECT, PINGREQ and PINGRESP are built without
	 * their body bytes. Any type not listed throws ControlPacketException.
	 */
	public static ControlPacket getControlPacket(ControlPacketType type, ControlPacketTypeFlags flags,
			byte[] remainingBytes) throws ControlPacketException {

		ControlPacket newPacket;

		switch (type) {
		case PUBACK:
			logger.trace("Parsing PUBACK");
			newPacket = new Puback(remainingBytes);
			break;
		case PUBCOMP:
			logger.trace("Parsing PUBCOMP");
			newPacket = new Pubcomp(remainingBytes);
			break;
		case PUBLISH:
			logger.trace("Parsing PUBLISH");
			newPacket = new Publish(flags, remainingBytes);
			break;
		case PUBREC:
			logger.trace("Parsing PUBREC");
			newPacket = new Pubrec(remainingBytes);
			break;
		case PUBREL:
			logger.trace("Parsing PUBREL");
			newPacket = new Pubrel(remainingBytes);
			break;
		case SUBACK:
			logger.trace("Parsing SUBACK");
			newPacket = new Suback(remainingBytes);
			break;
		case SUBSCRIBE:
			logger.trace("Parsing SUBSCRIBE");
			newPacket = new Subscribe(remainingBytes);
			break;
		case UNSUBACK:
			logger.trace("Parsing SUBACK");
			newPacket = new Unsuback(remainingBytes);
			break;
		case UNSUBSCRIBE:
			logger.trace("Parsing UNSUBSCRIBE");
			newPacket = new Unsubscribe(remainingBytes);
			break;
		case CONNACK:
			logger.trace("Parsing CONNACK");
			newPacket = new Connack(remainingBytes);
			break;
		case CONNECT:
			logger.trace("Parsing CONNECT");
			newPacket = new Connect(remainingBytes);
			break;
		case DISCONNECT:
			logger.trace("Parsing DISCONNECT");
			newPacket = new Disconnect();
			break;
		case PINGREQ:
			logger.trace("Parsing PINGREQ");
			newPacket = new Pingreq();
			break;
		case PINGRESP:
			logger.trace("Parsing PINGRESP");
			newPacket = new Pingresp();
			break;
		default:
			throw new ControlPacketException("Cannot parse unknown Control Packet type " + type);
		}
		return newPacket;
	}

	/**
	 * PUBLISH needs a reply only when its QoS is above 0, while PUBREC and PUBREL always do.
	 * PUBACK, PUBCOMP and every other type return false.
	 */
	public static boolean requiresAck(ControlPacket packet) {

		ControlPacketType type = packet.getType();
		switch (type) {

		case PUBLISH:
			return ((Publish)packet).getFlags().getQos() > 0;

		case PUBREC:
		case PUBREL:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Reads a big-endian two-byte length at index, then copies that many bytes after it. For
	 * example, 0x00 0x05 followed by five bytes gives length 5. The caller should then advance by
	 * getIncrement(), which is 7 here. The caller's index is not changed, and a short array makes
	 * System.arraycopy throw.
	 */
	public static UTF8EncodedString parseUTF8EncodedString(byte[] bytes, int index) {

		int length = Byte.toUnsignedInt(bytes[index++]) * 256 + Byte.toUnsignedInt(bytes[index++]);

		byte[] stringBytes = new byte[length];
		System.arraycopy(bytes, index, stringBytes, 0, length);

		return new UTF8EncodedString(length, stringBytes);
	}

	public static String getHexString(byte[] b) {
	    StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
	        // Adding 0x100 forces three hex digits, so substring(1) keeps two with any leading
	        // zero: 0x0A becomes "10a", then "0a". Each byte is printed like a Java byte literal
	        // followed by a comma and space.
	        String byteStr = Integer.toString( ( b[i] & 0xFF ) + 0x100, 16).substring( 1 );
	        sb.append("(byte)0x").append(byteStr).append(", ");
		}
	    return sb.toString();
	}
	
	/**
	 * Pairs UTF-8 bytes with a length counted in bytes, not characters.
	 */
	public static class UTF8EncodedString {

		private byte[] bytes;
		private int length;

		/**
		 * The length is the encoded byte count, so "é" gives 2.
		 */
		public UTF8EncodedString(String string) {
			bytes = string.getBytes(StandardCharsets.UTF_8);
			length = bytes.length;
		}

		/**
		 * The given length is stored as is and not checked against bytes.length.
		 */
		public UTF8EncodedString(int length, byte[] bytes) {
			this.bytes = bytes;
			this.length = length;
		}

		/**
		 * @return the bytes
		 */
		public byte[] getBytes() {
			return bytes;
		}


		/**
		 * @return the length
		 */
		public int getLength() {
			return length;
		}

		public String getString() {
			return new String(bytes, StandardCharsets.UTF_8);
		}

		/**
		 * @return the string length plus its two-byte length prefix
		 */
		public int getIncrement() {
			return length + 2;
		}
	}

	/**
	 * Writes the byte length as two big-endian bytes, then the bytes themselves. A 300-byte string
	 * writes 0x01 0x2C first. The length must fit in 16 bits, as only two bytes of it are written.
	 */
	public static void writeUTF8EncodedStringBytes(ByteArrayOutputStream baos, String string) throws IOException {

		UTF8EncodedString encoded = new UTF8EncodedString(string);

		baos.write(((encoded.getLength() >> 8) & 0xFF));
		baos.write((encoded.getLength() & 0xFF));
		baos.write(encoded.getBytes());
	}

}
