package com.valsaria.chariot.mqtt.control;

/**
 * One topic filter of a SUBSCRIBE packet with its requested (or granted) QoS. Read from and
 * written to JSON as {"topic": ..., "qos": ...}.
 */
public class SubscribeTopicFilter {

	private String topic;
	/**
	 * Not range-checked: any int given to the constructor or read from JSON is kept.
	 */
	private int qos;

	/**
	 * For JSON deserialization; the fields are filled through their getters' property names.
	 */
	@SuppressWarnings("unused")
	private SubscribeTopicFilter() {
	}

	public SubscribeTopicFilter(String topic, int qos) {
		this.topic = topic;
		this.qos = qos;
	}

	public String getTopic() {
		return topic;
	}

	public int getQos() {
		return qos;
	}

	@Override
	public String toString() {
		// A null topic is appended as the text "null".
		return new StringBuilder("SubscribeTopicFilter [topic=").append(topic)
				.append(", qos=").append(qos).append("]").toString();
	}
}
