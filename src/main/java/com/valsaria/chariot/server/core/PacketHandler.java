/*
 * Routes parsed MQTT control packets from client channels to the broker's session, publish and
 * subscription services. It also ends sessions on disconnect, credential change, errors or
 * keep-alive timeout. handlePacket is the entry point: it parses the rest of the packet, runs the
 * CONNECT checks (protocol, client id, client count, credentials, will topic) before any session
 * exists, and routes other packet types to per-type handlers only when the channel has an active
 * session. Ending a session goes through endSession, which takes the session's connect lock,
 * publishes the will when asked, and notifies the registered session listeners in a finally block.
 * startup must run before shutdown, and it starts the keep-alive and redelivery threads that poll
 * the active client ids.
 */
package com.valsaria.chariot.server.core;

import com.valsaria.chariot.api.model.ChariotAlert;
import com.valsaria.chariot.api.service.IAlertService;
import com.valsaria.chariot.api.service.IAuthenticationService;
import com.valsaria.chariot.api.service.IAuthorizationService;
import com.valsaria.chariot.common.model.ConnectionState;
import com.valsaria.chariot.mqtt.control.Connack;
import com.valsaria.chariot.mqtt.control.Connect;
import com.valsaria.chariot.mqtt.control.ConnectReturnCode;
import com.valsaria.chariot.mqtt.control.ControlPacket;
import com.valsaria.chariot.mqtt.control.ControlPacketException;
import com.valsaria.chariot.mqtt.control.ControlPacketType;
import com.valsaria.chariot.mqtt.control.ControlPacketTypeFlags;
import com.valsaria.chariot.mqtt.control.Pingresp;
import com.valsaria.chariot.mqtt.control.ProtocolLevel;
import com.valsaria.chariot.mqtt.control.PubControlPacket;
import com.valsaria.chariot.mqtt.control.Puback;
import com.valsaria.chariot.mqtt.control.Pubcomp;
import com.valsaria.chariot.mqtt.control.Publish;
import com.valsaria.chariot.mqtt.control.Pubrec;
import com.valsaria.chariot.mqtt.control.Pubrel;
import com.valsaria.chariot.mqtt.control.Suback;
import com.valsaria.chariot.mqtt.control.Subscribe;
import com.valsaria.chariot.mqtt.control.SubscribeReturnCode;
import com.valsaria.chariot.mqtt.control.SubscribeTopicFilter;
import com.valsaria.chariot.mqtt.control.Unsuback;
import com.valsaria.chariot.mqtt.control.Unsubscribe;
import com.valsaria.chariot.mqtt.model.InternalMessage;
import com.valsaria.chariot.mqtt.model.LastWillAndTestament;
import com.valsaria.chariot.mqtt.model.MessageContext;
import com.valsaria.chariot.mqtt.model.PublishContext;
import com.valsaria.chariot.server.ServerAlertType;
import com.valsaria.chariot.server.core.io.WriteToken;
import com.valsaria.chariot.server.impl.ServerListenerManager;
import com.valsaria.chariot.server.impl.ServerStatsTracker;
import com.valsaria.chariot.server.service.IClientMessageHandler;
import com.valsaria.chariot.server.service.IClientSession;
import com.valsaria.chariot.server.service.IClientSessionManager;
import com.valsaria.chariot.server.service.ISubscriptionManager;
import com.valsaria.chariot.server.util.ClientSessionUtils;
import com.valsaria.common.mqtt.util.TopicUtils;
import com.valsaria.common.util.StringUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-client state is read from and written to the session manager and the sessions it returns.
 * The only maps kept here are the in-flight SUBSCRIBE table and the listener registry.
 */
public class PacketHandler implements IPacketHandler {

	static final Logger logger = LoggerFactory.getLogger(PacketHandler.class);
	
	private ServerEventHandler eventHandler;
	private final IClientSessionManager manager;
	private final IClientMessageHandler outboundMessageHandler;
	private final IClientMessageHandler inboundMessageHandler;
	private final ISubscriptionManager subscriptionManager;
	private final IAuthenticationService authenticator;
	private final IAuthorizationService authorizor;
	/**
	 * In-flight SUBSCRIBE packets keyed by client id plus packet id. An entry lives from
	 * markSubscribe until releaseSubscribe at the end of handleSubscribe, so a repeat of the same
	 * id in that window is dropped.
	 */
	private final Map<String, Subscribe> subscriptionsInProgress;
	private final PublishHandler publishHandler;
	private final PacketDebugger packetDebugger = new PacketDebugger();
	private KeepAliveMonitor keepAliveMonitor;
	private MessageRedeliveryMonitor redeliveryMonitor;
	private ServerListenerManager serverListenerManager;
	private ServerStatsTracker statsTracker;
	public IAlertService alertService;
	/**
	 * Listeners keyed by name, so a second registration under the same name replaces the first.
	 * Each is told of every session ended through endSession or the takeover path in
	 * handleConnect. Each is also asked to clean up on every keep-alive pass.
	 */
	public Map<String, ISessionListener> sessionListeners = new ConcurrentHashMap<>();
	private boolean enforceUniqueLwtTopic;
	/**
	 * Topic filters whose matching will topics must be held by one session only. handleConnect
	 * consults them only when enforceUniqueLwtTopic is true.
	 */
	private List<String> uniqueLwtTopics;
	
	private boolean allowAnonymous;
	/**
	 * Username used for authorization checks when a client connected without one and anonymous
	 * access is on.
	 */
	private String anonUsername;
	private boolean allowEmptyClientIds;
	private int maxClients;
	/**
	 * Both intervals end up in Thread.sleep, so they are milliseconds. Each monitor copies its
	 * value when startup constructs it.
	 */
	private long keepAliveCheckInterval;
	private long redeliveryInterval;
	private int maxClientIdLength;
	private int maxTopicLength;
	/**
	 * A value of zero or less turns off the topic level check for both PUBLISH and SUBSCRIBE.
	 * maxTopicLength has no such off switch.
	 */
	private int maxTopicLevels;

	/**
	 * Only stores its arguments; no thread runs until startup is called.
	 */
	public PacketHandler(ServerEventHandler serverEventHandler, IClientSessionManager manager, PublishHandler publishHandler,
			IClientMessageHandler outboundHandler, IClientMessageHandler inboundHandler, ISubscriptionManager subManager, ServerListenerManager serverListenerManager,
			IAlertService alertService, IAuthenticationService authenticator, IAuthorizationService authorizor,
			ServerStatsTracker statsTracker, boolean allowAnonymous, String anonUsername, boolean allowEmptyClientIds,
			int maxClients, long keepAliveCheckInterval, long redeliveryInterval, 
			int maxClientIdLength, int maxTopicLength, int maxTopicLevels, boolean enforceUniqueLwtTopic, List<String> uniqueLwtTopics)
	{
		this.eventHandler = serverEventHandler;
		this.manager = manager;
		this.outboundMessageHandler = outboundHandler;
		this.inboundMessageHandler = inboundHandler;
		this.subscriptionManager = subManager;
		this.serverListenerManager = serverListenerManager;
		this.alertService = alertService;
		// Created here rather than passed in, so in-flight SUBSCRIBE tracking is private to this
		// handler.
		this.subscriptionsInProgress = new ConcurrentHashMap<>();
		this.authenticator = authenticator;
		this.authorizor = authorizor;
		this.statsTracker = statsTracker;

		this.allowAnonymous = allowAnonymous;
		this.anonUsername = anonUsername;
		this.allowEmptyClientIds = allowEmptyClientIds;
		this.maxClients = maxClients;
		this.keepAliveCheckInterval = keepAliveCheckInterval;
		this.redeliveryInterval = redeliveryInterval;
		this.maxClientIdLength = maxClientIdLength;
		this.maxTopicLength = maxTopicLength;
		this.maxTopicLevels = maxTopicLevels;
		this.publishHandler = publishHandler;
		this.enforceUniqueLwtTopic = enforceUniqueLwtTopic;
		this.uniqueLwtTopics = uniqueLwtTopics;
	}
	
