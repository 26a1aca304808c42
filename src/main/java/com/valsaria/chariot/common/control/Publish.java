/*
 * Represents a PUBLISH message: a length-prefixed topic, a packet identifier that is present only
 * when QoS is above 0, and then the payload, which runs to the end of the body. The flags object
 * comes from the caller, so QoS, DUP and retain decide both the layout and the header.
 * getRemainingBytes lays out the body from the fields once and caches it. parseRemainingBytes
 * reverses that process using the same QoS rule.
 */
package com.valsaria.chariot.common.control;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class Publish extends PubControlPacket {

    private String topicName;
    
    private byte[] payload;

    /**
     * The flags should be the ones decoded from the received header, because the QoS they hold
     * decides whether an identifier is read.
     */
    public Publish(ControlPacketTypeFlags flags, byte[] remainingBytes) throws ControlPacketParsingException {
        super(ControlPacketType.PUBLISH, flags, remainingBytes);
    }
    
    /**
     * Encoding path: the body is built on the first call to getRemainingBytes, which needs a
     * non-null topic and payload.
     */
    public Publish(ControlPacketTypeFlags flags, String topicName, byte[] payload, int packetIdentifier) throws ControlPacketParsingException {
        super(ControlPacketType.PUBLISH, flags, packetIdentifier);
        this.topicName = topicName;
        this.payload = payload;
    }
    
    @Override
    public byte[] getRemainingBytes() {
        if (this.remainingBytes != null) {
            return this.remainingBytes;
        }
        
        // Any QoS above 0 reserves two bytes for the identifier.
        boolean isQos = this.getFlags().getQos() > 0 ? true : false;
        
        // Encode the topic
        byte[] topicBytes = topicName.getBytes();
        int topicLength = topicBytes.length;
        
        // Compute the remaining length
        int length = topicLength + ((isQos) ? 4 : 2) + this.getPayload().length;
        
        // For topic "a/b" (3 bytes), QoS 1 and a 5-byte payload, the size is 3 + 2 + 2 + 5 = 12.
        byte[] bytes = new byte[length];
        // Only the low two bytes are written, as a big-endian length prefix.
        byte[] topicStrLenBytes = ByteBuffer.allocate(4).putInt(topicLength).array();
        
        // Insert string length
        bytes[0] = topicStrLenBytes[2];
        bytes[1] = topicStrLenBytes[3];
        
        // Insert topic string
        for (int i = 0; i < topicLength; i++) {
            // The topic starts right after its two-byte prefix.
            bytes[i + 2] = topicBytes[i];
        }
        
        // Insert the packet identifier
        if  (isQos) {
            
            byte[] packetIdentifierBytes = ByteBuffer.allocate(4).putInt(this.getPacketIdentifier()).array();
            
            // The identifier follows the topic, at offsets topicLength + 2 and + 3.
            bytes[topicLength + 2] = packetIdentifierBytes[2];
            bytes[topicLength + 3] = packetIdentifierBytes[3];
        }
        
        // Add the payload
        int startByte = length - this.getPayload().length;
        // The payload fills the tail, starting after the topic and any identifier; in the example
        // above it starts at 7.
        System.arraycopy(this.getPayload(), 0, bytes, startByte, this.getPayload().length);
        
        this.remainingBytes = bytes;
        
        return this.remainingBytes;
    }
    
    @Override
    public void parseRemainingBytes() throws ControlPacketParsingException {
        
        byte[] bytes = getRemainingBytes();
        
        checkLength(bytes, 0, 2);
        // Big-endian topic length, decoded with the platform default charset just below.
        int topicNameLength = Byte.toUnsignedInt(bytes[1]) + Byte.toUnsignedInt(bytes[0]) * 256;
        checkLength(bytes, 2, topicNameLength);
        
        byte[] dtbytes = new byte[topicNameLength];
        System.arraycopy(bytes, 2, dtbytes, 0, topicNameLength);
        this.topicName = new String(dtbytes);
        
        int index = 2 + topicNameLength;
        
        // Packet id, if present
        if (this.getFlags().getQos() == 1 || this.getFlags().getQos() == 2) {
            checkLength(bytes, index, 2);
            int packetId = Byte.toUnsignedInt(bytes[index + 1]) + Byte.toUnsignedInt(bytes[index]) * 256;
            this.setPacketIdentifier(packetId);
            index += 2;
        }
        
        // Payload
        if (index < bytes.length) {
            // Every byte left after the header is payload; if none are left, the payload is an
            // empty array rather than null.
            int length = bytes.length - index;
            this.payload = new byte[length];
            System.arraycopy(bytes, index, this.payload, 0, length);
        }
        else {
            this.payload = new byte[0];
        }
    }

    /**
     * Fails when a field would run past the end of the body, or when the body is null.
     */
    private void checkLength(byte[] bytes, int index, int length) throws ControlPacketParsingException {
        if (bytes == null || index < 0 || length < 0 || index + length > bytes.length) {
            throw new ControlPacketParsingException(getType(), "Field length exceeds the remaining length of the packet");
        }
    }

    public String getTopicName() {
        return this.topicName;
    }

    public byte[] getPayload() {
        return this.payload;
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Publish [topicName=");
        builder.append(this.getTopicName());
        builder.append(", packetIdentifier=");
        builder.append(this.getPacketIdentifier());
        builder.append(", flags=");
        builder.append(this.getFlags());
        builder.append(", payload=");
        builder.append(Arrays.toString(this.getPayload()));
        builder.append("]");
        return builder.toString();
    }

}
