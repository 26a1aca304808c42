package com.valsaria.chariot.common.control;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class Unsubscribe.
 */
public class Unsubscribe extends ControlPacket {

	/** The Constant logger. */
	static final Logger logger = LoggerFactory.getLogger(Subscribe.class);

	/** The flags. */
	private static final ControlPacketTypeFlags flags = new ControlPacketTypeFlags(false, false, 1);

	/** The topic filters. */
	private List<String> topicFilters;

	/** The packet identifier. */
	private int packetIdentifier;

	/**
	 * Instantiates a new unsubscribe.
	 *
	 * @param remainingBytes the remaining bytes
	 * @throws ControlPacketParsingException the control packet parsing exception
	 */
	public Unsubscribe(byte[] remainingBytes) throws ControlPacketParsingException {
		super(ControlPacketType.UNSUBSCRIBE, flags, remainingBytes);
	}

	/* (non-Javadoc)
	 * @see com.valsaria.chariot.common.control.ControlPacket#getRemainingBytes()
	 */
	@Override
	public byte[] getRemainingBytes() {
		// This returns only the bytes given to the constructor. No encoding from fields exists
		// here.
		return remainingBytes != null ? remainingBytes : null;
	}

	/* (non-Javadoc)
	 * @see com.valsaria.chariot.common.control.ControlPacket#parseRemainingBytes()
	 */
	@Override
	public void parseRemainingBytes() throws ControlPacketParsingException {
		byte[] remainingBytes = getRemainingBytes();

		logger.trace("Parsing UNSUBSCRIBE variable header");
		// The identifier is big-endian, read unsigned.
		packetIdentifier = Byte.toUnsignedInt(remainingBytes[1]) + (Byte.toUnsignedInt(remainingBytes[0]) * 256);
		logger.trace("  Packet ID: {}", packetIdentifier);

		int index = 2;
		topicFilters = new ArrayList<>();
		// A packet holding only the identifier yields an empty filter list.
		while (index < remainingBytes.length) {
			// A length prefix needs two bytes. A single trailing byte ends parsing and keeps the
			// filters already read.
			if (remainingBytes.length - index < 2) {
				logger.warn("Incomplete UNSUBSCRIBE topic filter length at offset {}", index);
				break;
			}
			// Each filter is a two-byte big-endian length then the topic bytes. Unlike SUBSCRIBE,
			// no QoS byte follows.
			int topicFilterLength = Byte.toUnsignedInt(remainingBytes[index + 1]) + (Byte.toUnsignedInt(remainingBytes[index]) * 256);
			index += 2;
			// A filter may end exactly at the last byte, since nothing trails it.
			if (topicFilterLength > remainingBytes.length - index) {
				logger.warn("UNSUBSCRIBE topic filter length {} exceeds remaining packet bytes at offset {}", topicFilterLength, index);
				break;
			}
			byte[] topicNameBytes = new byte[topicFilterLength];
			System.arraycopy(remainingBytes, index, topicNameBytes, 0, topicFilterLength);
			// The String(byte[]) constructor decodes with the platform default charset.
			String topic = new String(topicNameBytes);

			index += topicFilterLength;

			topicFilters.add(topic);
		}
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
