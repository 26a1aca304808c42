/*
 * Holds a snapshot of one MQTT client's connection: identity, session, state, network address,
 * keepalive, timings, byte counts, will settings, queue sizes and subscriptions. IServerListener
 * passes one as the sender with each notification, and ServerService.getClients returns a list of
 * them. Every field is a boxed type or a reference, so an unset value is null rather than zero or
 * false. Each getter and setter reads or writes a single field with no checks. Jackson serializes
 * the class through a named property filter, and the KEY_ constants give the JSON property names
 * that filter can select.
 */
package com.valsaria.chariot.server;

import com.valsaria.chariot.common.model.ConnectionState;
import com.valsaria.chariot.common.model.ConnectionType;
import com.valsaria.chariot.mqtt.control.SubscribeTopicFilter;
import com.fasterxml.jackson.annotation.JsonFilter;

import java.util.Collection;

/**
 * Jackson applies the property filter registered under FILTER_ID when it writes this class, so the
 * ObjectMapper used must have a FilterProvider that knows this id, or serialization fails.
 */
@JsonFilter(ClientInfo.FILTER_ID)
public class ClientInfo {

	/**
	 * Must equal the id under which a caller registers its filter; the annotation above reads this
	 * same constant.
	 */
	public static final String FILTER_ID = "clientInfoFilter";
	/**
	 * These KEY_ names are meant for selecting fields by name, so each must keep matching the JSON
	 * property name; several differ from the field names, such as cleanSession.
	 */
	public static final String KEY_CLIENT_ID = "clientId";
	public static final String KEY_SESSION_ID = "sessionId";
	public static final String KEY_STATE = "state";
	public static final String KEY_CLEAN_START = "cleanSession";
	/**
	 * The value is "ipAddress", the property Jackson derives from getIpAddress.
	 */
	public static final String KEY_IP_ADDRESS = "ipAddress";
	/**
	 * Matches the property Jackson derives from getKeepalive, all lower case; KEY_LAST_ACTIVE
	 * through KEY_BYTES_RX likewise follow their getters.
	 */
	public static final String KEY_KEEP_ALIVE = "keepalive";
	public static final String KEY_USERNAME = "username";
	public static final String KEY_LAST_ACTIVE = "lastActive";
	public static final String KEY_CONNECTED_ON = "connectedOn";
	public static final String KEY_BYTES_TX = "bytesTx";
	public static final String KEY_BYTES_RX = "bytesRx";
	
	private String clientId;
	private String sessionId;
	private ConnectionState state;
	private ConnectionType type;
	/**
	 * Boxed fields start as null and stay null until set, so callers that unbox a getter's result
	 * must check for null first.
	 */
	private Boolean cleanSession;
	private String ipAddress;
	private Integer keepalive;
	private String username;
	private Long lastActive;
	private Long connectedOn;
	private String willTopic;
	private Integer willQoS;
	private Boolean willRetained;
	private Long bytesTx;
	private Long bytesRx;
	/**
	 * Only the long constructor sets this to false; the other two constructors leave it null.
	 */
	private Boolean isBridgeClient;
	private Integer outboundQueueSize;
	private Integer inboundQueueSize;
	private Integer packetWriteQueueSize;
	/**
	 * Holds the caller's collection itself: the constructor, setter and getter all pass the same
	 * reference, so later changes to that collection show through here.
	 */
	private Collection<SubscribeTopicFilter> subscriptions;
	
	/**
	 * Leaves every field null, including type, which the single-argument constructor sets instead.
	 */
	public ClientInfo() { }
	
	public ClientInfo(String clientId) {
		this.clientId = clientId;
		// A client known only by id gets ConnectionType.NONE rather than a null type.
		this.type = ConnectionType.NONE;
	}
	
	/**
	 * Creates a new ClientInfo.
	 */
	public ClientInfo(
			String clientId, 
			String sessionId,
			ConnectionState state,
			ConnectionType type,
			Boolean cleanSession,
			String ipAddress, 
			Integer keepalive, 
			String username,
			Long lastActive,
			Long connectedOn,
			Long bytesTx,
			Long bytesRx,
			Collection<SubscribeTopicFilter> subscriptions,
			Integer outboundQueueSize,
			Integer inboundQueueSize,
			Integer packetWriteQueueSize) {

		// Arguments are stored one to one; the will topic, QoS and retained fields are not among
		// them and stay null until their setters run.
		this.clientId = clientId;
		this.sessionId = sessionId;
		this.state = state;
		this.type = type;
		this.cleanSession = cleanSession;
		this.ipAddress = ipAddress;
		this.keepalive = keepalive;
		this.username = username;
		this.lastActive = lastActive;
		this.connectedOn = connectedOn;
		this.subscriptions = subscriptions;
		this.bytesTx = bytesTx;
		this.bytesRx = bytesRx;
		this.outboundQueueSize = outboundQueueSize;
		this.inboundQueueSize = inboundQueueSize;
		this.packetWriteQueueSize = packetWriteQueueSize;
		this.isBridgeClient = false;
	}
	
