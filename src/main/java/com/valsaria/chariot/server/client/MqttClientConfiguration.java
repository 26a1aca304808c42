/*
 * Groups the host, port and connect timeout of a client connection.
 */
package com.valsaria.chariot.server.client;

public class MqttClientConfiguration {

	private String host;
	private int port;
	private int connectTimeout;

}
