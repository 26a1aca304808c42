package com.valsaria.chariot.mqtt.control;

import com.valsaria.chariot.mqtt.util.ControlPacketUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents an MQTT UNSUBSCRIBE package.
 *
 */
public class Unsubscribe extends ControlPacket {
    /**
     * The logger is registered under Subscribe.class, so trace output from this class shows up
     * under the Subscribe logger name.
     */
    static final Logger logger = LoggerFactory.getLogger(Subscribe.class);
    private int packetIdentifier;
    private List<String> topicFilters;
    
    /**
     * Instantiates a new unsubscribe.
     *
     * @param remainingBytes the remaining bytes
     * @throws ControlPacketException the control packet exception
     */
    public Unsubscribe(byte[] remainingBytes) throws ControlPacketException {
        super(ControlPacketType.UNSUBSCRIBE, new ControlPacketTypeFlags(false, false, 1), remainingBytes);
    }

    /**
     * Instantiates a new unsubscribe.
     *
     * @param topicFilters the topic filters
     * @param packetId the packet id
     */
    public Unsubscribe(List<String> topicFilters, int packetId) {
        super(ControlPacketType.UNSUBSCRIBE, new ControlPacketTypeFlags(false, false, 1));
        this.topicFilters = topicFilters;
        this.packetIdentifier = packetId;
    }
 
    /**
     * Sets the dup.
     *
     * @param isDup the new dup
     */
    @Override
    public void setDup(boolean isDup) {
        // Fixed for QoS=1, ignore setting
        return;
    }

    /**
     * Gets the remaining bytes.
     *
     * @return the remaining bytes
     */
    @Override
    public byte[] getRemainingBytes() throws ControlPacketException {
        if (remainingBytes == null) {
            // Encode the unsubscribe variable header
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                // Add the packet identifier
                baos.write((packetIdentifier >> 8) & 0xff);
                baos.write(packetIdentifier & 0xff);
                
                // Unlike SUBSCRIBE, each filter here is only its length-prefixed topic, with no
                // QoS byte after it.
                for (String topic : topicFilters) {
                    // Add the topic filter
                    ControlPacketUtils.writeUTF8EncodedStringBytes(baos, topic);
                }
                
                remainingBytes = baos.toByteArray();

            } catch (IOException e) {
                throw new ControlPacketException(ControlPacketType.UNSUBSCRIBE, "Error building variable header", e);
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
        logger.trace("Parsing UNSUBSCRIBE variable header");
        if (bytes == null || bytes.length < 2) {
            throw malformed("Missing packet identifier");
        }
        
        // Decode the packet identifier bytes into an integer (MSB, LSB)
        packetIdentifier = (0xff & bytes[1]) + ((0xff & bytes[0]) * 256);
        logger.trace("  Packet ID: {}", packetIdentifier);
        
        int index = 2;
        topicFilters = new ArrayList<String>();
        
        // Each entry is a two-byte length followed by that many topic bytes; a body with only the
        // identifier gives an empty list.
        while (index < bytes.length) {
            // Decode the topic filter length bytes into an integer (MSB, LSB)
            if (index + 2 > bytes.length) {
                throw malformed("Missing topic filter length");
            }
            int topicFilterLength = (0xff & bytes[index + 1]) + ((0xff & bytes[index]) * 256);
            index += 2;
            // The length is checked against the bytes left after the two-byte length field, which
            // guards the copy below.
            if (topicFilterLength > bytes.length - index) {
                throw malformed("Topic filter length " + topicFilterLength + " exceeds packet length");
            }
        
            // Extract the topic filter
            byte[] topicNameBytes = new byte[topicFilterLength];
            System.arraycopy(bytes, index, topicNameBytes, 0, topicFilterLength);
            index += topicFilterLength;
            // The topic is decoded with the platform default charset.
            String topic = new String(topicNameBytes);
            topicFilters.add(topic);
        }
    }

    private static ControlPacketException malformed(String message) {
        return new ControlPacketException(ControlPacketType.UNSUBSCRIBE, message, new IOException(message));
    }

    /**
     * Gets the topic filters.
     *
     * @return the topic filters
     */
    public List<String> getTopicFilters() {
        return topicFilters;
    }

    /**
     * Gets the packet identifier.
     *
     * @return the packet identifier
     */
    public int getPacketIdentifier() {
        return packetIdentifier;
    }

}
