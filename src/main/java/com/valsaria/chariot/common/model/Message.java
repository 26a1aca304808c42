package com.valsaria.chariot.common.model;

import com.valsaria.chariot.common.control.ControlPacket;
import com.valsaria.chariot.common.control.Publish;

import java.io.Serializable;

/**
 * The Class Message.
 */
public class Message implements Serializable {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** The packet. */
	private ControlPacket packet;

	/** The topic. */
	private String topic;

	/** The qos. */
	private int qos;

	/** The retained. */
	private boolean retained;

	/** The in flight type. */
	private InFlightType inFlightType;

	/** The state. */
	private MessageState state;

	/** The sent timestamp. */
	private long sentTimestamp = 0;

	/**
	 * Instantiates a new message.
	 *
	 * @param packet the packet
	 */
	public Message(Publish packet) {
		super();

		this.packet = packet;
		topic = packet.getTopicName();
		qos = packet.getFlags().getQos();
		retained = packet.getFlags().isRetain();
		// Only QoS 1 and 2 are tracked in flight. State stays null here, so isSent and isComplete
		// are false until marked.
		inFlightType = qos > 0 ? InFlightType.OUTBOUND : InFlightType.NONE;
	}

	/**
	 * Instantiates a new message.
	 *
	 * @param packet the packet
	 * @param inFlightType the in flight type
	 */
	public Message(ControlPacket packet, InFlightType inFlightType) {
		super();

		this.packet = packet;
		this.inFlightType = inFlightType;

		// This form sets no topic, QoS or retain flag; those keep their defaults of null, 0 and
		// false.
		state = MessageState.UNSENT;
	}

	/**
	 * Gets the packet.
	 *
	 * @return the packet
	 */
	public ControlPacket getPacket() {
		return packet;
	}

	/**
	 * Gets the topic.
	 *
	 * @return the topic
	 */
	public String getTopic() {
		return topic;
	}

	/**
	 * Gets the qos.
	 *
	 * @return the qos
	 */
	public int getQos() {
		return qos;
	}

	/**
	 * Checks if is retained.
	 *
	 * @return true, if is retained
	 */
	public boolean isRetained() {
		return retained;
	}

	/**
	 * Checks if is in flight.
	 *
	 * @return true, if is in flight
	 */
	public boolean isInFlight() {
		// Only NONE means not in flight; a null type counts as in flight.
		return !InFlightType.NONE.equals(inFlightType);
	}

	/**
	 * Gets the in flight type.
	 *
	 * @return the in flight type
	 */
	public InFlightType getInFlightType() {
		return inFlightType;
	}

	/**
	 * Checks if is complete.
	 *
	 * @return true, if is complete
	 */
	public boolean isComplete() {
		return MessageState.COMPLETE.equals(state);
	}

	/**
	 * Mark complete.
	 */
	public void markComplete() {
		// Completion leaves sentTimestamp unchanged.
		state = MessageState.COMPLETE;
	}

	/**
	 * Checks if is sent.
	 *
	 * @return true, if is sent
	 */
	public boolean isSent() {
		// COMPLETE also counts as sent, since a message only completes after being sent.
		return MessageState.SENT.equals(state) || isComplete();
	}

	/**
	 * Gets the sent timestamp.
	 *
	 * @return the sent timestamp
	 */
	public long getSentTimestamp() {
		return sentTimestamp;
	}

	/**
	 * Mark sent.
	 *
	 * @param timestamp the timestamp
	 */
	public void markSent(long timestamp) {
		// sentTimestamp keeps whatever clock value the caller passes; this class never reads a
		// clock itself.
		sentTimestamp = timestamp;
		state = MessageState.SENT;
	}

	/**
	 * Refresh packet.
	 *
	 * @param packet the packet
	 */
	public void refreshPacket(ControlPacket packet) {
		this.packet = packet;
		// A replaced packet goes back to UNSENT so it will be sent again. sentTimestamp keeps the
		// earlier send time until the next markSent.
		state = MessageState.UNSENT;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Message [packet=");
		builder.append(packet);
		builder.append(", topic=");
		builder.append(topic);
		builder.append(", qos=");
		builder.append(qos);
		builder.append(", retained=");
		builder.append(retained);
		builder.append(", inFlightType=");
		builder.append(inFlightType);
		builder.append(", state=");
		builder.append(state);
		builder.append("]");
		return builder.toString();
	}

}
