package com.valsaria.chariot.mqtt.model;

/**
 * The will a client leaves in its CONNECT packet: published on its topic when the client goes
 * away without a DISCONNECT.
 */
public class LastWillAndTestament {

	private final String topic;
	/**
	 * Stored and returned as the same array with no copy, so changes made by the caller are seen
	 * through getPayload.
	 */
	private final byte[] payload;
	private final boolean retained;
	private final int qos;

	public LastWillAndTestament(String topic, byte[] payload, boolean retained, int qos) {
		this.topic = topic;
		this.payload = payload;
		this.retained = retained;
		this.qos = qos;
	}

	public String getTopic() {
		return topic;
	}

	public byte[] getPayload() {
		return payload;
	}

	public boolean isRetained() {
		return retained;
	}

	public int getQos() {
		return qos;
	}

	@Override
	public String toString() {
		// The payload is left out.
		return new StringBuilder("LastWillAndTestament [topic=").append(topic)
				.append(", qos=").append(qos)
				.append(", retained=").append(retained).append("]").toString();
	}
}
