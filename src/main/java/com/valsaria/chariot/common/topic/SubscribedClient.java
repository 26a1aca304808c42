package com.valsaria.chariot.common.topic;

/**
 * The Class SubscribedClient.
 */
public class SubscribedClient {

	/** The client id. */
	private final String clientId;

	/** The qos. */
	private final int qos;

	/**
	 * Instantiates a new subscribed client.
	 *
	 * @param clientId the client id
	 * @param qos the qos
	 */
	public SubscribedClient(String clientId, int qos) {
		this.clientId = clientId;
		this.qos = qos;
	}

	/**
	 * Gets the client id.
	 *
	 * @return the client id
	 */
	public String getClientId() {
		return clientId;
	}

	/**
	 * Gets the qos.
	 *
	 * @return the qos
	 */
	public int getQos() {
		return qos;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The form is "clientId:qos", e.g. "c1:1". clientId must be non-null here and in equals
		// and hashCode.
		return new StringBuilder(clientId).append(":").append(qos).toString();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SubscribedClient)) {
			return false;
		}

		SubscribedClient subscribedClient = (SubscribedClient) obj;
		// Both client ID and QoS must match. The same client at another QoS is a separate set
		// entry.
		return subscribedClient.getClientId().equals(clientId) && subscribedClient.getQos() == qos;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Both fields feed the hash, matching what equals compares.
		return clientId.hashCode() + qos;
	}
}
