/*
 * A published message as the client sees it: topic, QoS, retain flag, payload, packet id and
 * duplicate flag. It is built either from explicit values or from a received Publish packet.
 */
package com.valsaria.chariot.server.client;

import com.valsaria.chariot.mqtt.control.Publish;

public class MqttMessage {

	private String topic;
	private int qos;
	private boolean retained;
	private byte[] payload;
	private int id;
	private boolean isDup;

	public MqttMessage(int id, String topic, int qos, boolean retained, byte[] payload, boolean isDup) {
		this.topic = topic;
		this.qos = qos;
		this.retained = retained;
		this.payload = payload;
		this.id = id;
		this.isDup = isDup;
	}

	/**
	 * Without an id argument, id stays 0 and isDup stays false.
	 */
	public MqttMessage(String topic, int qos, boolean retained, byte[] payload) {
		this.topic = topic;
		this.qos = qos;
		this.retained = retained;
		this.payload = payload;
	}

	/**
	 * The QoS, retain and dup values come from the Publish flags; topic, payload and id come from
	 * the packet itself.
	 */
	public MqttMessage(Publish publish) {
		this.topic = publish.getTopicName();
		this.qos = publish.getFlags().getQos();
		this.retained = publish.getFlags().isRetain();
		this.payload = publish.getPayload();
		this.id = publish.getPacketIdentifier();
		this.isDup = publish.getFlags().isDup();

	}

	public String getTopic() {
		return topic;
	}

	public int getQos() {
		return qos;
	}

	public boolean isRetained() {
		return retained;
	}

	public byte[] getPayload() {
		return payload;
	}

	public boolean isDup() {
		return isDup;
	}

	public int getId() {
		return id;
	}

}
