/*
 * Holds the settings for a TLS listener: bind address and port, protocol name, client
 * authentication policy, handshake timeout and read delay, and thread counts for delegated tasks
 * and accepting. Values are set once in the constructor and only read through getters, since there
 * are no setters.
 */
package com.valsaria.chariot.server.core;

public class SecureConfiguration {

	private String protocol;
	private String bindAddress;
	private int port;
	private ClientAuthPolicy clientAuthPolicy;
	private long handshakeTimeout; 
	private long handshakeReadDelay;
	private int sslTaskThreads;
	private int sslAcceptThreads;
	
	/**
	 * The parameter order differs from the field order: address and port come first, then
	 * protocol.
	 */
	public SecureConfiguration(String bindAddress, int port, String protocol, ClientAuthPolicy clientAuthPolicy, long handshakeTimeout, long handshakeReadDelay, int sslTaskThreads, int sslAcceptThreads) {
		this.bindAddress = bindAddress;
		this.port = port;
		this.protocol = protocol;
		this.clientAuthPolicy = clientAuthPolicy;
		this.handshakeTimeout = handshakeTimeout;
		this.handshakeReadDelay = handshakeReadDelay;
		this.sslTaskThreads = sslTaskThreads;
		this.sslAcceptThreads = sslAcceptThreads;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getBindAddress() {
		return bindAddress;
	}

	public int getPort() {
		return port;
	}
	
	public ClientAuthPolicy getClientAuthPolicy() {
		return clientAuthPolicy;
	}

	public long getHandshakeTimeout() {
		return handshakeTimeout;
	}

	public long getHandshakeReadDelay() {
		return handshakeReadDelay;
	}

	public int getSslTaskThreads() {
		return sslTaskThreads;
	}

	public int getSslAcceptThreads() {
		return sslAcceptThreads;
	}
}
