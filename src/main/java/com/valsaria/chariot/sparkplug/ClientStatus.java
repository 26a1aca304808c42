/*
 * Holds the state tied to one client id, which is fixed at construction. It also holds a primary
 * host id, a second primary host value and the edge node descriptor, all settable later.
 */
package com.valsaria.chariot.sparkplug;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;

public class ClientStatus {
	
	private String clientId;
	private String primaryHostIdSub;
	private String primaryHostId;
	private EdgeNodeDescriptor descriptor;

	/**
	 * Only the client id is set here; the two primary host fields and the descriptor stay null
	 * until their setters run.
	 */
	public ClientStatus(String clientId) {
		this.clientId = clientId;
	}

	public String getPrimaryHostIdSub() {
		return primaryHostIdSub;
	}

	public void setPrimaryHostIdSub(String primaryIdSub) {
		this.primaryHostIdSub = primaryIdSub;
	}

	public EdgeNodeDescriptor getDescriptor() {
		return descriptor;
	}

	public void setDescriptor(EdgeNodeDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	public String getClientId() {
		return clientId;
	}

	public String getPrimaryHostId() {
		return primaryHostId;
	}

	public void setPrimaryHostId(String primaryHostId) {
		this.primaryHostId = primaryHostId;
	}

}