	/**
	 * Takes effect on the next authorization check, because getUsername and handleConnect read the
	 * field at call time. Sessions store the client's own null username, not the anonymous name.
	 */
	public void setAnonUsername(String anonUsername) {
		this.anonUsername = anonUsername;
	}

	/**
	 * Must be called before shutdown, which uses both monitor fields without a null check.
	 */
	public void startup() {
		keepAliveMonitor = new KeepAliveMonitor();
		keepAliveMonitor.start();
		redeliveryMonitor = new MessageRedeliveryMonitor();
		redeliveryMonitor.start();
	}

	public void shutdown() {
		// stopRunning clears the loop flag so the thread exits after its current pass. The
		// interrupt wakes it from its sleep so it doesn't wait out a full interval.
		keepAliveMonitor.stopRunning();
		keepAliveMonitor.interrupt();
		redeliveryMonitor.stopRunning();
		redeliveryMonitor.interrupt();
	}
	
	public void registerSessionListener(String name, ISessionListener listener) {
		sessionListeners.put(name, listener);
	}

	@Override
	public void handlePacket(ChannelContext channelContext, ControlPacket packet) {

		// The channel id doubles as the session id, so this finds the session that handleConnect
		// created for this channel. A recently disconnected session is fetched only when no active
		// one exists; it serves the DISCONNECT log and late QoS 0 publishes.
		UUID sessionId = channelContext.getId();
		IClientSession session = this.manager.getClientSession(sessionId);
		IClientSession disconnectedSession = (session == null) ? this.manager.getDisconnectedSession(sessionId) : null;

		InetAddress inet = channelContext.getAddress();

		// Up to here only the fixed header has been read. The variable header and payload are
		// parsed before any type-specific handling.
		try {
			packet.parseRemainingBytes();
		} catch (ControlPacketException e) {
			logger.error(StringUtils.join("[", channelContext.getId(), "] Error parsing remaining bytes of control packet [address ", inet, "]"), e);
			// For a failing CONNECT there is no session yet, so this only logs that nothing was
			// disconnected, and the channel is not closed here.
			this.disconnectClientSession(session, DisconnectReason.CONTROL_PACKET_ERROR);
			return;
		}

		// CONNECT and DISCONNECT are handled before the session check. CONNECT creates the
		// session, and DISCONNECT must be accepted even when the session is already gone.
		if(ControlPacketType.CONNECT.equals(packet.getType())) {
			logger.debug("[{}] Handling CONNECT", channelContext.getId());
			this.handleConnect(channelContext, (Connect)packet);
		} 
		else if(ControlPacketType.DISCONNECT.equals(packet.getType())) {
			
			// The client id comes from whichever session is known, the active one first. It is
			// null when neither exists.
			String clientId = (session == null) ? ((disconnectedSession != null) ? disconnectedSession.getClientId() : null) : session.getClientId();
			logger.info("DISCONNECT - [{}, {}, {}] for Client disconnected", channelContext.getId(), clientId, inet);

			// publishLwt is false because under MQTT a clean DISCONNECT discards the client's
			// will.
			this.handleConnectionLost(channelContext, DisconnectReason.CLEAN_DISCONNECT, false);
		}
		else if(session != null) {
			
			// Every packet from a live session counts as activity for the keep-alive monitor, not
			// only PINGREQ.
			session.updateKeepAliveTimestamp();
			
			switch(packet.getType()) {
				case PINGREQ:
					logger.debug("[{}, {}] Handling PING", session.getSessionId(), session.getClientId());
					// close is false, so the channel stays open after the PINGRESP.
					this.doWriteControlPacket(new Pingresp(), session, false);
					break;
					
				case PUBACK:
					logger.debug("[{}, {}] Handling PUBACK with id {}", session.getSessionId(), session.getClientId(), ((Puback)packet).getPacketIdentifier());
					this.handlePuback(session, (Puback)packet);
					break;
					
				case PUBCOMP:
					logger.debug("[{}, {}] Handling PUBCOMP with id {}", session.getSessionId(), session.getClientId(), ((Pubcomp)packet).getPacketIdentifier());
					this.handlePubcomp(session, (Pubcomp)packet);
					break;
					
				case PUBLISH:
					logger.debug("[{}, {}] Handling PUBLISH with id {}", session.getSessionId(), session.getClientId(), ((Publish)packet).getPacketIdentifier());
					this.handlePublish(session, (Publish)packet);
					break;
					
				case PUBREC:
					logger.debug("[{}, {}] Handling PUBREC with id {}", session.getSessionId(), session.getClientId(), ((Pubrec)packet).getPacketIdentifier());
					this.handlePubrec(session, (Pubrec)packet);
					break;
					
				case PUBREL:
					logger.debug("[{}, {}] Handling PUBREL with id {}", session.getSessionId(), session.getClientId(), ((Pubrel)packet).getPacketIdentifier());
					this.handlePubrel(session, (Pubrel)packet);
					break;
					
				case SUBSCRIBE:
					logger.debug("[{}, {}] Handling SUBSCRIBE", session.getSessionId(), session.getClientId());
					this.handleSubscribe(session, (Subscribe)packet);
					break;
					
				case UNSUBSCRIBE:
					logger.debug("[{}, {}] Handling UNSUBSCRIBE", session.getSessionId(), session.getClientId());
					this.handleUnsubscribe(session, (Unsubscribe)packet);
					break;
					
				// Only a server sends these packet types, so one arriving from a client is logged
				// and otherwise ignored.
				case SUBACK:
				case UNSUBACK:
				case PINGRESP:
					logger.warn("[{}, {}] Handling unexpected packet of type {}", session.getSessionId(), session.getClientId(), packet.getType());
					break;
					
					
				default:
					logger.warn("[{}, {}] Handling unknown packet of type {}", session.getSessionId(), session.getClientId(), packet.getType());
					break;
			}
		}
		else if(disconnectedSession != null && ControlPacketType.PUBLISH.equals(packet.getType()) && ((PubControlPacket)packet).getFlags().getQos() == 0) {
			// A QoS 0 publish that arrives just after its session ended is still delivered, since
			// it needs no acknowledgement back to the client. QoS 1 and 2 publishes in the same
			// situation fall through to the warning below.
			logger.debug("No client session [{}, {}] found for packet of type {}, session recently disconnected", channelContext.getId(), channelContext.getAddress(), packet.getType());
			this.handlePublish(disconnectedSession, (Publish)packet);
		}
		else {
			logger.warn("No client session [{}, {}] found for packet of type {}, session has likely been disconnected", channelContext.getId(), channelContext.getAddress(), packet.getType());
		}
	}

	/**
	 * Called while a session is being ended. A retained will replaces the retained message for its
	 * topic first, and then the will is handed to publishHandler for delivery to subscribers and
	 * reported to the server listeners.
	 */
	public void handleLwt(IClientSession session) {
		try {
			LastWillAndTestament lwt = session.getLwt();
			
			if(lwt != null) {
				
				if(lwt.isRetained()) {
					logger.debug("LWT - Updating retained publish [client ID: {}, topic: {}]", session.getClientId(), lwt.getTopic());
		
					MessageContext messageContext = new MessageContext("RETAINED_LWT_PUB", session.getClientId());
					ControlPacketTypeFlags flags = new ControlPacketTypeFlags(false, lwt.isRetained(), lwt.getQos());
	        		// Packet ids only matter for QoS 1 and 2. A QoS 0 will carries 0 and does not
	        		// use up one of the session's ids.
	        		int packetIdentifier = (lwt.getQos() > 0) ? session.nextPacketIdentifier() : 0;
					InternalMessage msg = new InternalMessage(new Publish(flags, lwt.getTopic(), lwt.getPayload(), packetIdentifier), messageContext);
					// Stamped with the current time in milliseconds before storing, the same as
					// the retained path in handlePublish.
					msg.markSent(new Date().getTime());
					this.publishHandler.updateRetained(msg);
				}
	
	        	this.publishHandler.handleLwtPublish(session);
	        	serverListenerManager.notifyInboundPublish(session, lwt.getTopic(), lwt.getQos(), lwt.getPayload(), lwt.isRetained());
			}
			else {
				logger.debug("LWT is null, not publishing");
			}
		}
		catch(Throwable t) {
			// Throwable is caught so that a failure in will delivery never stops the caller from
			// finishing the teardown or notifying listeners.
			logger.error("Error handling LWT", t);
		}
	}
	
