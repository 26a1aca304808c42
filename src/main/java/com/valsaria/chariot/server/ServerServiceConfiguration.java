/*
 * Holds the MQTT server's settings as public fields, each initialized to a default and read
 * through a matching getter. fromProperties builds an instance from java.util.Properties with
 * Jackson's properties mapper. Each key that names a field overrides that field's default, and
 * keys without a field are ignored. There are no setters, but the fields are public, so code can
 * also assign them after construction. toString renders the settings on one bracketed line.
 */
package com.valsaria.chariot.server;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.javaprop.JavaPropsMapper;

import java.io.IOException;
import java.util.Properties;

public class ServerServiceConfiguration {

	public String bindAddress = "0.0.0.0";
	/**
	 * 1883 here and 8883 below are the registered ports for MQTT over plain TCP and over TLS.
	 */
	public int port = 1883;
	public int messageThreads = 1;
	public boolean enableSecure = false;
	public boolean enableNonSecure = true;
	public boolean webSocketEnable = false;
	public boolean webSocketEnableSecure = false;
	public int securePort = 8883;
	public String secureProtocol = "TLSv1.2";
	public String clientAuthPolicy = "none";
	public int webSocketPort = 8090;
	public int webSocketSecurePort = 8091;
	public boolean allowAnonymous = false;
	public String anonymousAuthUsername = null;
	public boolean allowEmptyClientId = true;
	/**
	 * Integer.MAX_VALUE is the largest int, so with this default no client count held in an int
	 * can exceed the limit.
	 */
	public int maxActiveClients = Integer.MAX_VALUE;
	/**
	 * 256 * 1024 * 1024 - 1 = 268435455, or 2^28 - 1, the largest remaining length that MQTT's
	 * four-byte variable-length encoding can express; the product still fits in an int before the
	 * subtraction.
	 */
	public int maxMessageSize = 256 * 1024 * 1024 - 1;
	public int maxConnectSize = 256 * 1024 * 1024 - 1;
	/**
	 * 16 * 1024 = 16384.
	 */
	public int maxOutboundQueueSize = 16 * 1024;
	public long connectTimeout = ServerConstants.DEFAULT_CONNECT_TIMEOUT;
	/**
	 * 65535 is the largest length a two-byte prefix can give an MQTT UTF-8 string, so this default
	 * and the topic-length default below allow any length the wire format can carry.
	 */
	public int maxClientIdLength = 65535;
	public int maxTopicLength = 65535;
	public int maxTopicLevels = -1;
	public long keepAliveCheckInterval = 1000L;
	public long redeliveryInterval = 1000L;
	/**
	 * Both SSL handshake defaults come from ServerConstants, so changing them there also changes
	 * them here.
	 */
	public long sslHandshakeTimeout = ServerConstants.DEFAULT_HANDSHAKE_TIMEOUT ;
	public long sslHandshakeReadDelay = ServerConstants.DEFAULT_HANDSHAKE_READ_DELAY;
	public int sslTaskThreads = 100;
	public int sslAcceptThreads = 100;
	public boolean retryFailedListeners = false;
	/**
	 * fromProperties binds this field from the key enforceUniqueLwtTopic, the field's own name.
	 */
	public boolean enforceUniqueLwtTopic = false;
	public String uniqueLwtTopicFilters = null;
	
	public String getBindAddress() {
		return bindAddress;
	}
	
	public int getPort() {
		return port;
	}

	public int getMessageThreads() {
		return messageThreads;
	}
	
	public boolean isEnableSecure() {
		return enableSecure;
	}
	
	public boolean isEnableNonSecure() {
		return enableNonSecure;
	}
	
	public boolean isWebSocketEnable() {
		return webSocketEnable;
	}
	
	public boolean isWebSocketEnableSecure() {
		return webSocketEnableSecure;
	}
	
	public int getSecurePort() {
		return securePort;
	}
	
	public String getSecureProtocol() {
		return secureProtocol;
	}
	
	public String getClientAuthPolicy() {
		return clientAuthPolicy;
	}
	
	public int getWebSocketPort() {
		return webSocketPort;
	}
	
	public int getWebSocketSecurePort() {
		return webSocketSecurePort;
	}
	
	public boolean isAllowAnonymous() {
		return allowAnonymous;
	}
	
	public String getAnonymousAuthUsername() {
		return anonymousAuthUsername;
	}
	
	public boolean isAllowEmptyClientId() {
		return allowEmptyClientId;
	}

	public int getMaxActiveClients() {
		return maxActiveClients;
	}
	
	public int getMaxMessageSize() {
		return maxMessageSize;
	}

	public int getMaxConnectSize() {
		return maxConnectSize;
	}
	
