package com.valsaria.chariot.common.util;

import com.valsaria.chariot.common.control.Connack;
import com.valsaria.chariot.common.control.Connect;
import com.valsaria.chariot.common.control.ControlPacket;
import com.valsaria.chariot.common.control.ControlPacketParsingException;
import com.valsaria.chariot.common.control.ControlPacketType;
import com.valsaria.chariot.common.control.ControlPacketTypeFlags;
import com.valsaria.chariot.common.control.Disconnect;
import com.valsaria.chariot.common.control.FixedHeader;
import com.valsaria.chariot.common.control.Pingreq;
import com.valsaria.chariot.common.control.Pingresp;
import com.valsaria.chariot.common.control.Puback;
import com.valsaria.chariot.common.control.Pubcomp;
import com.valsaria.chariot.common.control.Publish;
import com.valsaria.chariot.common.control.Pubrec;
import com.valsaria.chariot.common.control.Pubrel;
import com.valsaria.chariot.common.control.Subscribe;
import com.valsaria.chariot.common.control.Unsubscribe;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for decoding MQTT fixed headers, control packets and length-prefixed UTF-8
 * strings.
 */
public class ControlPacketUtils {

    static final Logger logger = LoggerFactory.getLogger(ControlPacketUtils.class);

    public static FixedHeader parseFixedHeader(byte[] bytes) throws ControlPacketParsingException {
        // Fixed Header Format
        // 7|6|5|4   3   2|1   0 <=== BITS
        // Control Packet Type|Flags Specific to each Control Packet Type
        // Remaining Length[1]
        // Remaining Length[2]
        // Remaining Length[3]
        // Remaining Length[4]
        // byte[1] of fixed header
        logger.trace("Fixed Header - byte 1: {}", getHexString(new byte[]{bytes[0]}));
        // A byte is sign-extended when shifted, so the mask is required. For example 0x92 becomes
        // 0xFFFFFF92, shifting by 4 gives 0x0FFFFFF9, and masking gives type 9.
        ControlPacketType type =
                ControlPacketType.fromInt((bytes[0] >>> 4) & 0xF); // just want the byte's 4 MSB bits for type
        ControlPacketTypeFlags flags =
                new ControlPacketTypeFlags(type, bytes[0]); // just want the byte's 4 LSB bits for flags

        // Following bytes: MSB indicates at least one more byte,
        // remaining lower bits are part of the remaining length
        int multiplier = 1;
        int remainingLength = 0;
        int index = 0;

        do {
            index++;
            logger.debug("               byte {}: {}", index + 1, getHexString(new byte[]{bytes[index]}));
            // Each length byte contributes seven bits, least significant group first. For example
            // 0x80 0x01 gives 0 + 1 * 128 = 128.
            remainingLength += Byte.toUnsignedInt((byte) (bytes[index] & 127)) * multiplier;
            multiplier *= 128;
        } while ((bytes[index] & 128) != 0);

        logger.trace("               remaining length: {}", remainingLength);
        return new FixedHeader(type, flags, remainingLength);
    }

    /**
     * Parses all of the MQTT Control Packets encoded in the specified byte[]
     * incrementally, from the first byte, building the fixed header from the
     * encoded bytes, and then continuing until the remaining length is fully
     * parsed. Each following byte is used to build additional Control Packets
     * until all bytes are parsed and all encoded control packets are
     * identified.
     *
     * @param bytes  the byte[] to parse for MQTT Control Packets
     * @param length the length of the byte[] to parse for Control Packets
     * @return the List of all of the parsed MQTT Control Packets in the
     * byte[], in the same order in which they were encoded
     * @throws ControlPacketParsingException thrown if the bytes are an invalid
     *                                       length and/or encode an invalid
     *                                       remaining length, or if the type cannot be parsed
     */
    public static List<ControlPacket> parseControlPackets(byte[] bytes, int length)
            throws ControlPacketParsingException {
        logger.trace("Parsing ControlPackets out of {} bytes", length);
        List<ControlPacket> controlPackets = new ArrayList<>();
        byte[] remainingBytes;

        for (int index = 0; index < length; index += remainingBytes.length) {
            logger.trace(" index: {}", index);
            String debugByteStr = getHexString(new byte[]{bytes[index]});
            logger.trace(" bytes[index]: {}", debugByteStr);
            ControlPacketType type =
                    ControlPacketType.fromInt((bytes[index] >>> 4) & 0xF); // just want the byte's 4 MSB bits for type
            ControlPacketTypeFlags flags =
                    new ControlPacketTypeFlags(type, bytes[index]); // just want the byte's 4 LSB bits for flags

            int multiplier = 1;
            int remainingLength = 0;
            int lengthByte = 1;

            do {
                // At most four length bytes are allowed, for a maximum remaining length of
                // 268,435,455. A fifth continuation byte throws.
                if (lengthByte > 4)
                    throw new ControlPacketParsingException("Error calculating remaining length");

                index++;
                // A length field cut off at the end of the data throws instead of reading past
                // length.
                if (index >= length)
                    throw new ControlPacketParsingException("Error calculating remaining length");
                remainingLength += Byte.toUnsignedInt((byte) (bytes[index] & 127)) * multiplier;
                multiplier *= 128;
                lengthByte++;
            } while ((bytes[index] & 128) != 0);

            // This moves from the last length byte to the first payload byte. A zero remaining
            // length yields an empty payload, and the next packet starts here.
            index++;
            // The payload must fit inside the parsed bytes, so a truncated trailing packet fails
            // the whole call.
            if (remainingLength > length - index)
                throw new ControlPacketParsingException("Remaining length " + remainingLength
                        + " exceeds the " + (length - index) + " available bytes");
            logger.trace(" index: {}, index+remaining: {}", index, index + remainingLength);
            remainingBytes = Arrays.copyOfRange(bytes, index, index + remainingLength);
            ControlPacket newPacket; // potentially null for unparsed message types
            newPacket = getControlPacket(type, flags, remainingBytes);
            logger.trace("ControlPacket of type {} with {} remaining bytes", type.toString(), remainingBytes.length);
            // The list may contain null entries for SUBACK and UNSUBACK.
            controlPackets.add(newPacket);
        }

        return controlPackets;
    }