	/**
	 * When credentials change the clients using those credentials should be disconnected.
	 *  
	 * @param username the username whose credentials changed
	 */
	public void handleCredentialChange(String username) {
		// Every active session for the username is ended with FORCED_INTERNAL, and each one's will
		// is published.
		List<IClientSession> sessions = this.manager.getActiveAuthenticatedClientSessions(username);
		for(IClientSession session : sessions) {
			endSession(session.getSessionId(), session, "Credential Change", DisconnectReason.FORCED_INTERNAL, true, false);
		}
	}
	
	public void handleConnectionLost(ChannelContext channelContext, DisconnectReason reason, boolean publishLwt) {
		
		UUID id = channelContext.getId();
		
		// Check if the session is active
		IClientSession session = this.manager.getClientSession(id);
		// session is null when the channel never completed CONNECT or was already ended.
		// endSession then only logs and notifies listeners.
		endSession(id, session, "Connection Lost", reason, publishLwt, false);
	}
	
	protected void endSession(UUID id, IClientSession session, String source, DisconnectReason reason, boolean publishLwt, boolean remove) {
		
		try {
		
			if(session != null) {
				
				// Wait for session specific lock so this doesn't occur in the midst
				// of a new connection
				synchronized(session.getConnectLock()) {
					
					// The teardown path depends on whether any session is active under this client
					// id. If one is, the session goes through endActiveClientSession,
					// clean-session subscription removal and optional will publishing. Otherwise
					// the manager just ends it by session id, with no alert or will.
					String clientId = session.getClientId();
					
					// If we find an active session for the clientId, the session should be ended
					if(clientId != null && this.manager.hasActiveClientSession(clientId)) {
						logger.debug("[{}, {}] {} [{}] - Ending active session", id, clientId, source, reason);
						
						this.endActiveClientSession(session, reason, remove);
			
						// Remove subscriptions for cleanSession clients
						if(session.isClean()) {
							// Clean sessions keep no subscriptions past their connection, so those
							// subscriptions leave the shared subscription manager. Persistent
							// sessions keep theirs for the next CONNECT.
							this.subscriptionManager.removeAll(clientId, session.getSubscriptions());
						}
						
						if(publishLwt) {
							logger.debug("[{}, {}] {} [{}] - Handling LWT", id, clientId, source, reason);
							this.handleLwt(session);
						}
					}
					else {
						logger.debug("[{}] {} [{}] - Ending inactive session", id, source, reason);
						this.manager.endClientSession(session.getSessionId(), reason, remove);
					}
				}
			}
			else {
				logger.debug("[{}] {} [{}] - No session to end", id, source, reason);
			}
		}
		finally {
			// Listeners hear about every call, including when no session was found or the teardown
			// threw, so they can clear their per-session state.
			for(ISessionListener listener : sessionListeners.values()) {
				listener.onSessionEnd(id);
			}
		}
	}

	public void disconnectClientSession(UUID sessionId, DisconnectReason reason) {
		// Resolves the active session for a channel id; if none is active the call only logs.
		this.disconnectClientSession(this.manager.getClientSession(sessionId), reason);
	}
	
	/**
	 * Ends the session with its will published. This is the path for protocol, authorization,
	 * parse and write failures.
	 */
	public void disconnectClientSession(IClientSession session, DisconnectReason reason) {
		if(session != null) {
			this.endSession(session.getSessionId(), session, "DISCONNECT", reason, true, false);
		}
		else {
			logger.debug("No session to disconnect");
		}
	}
	
	/**
	 * Same as the two-argument form, but passes remove through to the manager's end call.
	 */
	public void disconnectClientSession(IClientSession session, DisconnectReason reason, boolean remove) {
		if(session != null) {
			this.endSession(session.getSessionId(), session, "DISCONNECT", reason, true, remove);
		}
		else {
			logger.debug("No session to disconnect");
		}
	}
	
	/**
	 * Returns a token that completes when the write finishes. It returns null when the outbound
	 * queue is full; by then the session has been ended with FORCED_INTERNAL and its will
	 * published, so callers that chain on the token must check for null.
	 */
	private WriteToken doWriteControlPacket(ControlPacket packet, IClientSession session, boolean close) {
		try {
			return ClientSessionUtils.writeControlPacket(packet, session, close);
		}
		catch(OutboundQueueOverflowException e) {
			logger.error("Error writing packet {} to [{}, {}, {}], outbound message queue FULL", packet.getType(), session.getSessionId(), session.getClientId(), session.getAddress());
			this.disconnectClientSession(session, DisconnectReason.FORCED_INTERNAL);
			return null;
		}
	}
	
	/**
	 * Variant for writes made before a session exists, such as a refusing CONNACK. On overflow the
	 * disconnect looks the session up by channel id and only logs if none is active.
	 */
	private WriteToken doWriteControlPacket(ControlPacket packet, ChannelAccessor accessor, UUID id, boolean close) {
		try { 
			return ClientSessionUtils.writeControlPacket(packet, accessor, id, close);
		}
		catch(OutboundQueueOverflowException e) {
			logger.error("Error writing packet {} to [{}], outbound message queue FULL", packet.getType(), id);
			this.disconnectClientSession(id, DisconnectReason.FORCED_INTERNAL);
			return null;
		}
	}
	
	private void endActiveClientSession(IClientSession session, DisconnectReason reason, boolean remove) {
		
		// The manager ends the session first, so it is no longer active by the time listeners and
		// the event handler hear of the disconnect.
		this.manager.endActiveClientSession(session.getClientId(), reason, remove);
		
		serverListenerManager.notifyDisconnect(session, reason.toString());
        eventHandler.handleClientDisconnect(session.getClientId(), session.getAddress().toString(), reason.toString());
		
		// Deliberate or enforced disconnects raise MQTT_DISCONNECT, while lost connections and
		// keep-alive timeouts raise MQTT_CONNECTION_LOST. Any other reason only logs a warning.
		switch(reason) {
			case AUTHORIZATION_FAILURE:
			case CLEAN_DISCONNECT:
			case CONTROL_PACKET_ERROR:
			case PROTOCOL_VIOLATION:
			case DUPLICATE_CLIENT_ID:
			case FORCED_INTERNAL:
				this.alertService.handleAlert(new ChariotAlert(
					ServerAlertType.MQTT_DISCONNECT.name(), 
					new Date().getTime(), 
					StringUtils.join("Client [", session.getClientId(), ", ", session.getAddress().toString(), "] disconnected: ", reason)
				));
				break;
				
			case CONNECTION_LOST: 
			case KEEP_ALIVE_TIMEOUT: 
				this.alertService.handleAlert(new ChariotAlert(
					ServerAlertType.MQTT_CONNECTION_LOST.name(), 
					new Date().getTime(), 
					StringUtils.join("Client [", session.getClientId(), ", ", session.getAddress().toString(), "] lost connection: ", reason)
				));
				break;
			default:
				logger.warn("Ending active client session for unknown reason: {}", reason);
				break;
		}
	}
	
