/*
 * Gathers shared server constants: connection limits, default timeouts and the names of
 * configuration properties. The default values feed the field initializers in
 * ServerServiceConfiguration, and the property names are the keys for individual server settings.
 */
package com.valsaria.chariot.server;

public class ServerConstants {

	/**
	 * The maximum number of MQTT client connections supported by the Standard version of 
	 * CHARIOT.
	 */
	public final static int MAX_CONNECTIONS_STANDARD = 53;
	
	/**
	 * The maximum number of MQTT client connections supported by the Plus version of 
	 * CHARIOT.
	 */
	public final static int MAX_CONNECTIONS_PLUS = 253;
	
	/**
	 * Default for ServerServiceConfiguration.connectTimeout; the two constants below supply the
	 * defaults for sslHandshakeTimeout and sslHandshakeReadDelay there.
	 */
	public final static long DEFAULT_CONNECT_TIMEOUT = 25000L;
	public final static long DEFAULT_HANDSHAKE_TIMEOUT = 20000L;
	public final static long DEFAULT_HANDSHAKE_READ_DELAY = 25L;
	
	/* Configuration property names.*/
	public final static String PROP_MESSAGE_THREADS = "messageThreads";
	/**
	 * ServerServiceConfiguration.fromProperties binds each name that matches one of its fields to
	 * that field and ignores unknown keys without error. Renaming only the constant or only the
	 * field therefore makes the key silently stop applying.
	 */
	public final static String PROP_MAX_MESSAGE_SIZE = "maxMessageSize";
	public final static String PROP_MAX_CONNECT_SIZE = "maxConnectSize";
	public final static String PROP_MAX_OUTBOUND_QUEUE_SIZE = "maxOutboundQueueSize";
	public final static String PROP_MAX_CLIENT_ID_LENGTH = "maxClientIdLength";
	public final static String PROP_MAX_TOPIC_LENGTH = "maxTopicLength";
	public final static String PROP_MAX_TOPIC_LEVELS = "maxTopicLevels";
	public final static String PROP_CONNECT_TIMEOUT = "connectTimeout";
	public final static String PROP_BIND_ADDRESS = "bindAddress";
	public final static String PROP_PORT = "serverPort";
	public final static String PROP_ENABLE_SECURE = "enableSecure";
	public final static String PROP_ENABLE_NON_SECURE = "enableNonSecure";
	public final static String PROP_SECURE_PORT = "securePort";
	public final static String PROP_SECURE_PROTOCOL = "secureProtocol";
	public final static String PROP_CLIENT_AUTH_POLICY = "clientAuthPolicy";
	public final static String PROP_ALLOW_ANONYMOUS = "allowAnonymous";
	public final static String PROP_ANONYMOUS_AUTH_USERNAME = "anonymousAuthUsername";
	public final static String PROP_ALLOW_EMPTY_CLIENT_ID = "allowEmptyClientId";
	public final static String PROP_MAX_ACTIVE_CLIENTS = "maxActiveClients";
	public final static String PROP_KEEPALIVE_CHECK_INTERVAL = "keepAliveCheckInterval";
	public final static String PROP_REDELIVERY_INTERVAL = "redeliveryInterval";
	public final static String PROP_SSL_HANDSHAKE_TIMEOUT = "sslHandshakeTimeout";
	public final static String PROP_SSL_HANDSHAKE_READ_DELAY = "sslHandshakeReadDelay";
	public final static String PROP_SSL_TASK_THREADS = "sslTaskThreads";
	public final static String PROP_SSL_ACCEPT_THREADS = "sslAcceptThreads";
	public final static String PROP_RETRY_FAILED_LISTENERS = "retryFailedListeners";
	public final static String PROP_ENFORCE_UNIQUE_LWT_TOPICS = "enforceUniqueLwtTopics";

	/**
	 * ServerServiceConfiguration keeps this as a plain String defaulting to null and does not
	 * parse it.
	 */
	public final static String PROP_UNIQUE_LWT_TOPIC_FILTERS = "uniqueLwtTopicFilters";
	/**
	 * ServerServiceConfiguration declares no field for this key or for the three that follow, so
	 * fromProperties skips them.
	 */
	public final static String PROP_KEY_STORE_FILE = "keyStoreFile";
	public final static String PROP_KEY_STORE_PASSWORD = "keyStorePassword";
	public final static String PROP_TRUST_STORE_FILE = "trustStoreFile";
	public final static String PROP_TRUST_STORE_PASSWORD = "trustStorePassword";
	/**
	 * These four match the webSocket fields of ServerServiceConfiguration, which default to port
	 * 8090, secure port 8091 and both enable flags false.
	 */
	public final static String PROP_WEBSOCKET_PORT = "webSocketPort";
	public final static String PROP_WEBSOCKET_SECURE_PORT = "webSocketSecurePort";
	public final static String PROP_WEBSOCKET_ENABLE_SECURE = "webSocketEnableSecure";
	public final static String PROP_WEBSOCKET_ENABLE = "webSocketEnable";
	
}