	public String getClientId() {
		return clientId;
	}
	
	public void setClientId(String id) {
		this.clientId = id;
	}
	
	public String getSessionId() {
		return sessionId;
	}
	
	public void setSessionId(String id) {
		this.sessionId = id;
	}
	
	public ConnectionState getState() {
		return state;
	}
	
	public ConnectionType getType() {
		return type;
	}
	
	public void setType(ConnectionType type) {
		this.type = type;
	}

	public void setState(ConnectionState state) {
		this.state = state;
	}
	
	public String getIpAddress() {
		return ipAddress;
	}
	
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	
	public Integer getKeepalive() {
		return keepalive;
	}
	
	public void setKeepalive(Integer keepalive) {
		this.keepalive = keepalive;
	}
	
	public String getUsername() {
		return username;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public Collection<SubscribeTopicFilter> getSubscriptions() {
		return subscriptions;
	}
	
	public void setSubscriptions(Collection<SubscribeTopicFilter> subscriptions) {
		this.subscriptions = subscriptions;
	}
	
	public Boolean getCleanSession() {
		return cleanSession;
	}
	
	public void setCleanSession(Boolean cleanSession) {
		this.cleanSession = cleanSession;
	}
	
	public Long getLastActive() {
		return lastActive;
	}
	
	public void setLastActive(Long lastActive) {
		this.lastActive = lastActive;
	}
	
	public Long getConnectedOn() {
		return connectedOn;
	}
	
	public void setConnectedOn(Long connectedOn) {
		this.connectedOn = connectedOn;
	}
	
	public Long getBytesTx() {
		return bytesTx;
	}
	
	public void setBytesTx(Long bytesTx) {
		this.bytesTx = bytesTx;
	}
	
	public Long getBytesRx() {
		return bytesRx;
	}
	
	public void setBytesRx(Long bytesRx) {
		this.bytesRx = bytesRx;
	}

    /**
     * Convenience method for logging.
     *  
     * @return A formatted string describing this client.
     */
	public String toLogString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append(clientId);
		sb.append(", ");
		sb.append(ipAddress);
		sb.append("]");

		return sb.toString();

	}

    /**
     * Convenience method for display.
     *  
     * @return A formatted string describing this client.
     */
	public String toDiplayString() {
		// Covers the connection fields from clientId to bytesRx but leaves out the will settings,
		// queue sizes, bridge flag and subscriptions; enums print through their toString and unset
		// fields print as null.
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append("clientId=");
		sb.append(clientId);
		sb.append(", ");
		sb.append("sessionId=");
		sb.append(sessionId);
		sb.append(", ");
		sb.append("state=");
		sb.append(state);
		sb.append(", ");
		sb.append("type=");
		sb.append(type);
		sb.append(", ");
		sb.append("cleanSession=");
		sb.append(cleanSession);
		sb.append(", ");
		// The address appears under the label netAddress here, unlike the ipAddress JSON property.
		sb.append("netAddress=");
		sb.append(ipAddress);
		sb.append(", ");
		sb.append("keepalive=");
		sb.append(keepalive);
		sb.append(", ");
		sb.append("username=");
		sb.append(username);
		sb.append(", ");
		sb.append("lastActive=");
		sb.append(lastActive);
		sb.append(", ");
		sb.append("connectedOn=");
		sb.append(connectedOn);
		sb.append(", ");
		sb.append("bytesTx=");
		sb.append(bytesTx);
		sb.append(", ");
		sb.append("bytesRx=");
		sb.append(bytesRx);
		sb.append("]");

		return sb.toString();

	}

	public String getWillTopic() {
		return willTopic;
	}

	public void setWillTopic(String willTopic) {
		this.willTopic = willTopic;
	}

	public Integer getWillQoS() {
		return willQoS;
	}

	public void setWillQoS(Integer willQoS) {
		this.willQoS = willQoS;
	}

	public Boolean getWillRetained() {
		return willRetained;
	}

	public void setWillRetained(Boolean willRetained) {
		this.willRetained = willRetained;
	}

	public Integer getOutboundQueueSize() {
		return outboundQueueSize;
	}

	public void setOutboundQueueSize(Integer outboundQueueSize) {
		this.outboundQueueSize = outboundQueueSize;
	}

	public Integer getInboundQueueSize() {
		return inboundQueueSize;
	}

	public void setInboundQueueSize(Integer inboundQueueSize) {
		this.inboundQueueSize = inboundQueueSize;
	}

	public Integer getPacketWriteQueueSize() {
		return packetWriteQueueSize;
	}

	public void setPacketWriteQueueSize(Integer packetWriteQueueSize) {
		this.packetWriteQueueSize = packetWriteQueueSize;
	}

	/**
	 * Jackson names this property isBridgeClient after the getter; it is null on objects built by
	 * either short constructor unless set.
	 */
	public Boolean getIsBridgeClient() {
		return isBridgeClient;
	}

	public void setIsBridgeClient(Boolean isBridgeClient) {
		this.isBridgeClient = isBridgeClient;
	}
	
}