	/**
	 * Runs on the channel that sent the CONNECT. Each refusal returns early, either by sending a
	 * CONNACK with close set or, for an unknown protocol name, by closing without one. Each later
	 * step can therefore assume the earlier checks passed, and the session is only created once
	 * all of them have.
	 */
	private void handleConnect(ChannelContext channelContext, Connect connect) {
		
		boolean cleanSession = connect.isCleanSession();
		// C marks a clean session and P a persistent one in the log lines.
		String cleanSessionTag = (cleanSession) ? "C" : "P";
		ProtocolLevel protocolLevel = connect.getProtocolLevel();
		String protocolName = connect.getProtocolName();
		String clientId = connect.getClientId();
		boolean generatedId = false;
		boolean isBridgeClient = false;
		// Looked up by the client id as sent, before a generated id can replace an empty one. A
		// session found here may be active, disconnected, or connecting on another channel.
		IClientSession existingSession = this.manager.getClientSession(clientId);
		InetAddress inet = channelContext.getAddress();
		
		this.statsTracker.onConnectAttempt();
		
		// Synchronize on a unique lock for this client ID
		if(existingSession != null) {
			synchronized (existingSession.getConnectLock()) {
				
				ConnectionState state = existingSession.getState();
				
				// A matching session id means this same channel already sent a CONNECT. A second
				// one is a protocol violation, and the session is ended.
				if(!existingSession.getSessionId().equals(channelContext.getId())) {
					logger.info("CONNECT - [{}, {}, {}][{}] with existing session [{}, {}, {}][{}]", channelContext.getId(), clientId, inet, cleanSessionTag, existingSession.getSessionId(), clientId, existingSession.getAddress(), (existingSession.isClean()) ? "C" : "P");
					
					// A stored session from an earlier channel moves to CONNECTING and takes this
					// channel's transport type. Sessions already connecting or connected are left
					// as they are; the active-session takeover below deals with them.
					if(ConnectionState.UNKNOWN.equals(state) || ConnectionState.DISCONNECTED.equals(state)) {
						existingSession.setState(ConnectionState.CONNECTING);
						existingSession.setType(channelContext.getType());
					}
				}
				else {
					logger.warn("CONNECT - [{}, {}, {}][{}] with state {}, received another CONNECT packet, disconnecting", channelContext.getId(), clientId, inet, cleanSessionTag, state);
					this.disconnectClientSession(existingSession, DisconnectReason.PROTOCOL_VIOLATION);
					return;
				}
			}
		}
		else {
			logger.info("CONNECT - [{}, {}, {}][{}][{}] NEW Client Session", channelContext.getId(), clientId, inet, cleanSessionTag, channelContext.getConnectedMs());
		}
		

		// An unknown protocol name gets no CONNACK at all and the channel is just closed. The
		// version check below answers with a refusal instead.
		if(!ProtocolLevel.MQTT_v3_1.getName().equals(protocolName) && !ProtocolLevel.MQTT_v3_1_1.getName().equals(protocolName)) {
			logger.warn("CONNECT - Unsupported protocol name {}", protocolName);
			ClientSessionUtils.closeChannel(channelContext.getAccessor(), false);
			return;
		}
		
		logger.debug("CONNECT - Protocol name {}", protocolName);

		// The masked levels are accepted as their base versions and mark the client as a bridge;
		// initClientSession records that flag.
		if(!ProtocolLevel.MQTT_v3_1.equals(protocolLevel) && !ProtocolLevel.MQTT_v3_1_1.equals(protocolLevel)) {
			if(ProtocolLevel.MQTT_v3_1_MASKED.equals(protocolLevel) || ProtocolLevel.MQTT_v3_1_1_MASKED.equals(protocolLevel)) {
				logger.debug("CONNECT - Protocol level {} (BRIDGE CLIENT)", protocolLevel);
				isBridgeClient = true;
			}
			else {
				logger.warn("CONNECT - Unsupported protocol version {}", protocolLevel);
				this.sendConnack(ConnectReturnCode.REFUSED_PROTOCOL_VERSION, false, null, channelContext, true);
				return;
			}
		}
		else {
			logger.debug("CONNECT - Protocol level {}", protocolLevel);
		}

		// Disallow empty or over-long client IDs for MQTT 3.1
		if(ProtocolLevel.MQTT_v3_1.equals(protocolLevel)) {
			 if(clientId.isEmpty()) {
				logger.warn("CONNECT - Client ID cannot be empty ({})", protocolName);
				this.sendConnack(ConnectReturnCode.REFUSED_ID_REJECTED, false, null, channelContext, true);
				return;
			 }
			 // For 3.1 this fixed limit replaces maxClientIdLength, which is only checked for
			 // other versions. Length counts chars, so a 24-character id is refused.
			 if (clientId.length() > 23) {
				logger.warn("CONNECT - Client ID cannot be over 23 bytes ({})", protocolName);
				this.sendConnack(ConnectReturnCode.REFUSED_ID_REJECTED, false, null, channelContext, true);
				return;
			}
		}
		// Fail empty client IDs if disabled
		else if(clientId.isEmpty()) {
			if(!this.allowEmptyClientIds) {
				logger.warn("CONNECT - Empty client ID not allowed");
				this.sendConnack(ConnectReturnCode.REFUSED_ID_REJECTED, false, null, channelContext, true);
				return;
			}
			
			// A generated id is random, so a persistent session stored under it could never be
			// resumed; such clients must ask for a clean session.
			if(!cleanSession) {
				logger.debug("CONNECT - Client ID cannot be empty with clean session false");
				this.sendConnack(ConnectReturnCode.REFUSED_ID_REJECTED, false, null, channelContext, true);
				return;
			}
			
			// Randomly generate a client ID
			clientId = UUID.randomUUID().toString().replaceAll("-", "").toUpperCase();
			// The id is the 32 hex digits of a random UUID, with hyphens removed and letters
			// upper-cased. generatedId keeps it out of the active-session takeover check below.
			logger.debug("CONNECT - [client ID: {}, address: {}] No client ID, generating one", clientId, inet);
			
			// Flag the id as having been generated
			generatedId = true;
		}
		// Fail if client ID exceeds max length
		else if(clientId.length() > this.maxClientIdLength) {
			logger.warn("CONNECT - Client ID length {} exceeds maximum {}", clientId.length(), this.maxClientIdLength);
			this.sendConnack(ConnectReturnCode.REFUSED_ID_REJECTED, false, null, channelContext, true);
			return;
		}

		// If the client id for this connection is already in use by an ACTIVE session, we should end the existing
		// client session
		final boolean activeSessionExists = !generatedId && this.manager.hasActiveClientSession(clientId);
		
		// Do not allow more than max clients
		if(!activeSessionExists
			&& (maxClients <= this.manager.getNumberOfActiveClientSessions())
		) {
			// A takeover of an active client id replaces one session with another, so it is exempt
			// from the limit. For example, with maxClients 100 and 100 active sessions, a new id
			// is refused with REFUSED_UNAVAILABLE, but a reconnect under an active id proceeds.
			logger.warn("CONNECT - Max active clients {} has been reached, server unavailable for client {}", maxClients, clientId);
			this.sendConnack(ConnectReturnCode.REFUSED_UNAVAILABLE, false, null, channelContext, true);
			return;
		}
		
		if(connect.hasUsername() && connect.hasPassword()) {

			logger.debug("CONNECT - Performing authentication check on username {}", connect.getUsername());
			
			// Check the username and password with the authenticator
			if(connect.getPassword() == null || !this.authenticator.validate(clientId, connect.getUsername(), connect.getPassword())) {
				// A password flag with a null password is refused the same way as a failed
				// validation.
				logger.warn("CONNECT - Failed authentication for username {}", connect.getUsername());
				this.sendConnack(ConnectReturnCode.REFUSED_BAD_USERNAME_PASSWORD, false, null, channelContext, true);
				return;
			}
		}
		else  {
			// This branch is reached when the username and password flags are not both set. If
			// exactly one of them is set, the client is refused before the anonymous check.
			if(connect.hasUsername() || connect.hasPassword()) {
				// Deny the connection if only one of username and password is set
				logger.warn("CONNECT - Bad username and/or password. username {}:{}, password {}:*****", connect.hasUsername(), connect.getUsername(), connect.hasPassword());
				this.sendConnack(ConnectReturnCode.REFUSED_BAD_USERNAME_PASSWORD, false, null, channelContext, true);
				return;
			}
			
			// Do not allow anonymous user to connect
			if(!this.allowAnonymous) {
				// Clients sending neither username nor password are only let through when
				// allowAnonymous is set.
				logger.warn("CONNECT - Anonymous connections are not allowed");
				this.sendConnack(ConnectReturnCode.REFUSED_BAD_USERNAME_PASSWORD, false, null, channelContext, true);
				return;
			}
		}

		logger.debug("CONNECT - User {} authenticated", connect.getUsername());

		LastWillAndTestament lwt = null;

		// If LWT exists, validate that the user has access to write to the topic
		if(connect.hasWill()) {
			String willTopic = connect.getWillTopic();
			lwt = new LastWillAndTestament(willTopic, connect.getWillMessage(), connect.isWillRetained(), connect.getWillQoS());

			// Anonymous clients are authorized under anonUsername, the same substitution
			// getUsername applies to sessions.
			String username = (this.allowAnonymous && connect.getUsername() == null) ? this.anonUsername : connect.getUsername();
			if(!this.authorizor.doWriteCheck(clientId, username, willTopic)) {
				logger.warn("CONNECT - Failed LWT authorization [client ID: {}, username: {}, topic: {}]", clientId, username, willTopic);
				this.sendConnack(ConnectReturnCode.REFUSED_NOT_AUTHORIZED, false, null, channelContext, true);
				return;
			}
			
			// Check if the lwt topic must be unique
			if (this.enforceUniqueLwtTopic) {
				// Check if the lwt topic matches one of the pre-defined unique
				// lwt topic filters
				boolean uniqueTopicMatch = false;
				try {
					// findFirst().get() throws NoSuchElementException when no filter matches. The
					// catch below leaves uniqueTopicMatch false in that case; a match sets it to
					// true.
					uniqueTopicMatch = this.uniqueLwtTopics.stream()
							.peek(topic -> logger.trace("CONNECT - Checking if {} matches unique LWT topic filter {}",
									willTopic, topic))
							.filter(topic -> TopicUtils.matchTopic(willTopic, topic)).findFirst().get() != null;
				} catch (NoSuchElementException e) {
					logger.trace("CONNECT - No matching unique LWT topic filter found for {}", willTopic);
				}

				// A will topic that matches none of the filters is not checked for uniqueness. A
				// matching one is refused with REFUSED_NOT_AUTHORIZED when the manager reports
				// that the topic is not unique.
				if (uniqueTopicMatch && !this.manager.isLwtTopicUnique(willTopic)) {
					logger.warn("CONNECT - Failed unique LWT topic check [client ID: {}, username: {}, topic: {}]",
							clientId, username, willTopic);
					this.sendConnack(ConnectReturnCode.REFUSED_NOT_AUTHORIZED, false, null, channelContext, true);
					return;
				}
			}
		}

		if(activeSessionExists) {
			
			// The old session is fetched by client id. It is ended only here, after every check
			// has passed, so a refused CONNECT never knocks out a running client.
			IClientSession session = this.manager.getClientSession(clientId);
			
			this.alertService.handleAlert(new ChariotAlert(
				ServerAlertType.MQTT_CLIENT_ID_COLLISION.name(), 
				new Date().getTime(), 
				StringUtils.join("Client ID collision on '", clientId, "' from clients at [", session.getAddress(), "] and [", inet, "]")
			));
			
			// Holding the old session's connect lock keeps a concurrent endSession for it from
			// running in the middle of the takeover.
			synchronized (session.getConnectLock()) {
				
				logger.warn("CONNECT - Active client session [{}, {}, {}] already exists, ending it [LWT? {}]", 
					session.getSessionId(), 
					session.getClientId(),
					session.getAddress(),
					session.getLwt() != null
				);
				
				try {
					// remove is false, and unlike endSession the will is published unconditionally
					// below. Listeners are notified in the finally block, so they clear the old
					// session even if ending it throws.
					this.endActiveClientSession(session, DisconnectReason.DUPLICATE_CLIENT_ID, false);
				}
				finally {
					for(ISessionListener listener : sessionListeners.values()) {
						listener.onSessionEnd(session.getSessionId());
					}
				}
			
				if(session.isClean()) {
					this.subscriptionManager.removeAll(clientId, session.getSubscriptions());
				}
			
				// Publish the existing session's LWT 
				this.handleLwt(session);
				
			}
			
			// A second alert records the preemption once the old session has been ended.
			this.alertService.handleAlert(new ChariotAlert(
				ServerAlertType.MQTT_DISCONNECT.name(), 
				new Date().getTime(), 
				StringUtils.join("Existing client '", clientId, "' preemted by new connection")
			));
		}
		
		// A clean CONNECT drops subscriptions held by an earlier session for this id. This
		// includes persistent sessions stored from earlier connections, which the takeover block
		// above leaves alone.
		if(cleanSession) {
			if(existingSession != null) {
				logger.debug("CONNECT - Removing all existing in-memory subscriptions for {} (clean session)", clientId);
				this.subscriptionManager.removeAll(clientId, existingSession.getSubscriptions());
			}
		}
		
		// Initialize the client session
		IClientSession session = this.manager.initClientSession(channelContext, clientId, connect.getUsername(), cleanSession, connect.getKeepAlive(), lwt, ConnectionState.CONNECTING, protocolLevel, isBridgeClient);
		
		// Determine the sessionPresent flag which the CONNACK must include
		boolean sessionPresent = !cleanSession && existingSession != null && !ProtocolLevel.MQTT_v3_1.equals(protocolLevel);

		// sessionPresent above is true only for a persistent CONNECT that found a stored session
		// on a version other than 3.1. For example, a 3.1.1 client reconnecting with clean session
		// false gets true. The final copies let the completion lambda use the id and will.
		String finalClientId = clientId;
		LastWillAndTestament finalLwt = lwt;
		
		// close is false so the channel stays open. The session stays CONNECTING and not active
		// until the write completes.
		WriteToken token = sendConnack(ConnectReturnCode.ACCEPTED, sessionPresent, session, channelContext, false);
		if(token == null) {
			// The write already ended the session when the outbound queue overflowed
			return;
		}
		
		// On successful completion of CONNACK, mark the channel as active and notify listeners
		// and check the client's outbound message queue
		token.handle((s, t) -> {
			// s is the write result. Null means the write failed with t, and false means it did
			// not go out; both end the new session. Only true activates it.
			if(s != null) {
				if(s) {
					// Activation, the connect timestamp and the state change happen before
					// listeners and the event handler run. Both message handlers then check the
					// client now, rather than waiting for the next redelivery pass.
					manager.activateClientSession(session);
					session.setConnectedOn(new Date().getTime());
					session.setState(ConnectionState.CONNECTED);
					channelContext.getAccessor().markConnected();
					
					serverListenerManager.notifyConnect(session, connect);
			        eventHandler.handleClientConnect(finalClientId, inet.toString(), "CONNECTED");
			        
			        if(finalLwt == null) {
						// An alert is raised for each accepted client without a will. It uses the
						// client id as sent, which is empty when the id was generated.
						this.alertService.handleAlert(new ChariotAlert(
							ServerAlertType.MQTT_LWT_NOT_REGISTERED.name(), 
							new Date().getTime(), 
							StringUtils.join("Client '", connect.getClientId(), "' connected w/o registering LWT")
						));
			        }
			        
					this.outboundMessageHandler.checkClient(session);
					this.inboundMessageHandler.checkClient(session);
				}
				else {
					logger.error("CONNECT - [{}, {}, {}] [{}] Failed sending CONNACK", channelContext.getId(), finalClientId, channelContext.getAddress(), channelContext.getConnectedMs());
					this.disconnectClientSession(session, DisconnectReason.FORCED_INTERNAL);
				}
			}
			else {
				logger.error("CONNECT - [{}, {}, {}] [{}] Error sending CONNACK", channelContext.getId(), finalClientId, channelContext.getAddress(), channelContext.getConnectedMs(), t);
				this.disconnectClientSession(session, DisconnectReason.FORCED_INTERNAL);
			}
			
			return s;
		});
		
	}
	