	public int getMaxOutboundQueueSize() {
		return maxOutboundQueueSize;
	}
	
	public long getConnectTimeout() {
		return connectTimeout;
	}
	
	public int getMaxClientIdLength() {
		return maxClientIdLength;
	}
	
	public int getMaxTopicLength() {
		return maxTopicLength;
	}
	
	public int getMaxTopicLevels() {
		return maxTopicLevels;
	}
	
	public long getKeepAliveCheckInterval() {
		return keepAliveCheckInterval;
	}
	
	public long getRedeliveryInterval() {
		return redeliveryInterval;
	}
	
	public long getSslHandshakeTimeout() {
		return sslHandshakeTimeout;
	}
	
	public long getSslHandshakeReadDelay() {
		return sslHandshakeReadDelay;
	}
	
	public int getSslTaskThreads() {
		return sslTaskThreads;
	}
	
	public int getSslAcceptThreads() {
		return sslAcceptThreads;
	}

	public boolean isRetryFailedListeners() {
		return retryFailedListeners;
	}

	public boolean isEnforceUniqueLwtTopic() {
		return enforceUniqueLwtTopic;
	}

	public String getUniqueLwtTopicFilters() {
		return uniqueLwtTopicFilters;
	}

	/**
	 * Jackson creates the object with the implicit no-argument constructor, so the field
	 * initializers supply every default. It then sets each field whose name appears as a key,
	 * converting the text value to int, long or boolean. For example, props holding port=1884 and
	 * foo=1 yield port 1884, ignore foo, and leave every other field at its default. A value that
	 * cannot be converted, such as port=abc, makes the call throw, since Jackson's mapping
	 * exceptions extend IOException.
	 */
	public static ServerServiceConfiguration fromProperties(Properties props) throws IOException {
		JavaPropsMapper mapper = new JavaPropsMapper();
		// Without this line, any key that names no field, such as the keyStore entries in
		// ServerConstants, would make the call throw.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		return mapper.readPropertiesAs(props, ServerServiceConfiguration.class);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ServerServiceConfig [");
		sb.append("bindAddress=" + bindAddress);
		sb.append(", ");
		sb.append("port=" + port);
		sb.append(", ");
		sb.append("messageThreads=" + messageThreads);
		sb.append(", ");
		sb.append("enableSecure=" + enableSecure);
		sb.append(", ");
		sb.append("enableNonSecure=" + enableNonSecure);
		sb.append(", ");
		sb.append("webSocketEnable=" + webSocketEnable);
		sb.append(", ");
		sb.append("webSocketEnableSecure=" + webSocketEnableSecure);
		sb.append(", ");
		sb.append("securePort=" + securePort);
		sb.append(", ");
		sb.append("secureProtocol=" + secureProtocol);
		sb.append(", ");
		sb.append("clientAuthPolicy=" + clientAuthPolicy);
		sb.append(", ");
		sb.append("webSocketPort=" + webSocketPort);
		sb.append(", ");
		sb.append("webSocketSecurePort=" + webSocketSecurePort);
		sb.append(", ");
		sb.append("allowAnonymous=" + allowAnonymous);
		sb.append(", ");
		sb.append("anonymousAuthUsername=" + anonymousAuthUsername);
		sb.append(", ");
		sb.append("allowEmptyClientId=" + allowEmptyClientId);
		sb.append(", ");
		sb.append("maxActiveClients=" + maxActiveClients);
		sb.append(", ");
		sb.append("maxMessageSize=" + maxMessageSize);
		sb.append(", ");
		sb.append("maxConnectSize=" + maxConnectSize);
		sb.append(", ");
		sb.append("maxOutboundQueueSize=" + maxOutboundQueueSize);
		sb.append(", ");
		sb.append("connectTimeout=" + connectTimeout);
		sb.append(", ");
		sb.append("maxClientIdLength=" + maxClientIdLength);
		sb.append(", ");
		sb.append("maxTopicLength=" + maxTopicLength);
		sb.append(", ");
		sb.append("maxTopicLevels=" + maxTopicLevels);
		sb.append(", ");
		sb.append("keepAliveCheckInterval=" + keepAliveCheckInterval);
		sb.append(", ");
		sb.append("redeliveryInterval=" + redeliveryInterval);
		sb.append(", ");
		sb.append("sslHandshakeTimeout=" + sslHandshakeTimeout);
		sb.append(", ");
		sb.append("sslTaskThreads=" + sslTaskThreads);
		sb.append(", ");
		sb.append("sslAcceptThreads=" + sslAcceptThreads);
		sb.append(", ");
		sb.append("retryFailedListeners=" + retryFailedListeners);
		sb.append("]");
		return sb.toString();
	}

}
