package com.valsaria.chariot.mqtt.control;

import com.valsaria.chariot.mqtt.util.ControlPacketUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Represents an MQTT PUBLISH package.
 *
 */
public class Publish extends PubControlPacket {
    private String topicName;
    private byte[] payload;

    /**
     * Instantiates a new publish.
     *
     * @param flags the flags
     * @param remainingBytes the remaining bytes
     * @throws ControlPacketException the control packet exception
     */
    public Publish(ControlPacketTypeFlags flags, byte[] remainingBytes) throws ControlPacketException {
        // The body is decoded later by parseRemainingBytes, so topic, payload and packet
        // identifier stay unset until that call.
        super(ControlPacketType.PUBLISH, flags, remainingBytes);
    }

    /**
     * Instantiates a new publish.
     *
     * @param flags the flags
     * @param topicName the topic name
     * @param payload the payload
     * @param packetIdentifier the packet identifier
     * @throws ControlPacketException the control packet exception
     */
    public Publish(ControlPacketTypeFlags flags, String topicName, byte[] payload, int packetIdentifier) throws ControlPacketException {
        super(ControlPacketType.PUBLISH, flags, packetIdentifier);
        this.topicName = topicName;
        this.payload = payload;

    }

    /**
     * Gets the remaining bytes.
     *
     * @return the remaining bytes
     * @throws ControlPacketException the control packet exception
     */
    @Override
    public byte[] getRemainingBytes() throws ControlPacketException {
        // The encoding is cached, so changing the topic, payload or identifier after the first
        // call does not change the bytes returned.
        if (remainingBytes == null) {
            // Encode the publish variable header
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                // Add the topic name
                ControlPacketUtils.writeUTF8EncodedStringBytes(baos, topicName);

                // Add the packet identifier
                if (getFlags().getQos() > 0) {
                    // The packet identifier is written big-endian and only for QoS above zero;
                    // parseRemainingBytes reads it only for QoS 1 or 2, so the two must agree on
                    // the same QoS.
                    baos.write((getPacketIdentifier() >> 8) & 0xff);
                    baos.write(getPacketIdentifier() & 0xff);
                }

                // Add the payload
                baos.write(getPayload());

                // A null payload makes the write call above throw before this line is reached.
                remainingBytes = baos.toByteArray();

            } catch (IOException e) {
                throw new ControlPacketException(ControlPacketType.PUBLISH, "Error building variable header", e);
            }
        }

        return remainingBytes;
    }

    /**
     * Parses the remaining bytes.
     *
     * @throws ControlPacketException the control packet exception
     */
    @Override
    public void parseRemainingBytes() throws ControlPacketException {
        byte[] bytes = getRemainingBytes();
        // The two-byte topic length must be present; an empty or one-byte body is rejected here
        // instead of causing an index error.
        if (bytes == null || bytes.length < 2) {
            throw malformed("Missing topic name length");
        }

        // Decode the topic length bytes into an integer (MSB, LSB)
        int topicNameLength = ((0xff & bytes[1]) + ((0xff & bytes[0]) * 256));
        // A length that points past the end is rejected before the copy; for example, a length of
        // 10 in a 6-byte body leaves only 4 bytes for the topic.
        if (topicNameLength > bytes.length - 2) {
            throw malformed("Topic name length " + topicNameLength + " exceeds packet length");
        }

        // Extract the topic name bytes
        byte[] topicNameBytes = new byte[topicNameLength];
        // The topic bytes are decoded with the platform default charset, not with an explicit
        // UTF-8 charset.
        System.arraycopy(bytes, 2, topicNameBytes, 0, topicNameLength);

        // Construct the topic name string
        topicName = new String(topicNameBytes);

        // Packet identifier offset
        int index = 2 + topicNameLength;

        // Packet identifier is present only for QoS 1 and 2
        if (getFlags().getQos() == 1 || getFlags().getQos() == 2) {
            // A QoS 1 or 2 packet whose body ends right after the topic has no room for the
            // identifier and is rejected.
            if (index + 2 > bytes.length) {
                throw malformed("Missing packet identifier");
            }
            setPacketIdentifier((0xff & bytes[index + 1]) + ((0xff & bytes[index]) * 256));
            index += 2;
        }

        // The rest of the bytes are the payload
        if (index < bytes.length) {
            // For example, a 3-byte topic with QoS 1 in a 12-byte body gives an index of 2+3+2=7,
            // so the payload is 5 bytes.
            int length = bytes.length - index;
            payload = new byte[length];
            System.arraycopy(bytes, index, payload, 0, length);
        } else {
            // A body with no payload gives an empty array, never null, so getPayload is safe to
            // write back out.
            payload = new byte[0];
        }
    }

    private static ControlPacketException malformed(String message) {
        // The message is also wrapped in an IOException cause, so callers that inspect the cause
        // still see a message.
        return new ControlPacketException(ControlPacketType.PUBLISH, message, new IOException(message));
    }

    /**
     * Gets the topic name.
     *
     * @return the topic name
     */
    public String getTopicName() {
        return topicName;
    }

    /**
     * Gets the payload.
     *
     * @return the payload
     */
    public byte[] getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Publish [topicName=");
        builder.append(topicName);
        builder.append(", packetIdentifier=");
        builder.append(getPacketIdentifier());
        builder.append(", flags=");
        builder.append(getFlags());
        builder.append(", payload=");
        builder.append(Arrays.toString(payload));
        builder.append("]");
        return builder.toString();
    }

}