	/**
	 * With a session, the write goes through that session, so an overflow ends it. Without one,
	 * the write goes straight to the channel accessor; every refusal in handleConnect takes that
	 * path.
	 */
	private WriteToken sendConnack(ConnectReturnCode code, boolean sessionPresent, IClientSession session, ChannelContext channelContext, boolean close) {
		if(session != null) {
			return this.doWriteControlPacket(new Connack(sessionPresent, code), session, close);
		}
		else {
			return this.doWriteControlPacket(new Connack(sessionPresent, code), channelContext.getAccessor(), channelContext.getId(), close);
		}
	}

	/**
	 * Checks run in the order authorization, topic length, topic levels. Each failure disconnects
	 * with AUTHORIZATION_FAILURE and publishes the will before the message reaches publishHandler.
	 * The inbound message counter and the debug output have already run by then, even for refused
	 * messages.
	 */
	private void handlePublish(IClientSession session, Publish publish) {
		
		String clientId = session.getClientId();
		String username = this.getUsername(session);
		int qos = publish.getFlags().getQos();
		
		this.statsTracker.onMessageIn();
		this.packetDebugger.debugPublishReceived(session, publish);
		
		// Check if the user has access to publish to the topic
		if(!this.authorizor.doWriteCheck(clientId, username, publish.getTopicName())) {
			logger.warn("PUBLISH - Failed authorization [client ID: {}, username: {}, topic: {}]", clientId, username, publish.getTopicName());
			this.disconnectClientSession(session, DisconnectReason.AUTHORIZATION_FAILURE);
			return;
		}

		// Check topic length
		String topic = publish.getTopicName();
		if (topic.length() > this.maxTopicLength) {
			logger.warn("PUBLISH - topic with length {} exceeds max allowed length {}", 
				topic.length(),
				this.maxTopicLength
			);

			// Disconnect the client if it exceeds the configured maximum topic length
			this.disconnectClientSession(session, DisconnectReason.AUTHORIZATION_FAILURE);
			return;
		}
		// Check topic levels (if maxTopicLevels is configured)
		if (this.maxTopicLevels > 0) {
			// For example, with maxTopicLevels 3, a topic for which countLevels returns 4
			// disconnects the client.
			long levels = TopicUtils.countLevels(topic);
			if (levels > this.maxTopicLevels) {
				logger.warn("PUBLISH - topic with {} levels exceeds max allowed {} levels", 
					levels,
					this.maxTopicLevels
				);

				// Disconnect the client if it exceeds the configured maximum topic levels
				this.disconnectClientSession(session, DisconnectReason.AUTHORIZATION_FAILURE);
				return;
			}
		}

		try {

			// A QoS outside 0 to 2 matches no case, so no handler runs. The byte count, retained
			// update and listener notification below still run.
			switch(qos) {
				// DUP is only enforced for 3.1.1 sessions. A 3.1 client sending DUP on a QoS 0
				// publish is delivered normally.
				case 0:
					// Do not allow dup if qos=0
					if(publish.getFlags().isDup() && ProtocolLevel.MQTT_v3_1_1.equals(session.getProtocolLevel())) {
						logger.warn("PUBLISH - Protocol violation: DUP set for QoS0 [client ID: {}, topic: {}, id: {}]", clientId, publish.getTopicName(), publish.getPacketIdentifier());
						this.disconnectClientSession(session, DisconnectReason.PROTOCOL_VIOLATION);
						return;
					}
					else {
						logger.debug("PUBLISH - QoS 0");
						this.publishHandler.handleQos0Publish(session, publish);
					}
					break;
					
				case 1:
					logger.debug("PUBLISH - QoS 1");
					this.publishHandler.handleQos1Publish(session, publish);
					break;
					
				case 2:
					logger.debug("PUBLISH - QoS 2");
					this.publishHandler.handleQos2Publish(session, publish);
					break;
			}
	
			// Payload bytes are added to the session's counter only when the publish was handed
			// off without a ControlPacketException.
			int messageByteCount = publish.getPayload().length;
			long totalBytesTx = session.incBytesTx(messageByteCount);
			
			logger.trace("PUBLISH - Handling payload size of {} bytes from [client ID: {}, topic: {}]", messageByteCount, clientId, publish.getTopicName());

			logger.debug("PUBLISH - Total byte count transmitted for client {} is {}", session.getClientId(), totalBytesTx);
		} catch (ControlPacketException e) {
			// A parse failure is logged but does not stop the retained update or the listener
			// notification below.
			logger.error("PUBLISH - Error parsing packet [client ID: {}, topic: {}, id: {}]", clientId, publish.getTopicName(), publish.getPacketIdentifier(), e);
		}
		
		// If the message is retained, update the store
		if(publish.getFlags().isRetain()) {
			logger.debug("PUBLISH - Updating retained publish [client ID: {}, topic: {}]", clientId, publish.getTopicName());
			// The retained copy is tagged RETAINED_PUB with the publishing client id as source.
			// handleSubscribe passes that source on when it replays the message to new
			// subscribers.
			MessageContext messageContext = new MessageContext("RETAINED_PUB", session.getClientId());
			InternalMessage msg = new InternalMessage(publish, messageContext);
			msg.markSent(new Date().getTime());
			this.publishHandler.updateRetained(msg);
			
		}
		// Listeners see the inbound publish only after the retained store is updated.
		serverListenerManager.notifyInboundPublish(session, publish);
	}
	