    /**
     * Builds the packet object for a type from its payload bytes. Only PUBLISH receives the flags.
     * SUBACK and UNSUBACK give null, and any other unlisted type throws.
     */
    public static ControlPacket getControlPacket(ControlPacketType type, ControlPacketTypeFlags flags,
                                                 byte[] remainingBytes) throws ControlPacketParsingException {

        switch (type) {
            case CONNECT:
                logger.trace("Parsing CONNECT");
                return new Connect(remainingBytes);
            case CONNACK:
                logger.trace("Parsing CONNACK");
                return new Connack(remainingBytes);
            case PUBLISH:
                logger.trace("Parsing PUBLISH");
                return new Publish(flags, remainingBytes);
            case PUBACK:
                logger.trace("Parsing PUBACK");
                return new Puback(remainingBytes);
            case PUBREC:
                logger.trace("Parsing PUBREC");
                return new Pubrec(remainingBytes);
            case PUBREL:
                logger.trace("Parsing PUBREL");
                return new Pubrel(remainingBytes);
            case PUBCOMP:
                logger.trace("Parsing PUBCOMP");
                return new Pubcomp(remainingBytes);
            case SUBSCRIBE:
                logger.trace("Parsing SUBSCRIBE");
                return new Subscribe(remainingBytes);
            case SUBACK:
                logger.warn("Unexpected Control Packet type {}", type);
                return null;
            case UNSUBSCRIBE:
                logger.trace("Parsing UNSUBSCRIBE");
                return new Unsubscribe(remainingBytes);
            case UNSUBACK:
                logger.warn("Unexpected Control Packet type {}", type);
                return null;
            case PINGREQ:
                logger.trace("Parsing PINGREQ");
                return new Pingreq();
            case PINGRESP:
                logger.trace("Parsing PINGRESP");
                return new Pingresp();
            case DISCONNECT:
                logger.trace("Parsing DISCONNECT");
                return new Disconnect();
            default:
                throw new ControlPacketParsingException("Cannot parse unknown Control Packet type " + type);
        }
    }

    /**
     * PUBLISH with QoS 1 or 2 expects a reply, and so do PUBREC and PUBREL in the QoS 2 exchange.
     * Every other type returns false.
     */
    public static boolean requiresAck(ControlPacket packet) {
        ControlPacketType type = packet.getType();

        switch (type) {
            case PUBLISH:
                return (((Publish) packet).getFlags().getQos() > 0);
            case PUBREL:
                return true;
            case PUBREC:
                return true;
            default:
                return false;
        }
    }

    /**
     * Reads the two bytes at the specified index as the length of the
     * UTF8EncodedString, followed by a UTF8EncodedString constructed
     * from the parsed bytes
     *
     * @param bytes the byte[] to parse for a UTF8EncodedString
     * @param index the position of the length bytes in the byte[]
     */
    public static UTF8EncodedString parseUTF8EncodedString(byte[] bytes, int index) {
        // The length is a two-byte big-endian prefix, so it ranges from 0 to 65,535. For example
        // 0x01 0x02 gives 258.
        int length = Byte.toUnsignedInt(bytes[index++]) * 256;
        length += Byte.toUnsignedInt(bytes[index++]);

        byte[] stringBytes = new byte[length];
        System.arraycopy(bytes, index, stringBytes, 0, length);

        return new UTF8EncodedString(length, stringBytes);
    }

    /**
     * @param b the byte array to be output as a string
     * @return the String representation of the byte array
     */
    public static String getHexString(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; ++i) {
            // Adding 0x100 forces three hex digits, and dropping the first leaves two. For example
            // 0x0A becomes "10a" and then "0a".
            String byteStr = Integer.toString((b[i] & 0xFF) + 0x100, 16).substring(1);
            sb.append("(byte)0x").append(byteStr).append(", ");
        }

        return sb.toString();
    }

    public static class UTF8EncodedString {

        private byte[] bytes;
        private int length;

        public UTF8EncodedString(int length, byte[] bytes) {
            this.bytes = bytes;
            this.length = length;
        }

        public byte[] getBytes() {
            return bytes;
        }

        public int getLength() {
            return length;
        }

        public String getString() {
            return new String(bytes, StandardCharsets.UTF_8);
        }

        /**
         * @return 2 bytes more than the length, indicating the amount that should
         * be incremented when parsing the byte array that encoded the
         * UTF8EncodedString
         */
        public int getIncrement() {
            // Two is added for the length prefix, so a 5-byte string advances the index by 7.
            return length + 2;
        }
    }
}
