package com.valsaria.chariot.mqtt.control;

import com.valsaria.chariot.mqtt.util.ControlPacketUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents an MQTT SUBSCRIBE package.
 *
 */
public class Subscribe extends ControlPacket {
    static final Logger logger = LoggerFactory.getLogger(Subscribe.class);
    private int packetIdentifier;
    private List<SubscribeTopicFilter> topicFilters;
    
    /**
     * Instantiates a new subscribe.
     *
     * @param remainingBytes the remaining bytes
     * @throws ControlPacketException the control packet exception
     */
    public Subscribe(byte[] remainingBytes) throws ControlPacketException {
        super(ControlPacketType.SUBSCRIBE, new ControlPacketTypeFlags(false, false, 1), remainingBytes);
    }

    /**
     * Instantiates a new subscribe.
     *
     * @param topicFilters the topic filters
     * @param packetId the packet id
     */
    public Subscribe(List<SubscribeTopicFilter> topicFilters, int packetId) {
        super(ControlPacketType.SUBSCRIBE, new ControlPacketTypeFlags(false, false, 1));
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
            // Encode the subscribe variable header
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                // Add the packet identifier
                baos.write((packetIdentifier >> 8) & 0xff);
                baos.write(packetIdentifier & 0xff);
                
                for (SubscribeTopicFilter filter : topicFilters) {
                    // Add the topic filter
                    ControlPacketUtils.writeUTF8EncodedStringBytes(baos, filter.getTopic());
                    // Each topic filter is followed by one QoS byte, in the same order that
                    // parseRemainingBytes reads them back.
                    baos.write(filter.getQos() & 0xff);
                }
                
                remainingBytes = baos.toByteArray();

            } catch (IOException e) {
                throw new ControlPacketException(ControlPacketType.SUBSCRIBE, "Error building variable header", e);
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
        logger.trace("Parsing SUBSCRIBE variable header");
        // Every SUBSCRIBE body must at least contain the two-byte packet identifier.
        if (bytes == null || bytes.length < 2) {
            throw malformed("Missing packet identifier");
        }
        
        // Decode the packet identifier bytes into an integer (MSB, LSB)
        packetIdentifier = (0xff & bytes[1]) + ((0xff & bytes[0]) * 256);
        logger.trace("  Packet ID: {}", packetIdentifier);
        
        int index = 2;
        topicFilters = new ArrayList<SubscribeTopicFilter>();
        
        // Each entry is a two-byte length, the topic bytes, then one QoS byte. A body with only
        // the identifier gives an empty filter list.
        while (index < bytes.length) {
            // Decode the topic filter length bytes into an integer (MSB, LSB)
            if (index + 2 > bytes.length) {
                throw malformed("Missing topic filter length");
            }
            int topicFilterLength = (0xff & bytes[index + 1]) + ((0xff & bytes[index]) * 256);
            index += 2;
            // This check uses the index after the length bytes, so the topic has to fit in the
            // bytes that remain.
            if (topicFilterLength > bytes.length - index) {
                throw malformed("Topic filter length " + topicFilterLength + " exceeds packet length");
            }
        
            // Extract the topic filter
            byte[] topicNameBytes = new byte[topicFilterLength];
            System.arraycopy(bytes, index, topicNameBytes, 0, topicFilterLength);
            index += topicFilterLength;
            String topic = new String(topicNameBytes);
            
            // Extract the qos
            if (index >= bytes.length) {
                throw malformed("Missing topic filter QoS");
            }
            // The byte is read as a signed value, so a byte of 0x80 or above gives a negative QoS.
            int qos = bytes[index++];
            logger.trace("  Topic Filter: {}, QoS: {}", topic, qos);
            topicFilters.add(new SubscribeTopicFilter(topic, qos));
        }
    }

    private static ControlPacketException malformed(String message) {
        return new ControlPacketException(ControlPacketType.SUBSCRIBE, message, new IOException(message));
    }

    /**
     * Gets the topic filters.
     *
     * @return the topic filters
     */
    public List<SubscribeTopicFilter> getTopicFilters() {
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