	/**
	 * QoS 2 steps are delegated to publishHandler. A parse error is printed and the packet
	 * dropped, and the session stays open.
	 */
	private void handlePubrel(IClientSession session, Pubrel pubrel) {
		try {
			this.publishHandler.handlePubrel(session, pubrel);
		} catch (ControlPacketException e) {
			e.printStackTrace();
		}
	}
	
	private void handlePubrec(IClientSession session, Pubrec pubrec) {
		try {
			this.publishHandler.handlePubrec(session, pubrec);
		} catch (ControlPacketException e) {
			e.printStackTrace();
		}
	}
	
	private void handlePubcomp(IClientSession session, Pubcomp pubcomp) {
		this.publishHandler.handlePubcomp(session, pubcomp);
	}
	
	/**
	 * QoS 1 acknowledgements from the client go straight to publishHandler with no local checks.
	 */
	private void handlePuback(IClientSession session, Puback puback) {
		this.publishHandler.handlePuback(session, puback);
	}

	/**
	 * Each filter gets a return code from the authorization, format, length and level checks.
	 * Accepted filters are added to the subscription manager and the session, and then a SUBACK is
	 * written. Retained messages matching each new subscription are queued only after the SUBACK
	 * write.
	 */
	private void handleSubscribe(IClientSession session, Subscribe subscribe) {
		
		String clientId = session.getClientId();
		String username = this.getUsername(session);
		int packetId = subscribe.getPacketIdentifier();

		logger.info("SUBSCRIBE - [{}, {}, {}] on topic(s) {}", session.getSessionId().toString(), clientId, session.getAddress(), subscribe.getTopicFilters());

		// Mark the subscription as in process
		if(this.markSubscribe(clientId, packetId, subscribe) != null) {
			// If the subscription has already been marked, ignore the request
			logger.warn("Received SUBSCRIBE message for packet ID {} that is already in-progress", packetId);
			return;
		}
		
		// Loop through all topics to check is client is allowed to subscribe
		logger.debug("SUBSCRIBE - Performing authorization read check on username {}", username);
		
		// Validate that the client has read access to the topics it is subscribing to
		List<SubscribeTopicFilter> filters = subscribe.getTopicFilters();
		// doReadCheck returns one code per filter, either a granted QoS or Failure. The loop below
		// can only turn a granted code into Failure, never raise it.
		List<SubscribeReturnCode> authCheckedCodes = this.authorizor.doReadCheck(clientId, username, filters);
		List<SubscribeReturnCode> returnCodes = new ArrayList<>();
	
		for(int i = 0; i < filters.size(); i++) {
			SubscribeTopicFilter filter = filters.get(i);
			// authCheckedCodes has the same size and order as filters. The code at index i is the
			// authorization result for filter i; an empty list (no service decided) refuses them all.
			SubscribeReturnCode returnCode = authCheckedCodes.isEmpty() ? SubscribeReturnCode.Failure : authCheckedCodes.get(i);
			
			// Format is checked first, regardless of authorization. An invalid filter is refused
			// and alerted once, even if it was also unauthorized.
			if (!TopicUtils.isSubscriptionTopicValid(filter.getTopic())) {
				String reason = StringUtils.join("Invalid topic format");
				logger.warn("SUBSCRIBE - [{}, {}, {}] Failed: {} on topic '{}' with QoS {}", session.getSessionId().toString(), clientId, session.getAddress(), reason, filter.getTopic(), filter.getQos());
				returnCode = SubscribeReturnCode.Failure;
				this.generateSubscribeFailedAlert(session, filters.get(i), reason);
			} else if (!SubscribeReturnCode.Failure.equals(returnCode)) {
				String topic = filters.get(i).getTopic();
				// Length counts the chars of the filter string. For example, with maxTopicLength
				// 64, a 65-character filter is refused.
				if (topic.length() > this.maxTopicLength) {
					String reason = StringUtils.join(
						"Exceeded max allowed ", 
						this.maxTopicLength, 
						" length"
					);
						logger.warn("SUBSCRIBE - [{}, {}, {}] Failed: {} on topic '{}' with QoS {}", session.getSessionId().toString(), clientId, session.getAddress(), reason, filter.getTopic(), filter.getQos());
					returnCode = SubscribeReturnCode.Failure;
					this.generateSubscribeFailedAlert(session, filters.get(i), reason);
				} else {		
					if (this.maxTopicLevels > 0) {
						long levels = TopicUtils.countLevels(topic);
						if (levels > this.maxTopicLevels) {
							String reason = StringUtils.join(
								"Exceeded max allowed ", 
								this.maxTopicLevels, 
								" levels"
							);

							logger.warn("SUBSCRIBE - [{}, {}, {}] Failed: {} on topic '{}' with QoS {}", session.getSessionId().toString(), clientId, session.getAddress(), reason, filter.getTopic(), filter.getQos());
							returnCode = SubscribeReturnCode.Failure;
							this.generateSubscribeFailedAlert(session, filters.get(i), reason);
						}
					}
				}
			} else {
				// Unauthorized filters keep their Failure code. The alert uses the session's
				// stored username, which is null for anonymous clients rather than anonUsername.
				String reason = StringUtils.join("Not authorized for username ", session.getUsername());
				logger.warn("SUBSCRIBE - [{}, {}, {}] Failed: {} on topic '{}' with QoS {}", session.getSessionId().toString(), clientId, session.getAddress(), reason, filter.getTopic(), filter.getQos());
				this.generateSubscribeFailedAlert(session, filter, reason);
			}
			
			returnCodes.add(returnCode);
		}

		// Add the subscriptions to the subscription store
		Collection<SubscribeTopicFilter> successfulSubscriptions = new ArrayList<>();
		List<SubscribeReturnCode> subackCodes = new ArrayList<>();

		// returnCodes and filters share indices, so code i belongs to filter i. subackCodes is
		// built in the same order, one entry per filter.
		for(int i = 0; i < returnCodes.size(); i++) {
			
			SubscribeReturnCode code = returnCodes.get(i);
			SubscribeTopicFilter filter = filters.get(i);
			
			// Add successful subscriptions to subscription manager to propagate retained messages
			if(!code.equals(SubscribeReturnCode.Failure)) {
				
				// The stored filter carries the granted QoS from the code, not the requested one.
				// For example, a QoS 2 request granted 1 is stored as 1.
				SubscribeTopicFilter subscribedFilter = new SubscribeTopicFilter(filter.getTopic(), code.toInt());
				
				try {
					this.subscriptionManager.add(clientId, subscribedFilter);
				}
				catch(Exception e) {
					logger.error("SUBSCRIBE - [{}, {}, {}] Error while attempting to add subscription on topic {}:{}", session.getSessionId().toString(), clientId, session.getAddress(), filter.getTopic(), code.toInt(), e);
					// A store failure turns this filter's SUBACK code into Failure and keeps the
					// filter out of the session and the retained replay.
					subackCodes.add(SubscribeReturnCode.Failure);
					continue;
				}
	
				// Keep track of the successful subscriptions
				session.onSubscribe(subscribedFilter);
				
				// Add topic to collection for further processing
				successfulSubscriptions.add(subscribedFilter);
			}
			
			subackCodes.add(code);
		}
		
		// MQTT 3.1 brokers (protocol versions < 3.1.1) should always return the requested QoS in SUBACK
		if(ProtocolLevel.MQTT_v3_1.equals(session.getProtocolLevel())) {
			// Under 3.1 the SUBACK repeats each requested QoS, even for refused filters. The
			// refused filters are still kept out of the store.
			List<SubscribeReturnCode> codes = filters.stream().map(filter->SubscribeReturnCode.fromInt(filter.getQos())).collect(Collectors.toList());
			this.doWriteControlPacket(new Suback(packetId, codes), session, false);
		} 
		else {
			this.doWriteControlPacket(new Suback(packetId, subackCodes), session, false);
		}
		
		// Publish retained messages matching the new subscription by looping through all matching filters
		// and pushing the retained message to the client queue
		for(SubscribeTopicFilter filter : successfulSubscriptions) {
			// Only filters that were actually stored replay retained messages.
			Collection<InternalMessage> retainedMessages = this.subscriptionManager.getRetainedMessages(filter);
			
			// Loop through all matching retained messages
			for(InternalMessage msg : retainedMessages) {
				
				String topic = msg.getTopic();
				// As on the live path, a filter starting with a wildcard matches no topic starting with "$".
				if (topic.startsWith("$") && !filter.getTopic().startsWith("$")) {
					continue;
				}
				// The retained message is sent at the lower of its own QoS and the granted QoS.
				// For example, a QoS 2 retained message on a QoS 1 subscription goes out at 1.
				byte[] payload = ((Publish)msg.getPacket()).getPayload();
				int pubQos = Integer.min(msg.getQos(), filter.getQos());
				
				try {
					this.publishHandler.publishToSubscribedClient(session, topic, pubQos, payload, true, new PublishContext(msg.getContext().getSourceClientId(), "RETAINED_PUB_ON_SUB"));
				} catch (ControlPacketException e) {
					logger.error("SUBSCRIBE - Error adding retained PUBLISH for client - ID: {}", clientId, e);
				}
			}
		}
		
		// Clear marked subscription indicating that we have completed processing the request
		if(this.releaseSubscribe(clientId, packetId) == null) {
			logger.warn("SUBSCRIBE - No marked SUBSCRIBE message {} to release for client {}", packetId, clientId);
		}
		
		// Listeners get the SUBSCRIBE as received, with requested rather than granted QoS values.
		this.serverListenerManager.notifySubscribe(session, subscribe);
	}

