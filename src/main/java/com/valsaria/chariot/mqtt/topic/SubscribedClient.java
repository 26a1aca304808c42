/*
 * Pairs a client id with the QoS it subscribed at, and is the value stored per node and returned
 * by topic matching.
 */
package com.valsaria.chariot.mqtt.topic;

public class SubscribedClient {
	
	private final String clientId;
	private final int qos;

	public SubscribedClient(String clientId, int qos   ) {
		this.clientId = clientId;
		this.qos = qos;
	}

	public String getClientId() {
		return clientId;
	}

	public int getQos() {
		return qos;
	}
	
	@Override
	public String toString() {
		return new StringBuilder(this.clientId).append(":").append(this.qos).toString();
	}
	
	/**
	 * Equality and hash use both fields, so one client at two QoS levels counts as two entries in
	 * a set. hashCode needs a non-null clientId.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SubscribedClient)) {
			return false;
		}
		SubscribedClient out = (SubscribedClient)o;
		return (out.getClientId().equals(this.clientId) && out.getQos() == this.qos);
	}
	
	@Override
	public int hashCode() {
		return this.clientId.hashCode() + this.qos;
	}
}
