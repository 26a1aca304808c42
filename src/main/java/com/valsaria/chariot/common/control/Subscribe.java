/*
 * Decodes the body of a SUBSCRIBE packet received as raw bytes: a two-byte packet identifier
 * followed by repeated entries of a two-byte topic length, the topic bytes and one QoS byte. The
 * constructor only stores the bytes, so parseRemainingBytes must run before the getters return
 * parsed values. Truncated trailing entries are logged and dropped, keeping the filters parsed
 * before them.
 */
package com.valsaria.chariot.common.control;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class Subscribe.
 */
public class Subscribe extends ControlPacket {

	static final Logger logger = LoggerFactory.getLogger(Subscribe.class);

	/** The flags. */
	private static final ControlPacketTypeFlags flags = new ControlPacketTypeFlags(false, false, 1);

	/** The topic filters. */
	private List<SubscribeTopicFilter> topicFilters;

	/** The packet identifier. */
	private int packetIdentifier;

	/**
	 * Instantiates a new subscribe.
	 *
	 * @param remainingBytes the remaining bytes
	 * @throws ControlPacketParsingException the control packet parsing exception
	 */
	public Subscribe(byte[] remainingBytes) throws ControlPacketParsingException {
		super(ControlPacketType.SUBSCRIBE, flags, remainingBytes);
	}

	/* (non-Javadoc)
	 * @see com.valsaria.chariot.common.control.ControlPacket#getRemainingBytes()
	 */
	@Override
	public byte[] getRemainingBytes() {
		return remainingBytes != null ? remainingBytes : null;
	}

	/* (non-Javadoc)
	 * @see com.valsaria.chariot.common.control.ControlPacket#parseRemainingBytes()
	 */
	@Override
	public void parseRemainingBytes() throws ControlPacketParsingException {
		byte[] remainingBytes = getRemainingBytes();

		logger.trace("Parsing SUBSCRIBE variable header");
		// Inputs shorter than the identifier fail the whole parse, unlike truncated filters later
		// on.
		if (remainingBytes.length < 2) {
			throw new ControlPacketParsingException("SUBSCRIBE packet too short for packet identifier");
		}
		// Big-endian: bytes 0x01, 0x02 give 1 * 256 + 2 = 258.
		packetIdentifier = Byte.toUnsignedInt(remainingBytes[1]) + (Byte.toUnsignedInt(remainingBytes[0]) * 256);
		logger.trace("  Packet ID: {}", packetIdentifier);

		int index = 2;
		topicFilters = new ArrayList<>();
		while (index < remainingBytes.length) {
			if (remainingBytes.length - index < 2) {
				logger.warn("Incomplete SUBSCRIBE topic filter length at offset {}", index);
				break;
			}
			int topicFilterLength = Byte.toUnsignedInt(remainingBytes[index + 1]) + (Byte.toUnsignedInt(remainingBytes[index]) * 256);
			index += 2;
			// The extra 1 reserves room for the QoS byte after the topic: with 5 bytes left, a
			// length of 4 passes and a length of 5 stops the loop.
			if (topicFilterLength > remainingBytes.length - index - 1) {
				logger.warn("SUBSCRIBE topic filter length {} exceeds remaining packet bytes at offset {}", topicFilterLength, index);
				break;
			}
			byte[] topicNameBytes = new byte[topicFilterLength];
			System.arraycopy(remainingBytes, index, topicNameBytes, 0, topicFilterLength);
			// Decoded with the platform default charset.
			String topic = new String(topicNameBytes);

			index += topicFilterLength;

			int qos = remainingBytes[index++];

			logger.trace("  Topic Filter: {}, QoS: {}", topic, qos);
			SubscribeTopicFilter topicFilter = new SubscribeTopicFilter(topic, qos);
			topicFilters.add(topicFilter);
		}
	}

	/**
	 * Gets the topic filters.
	 *
	 * @return the topic filters
	 */
	public List<SubscribeTopicFilter> getTopicFilters() {
		// Stays null until parseRemainingBytes has run.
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