	/**
	 * Raises MQTT_SUBSCRIBE_FAILED naming the client, its address, the filter, its requested QoS
	 * and the reason.
	 */
	private void generateSubscribeFailedAlert(IClientSession session, SubscribeTopicFilter filter, String reason) {
		this.alertService.handleAlert(new ChariotAlert(
			ServerAlertType.MQTT_SUBSCRIBE_FAILED.name(), 
			new Date().getTime(), 
			StringUtils.join(
				"Client [", 
				session.getClientId(), 
				", ", 
				session.getAddress().toString(),
				"] failed to subscribe on topic '", 
				filter.getTopic(), 
				"' with QoS ",
				filter.getQos(),
				": ",
				reason
			)
		));
	}
	
	/**
	 * No authorization or format checks are made here. Each listed filter is removed from both the
	 * subscription manager and the session. The UNSUBACK is sent whatever those removals found.
	 */
	private void handleUnsubscribe(IClientSession session, Unsubscribe unsubscribe) {

		String clientId = session.getClientId();
		int packetId = unsubscribe.getPacketIdentifier();
		List<String> filters = unsubscribe.getTopicFilters();
		
		logger.info("UNSUBSCRIBE - for Client [{}, {}, {}] on topic(s) {}", 
			session.getSessionId(), 
			clientId, 
			session.getAddress(), 
			unsubscribe.getTopicFilters()
		);
		
		for(String filter : filters) {
			this.subscriptionManager.remove(clientId, filter);
			session.onUnsubscribe(filter);
		}
		
		this.doWriteControlPacket(new Unsuback(packetId), session, false);
		this.serverListenerManager.notifyUnsubscribe(session, unsubscribe);
	}

	/**
	 * A null stored username maps to anonUsername only when anonymous access is on; otherwise null
	 * is passed through to the authorizor.
	 */
	private String getUsername(IClientSession session) {
		return (this.allowAnonymous && session.getUsername() == null) ? this.anonUsername : session.getUsername();
	}
	
	/**
	 * synchronized makes the check and the put one step, so two threads marking the same key
	 * cannot both get null. Returns the SUBSCRIBE already in progress, or null after recording
	 * this one.
	 */
	private synchronized Subscribe markSubscribe(String clientId, long packetId, Subscribe subscribe) {
		String key = this.getSubscribeKey(clientId, packetId);
		if(this.subscriptionsInProgress.containsKey(key)) {
			return this.subscriptionsInProgress.get(key);
		}
		else {
			this.subscriptionsInProgress.put(key, subscribe);
			return null;
		}
	}
	
	/**
	 * Returns the removed SUBSCRIBE, or null if nothing was recorded under the key.
	 */
	private synchronized Subscribe releaseSubscribe(String clientId, long packetId) {
		return this.subscriptionsInProgress.remove(this.getSubscribeKey(clientId, packetId));
	}

	/**
	 * For example, client id dev1 and packet id 7 give dev1--7.
	 */
	private String getSubscribeKey(String clientId, long packetId) {
		return new StringBuffer(clientId).append("--").append(packetId).toString();
	}
	
	/**
	 * Each pass ends every active session whose keep-alive has expired, with its will published.
	 * It then runs each listener's session cleanup and sleeps for the check interval.
	 */
	private class KeepAliveMonitor extends Thread {

		final Logger logger = LoggerFactory.getLogger(KeepAliveMonitor.class);
		private final long interval;
		/**
		 * volatile so that a stopRunning call from another thread is seen by the loop.
		 */
		private volatile boolean running;
		
		public KeepAliveMonitor() {
			this.running = true;
			this.interval = PacketHandler.this.keepAliveCheckInterval;
		}
		
		public void stopRunning() {
			this.logger.info("Stopping the KeepAliveMonitor Thread {}", this.getId());
			this.running = false;
			this.interrupt();
		}

		@Override
		public void run() {

			while(running) {
				try {
					// The ids are taken once per pass. A client whose session is gone by the time
					// it is looked up gets null and is skipped.
					final Set<String> clientIds = PacketHandler.this.manager.getActiveClientIds();
					this.logger.trace("KEEPALIVE THREAD: Checking {} active client sessions", clientIds.size());
					
					for(String clientId : clientIds) {
						this.logger.trace("KEEPALIVE THREAD: Checking {} client", clientId);
						IClientSession session = PacketHandler.this.manager.getClientSession(clientId);
						if(session != null && session.hasKeepAliveExpired()) {
							this.logger.info("Keep Alive Timeout detected for Client {}", clientId);
							// endSession takes the session's connect lock, so a timeout cannot
							// interleave with a CONNECT that is taking over the same session.
							PacketHandler.this.endSession(session.getSessionId(), session, "Keep Alive Timeout", DisconnectReason.KEEP_ALIVE_TIMEOUT, true, false);
						}
					}
					
					for(Map.Entry<String, ISessionListener> entry: PacketHandler.this.sessionListeners.entrySet()) {
						String name = entry.getKey();
						this.logger.trace("KEEPALIVE THREAD: performing session cleanup for {}", name);
						entry.getValue().doSessionCleanup();
					}
					
					try {
						Thread.sleep(interval);
					}
					catch(InterruptedException ie) {
						// An interrupt only cuts the sleep short. The loop then checks running,
						// which is how stopRunning ends the thread.
						this.logger.debug("KeepAliveThread {} interrupted", this.getId());
					}
				}
				catch(Exception e) {
					// Any other exception is logged and the loop continues at once, skipping that
					// pass's sleep.
					this.logger.warn("Error checking for keep alive timeouts", e);
				}
			}
		}
	}
	
	
	/**
	 * Each pass asks both the outbound and inbound message handlers to check every active client,
	 * then sleeps for redeliveryInterval.
	 */
	private class MessageRedeliveryMonitor extends Thread {

		final Logger logger = LoggerFactory.getLogger(MessageRedeliveryMonitor.class);
		private final long interval;
		private volatile boolean running;
		
		public MessageRedeliveryMonitor() {
			this.running = true;
			this.interval = PacketHandler.this.redeliveryInterval;
		}
		
		public void stopRunning() {
			this.logger.info("Stopping the MessageRedeliveryMonitor Thread {}", this.getId());
			this.running = false;
			this.interrupt();
		}

		@Override
		public void run() {

			while(running) {
				try {
					final Set<String> clientIds = PacketHandler.this.manager.getActiveClientIds();
					this.logger.trace("REDELIVERY THREAD: Checking {} active client sessions", clientIds.size());
					
					for(String clientId : clientIds) {
						
						this.logger.trace("REDELIVERY THREAD: Checking client ID: {}", clientId);
						IClientSession session = PacketHandler.this.manager.getClientSession(clientId);
						if(session != null) {
							PacketHandler.this.outboundMessageHandler.checkClient(session);
							PacketHandler.this.inboundMessageHandler.checkClient(session);
						}
						else {
							this.logger.warn("Unable to check message redelivery for active client session for client ID {}", clientId);
						}
					}
					
					try {
						Thread.sleep(interval);
					}
					catch(InterruptedException ie) {
						this.logger.trace("KeepAliveThread {} interrupted", this.getId());
					}
				}
				catch(Exception e) {
					this.logger.warn("Error checking for message redelivery", e);
				}
			}
		}
	}
	
	/**
	 * Logs received publishes at two levels of detail. Trace adds the retain flag, packet id and
	 * dup flag to what the debug line shows.
	 */
	private class PacketDebugger {
		
		final Logger logger = LoggerFactory.getLogger(PacketDebugger.class);
		
		public void debugPublishReceived(IClientSession session, Publish publish) {
			if(this.logger.isTraceEnabled()) {
				this.logger.trace("PUBLISH - [{}, {}, {}] Topic: {}, QoS: {}, Retained: {}, ID: {}, Dup: {}", session.getSessionId(), session.getClientId(), session.getAddress(), publish.getTopicName(), publish.getFlags().getQos(), publish.getFlags().isRetain(), publish.getPacketIdentifier(), publish.getFlags().isDup());
			}
			else if(this.logger.isDebugEnabled()) {
				this.logger.debug("PUBLISH - [{}, {}, {}] Topic: {}, QoS: {}", session.getSessionId(), session.getClientId(), session.getAddress(), publish.getTopicName(), publish.getFlags().getQos());
			}
		}
	}
}
