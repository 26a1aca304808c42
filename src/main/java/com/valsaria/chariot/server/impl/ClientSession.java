package com.valsaria.chariot.server.impl;

import com.valsaria.chariot.common.model.ConnectionState;
import com.valsaria.chariot.common.model.ConnectionType;
import com.valsaria.chariot.mqtt.control.ControlPacket;
import com.valsaria.chariot.mqtt.control.ControlPacketType;
import com.valsaria.chariot.mqtt.control.ProtocolLevel;
import com.valsaria.chariot.mqtt.control.SubscribeTopicFilter;
import com.valsaria.chariot.mqtt.model.InFlightType;
import com.valsaria.chariot.mqtt.model.InternalMessage;
import com.valsaria.chariot.mqtt.model.LastWillAndTestament;
import com.valsaria.chariot.server.core.ChannelAccessor;
import com.valsaria.chariot.server.core.ChannelContext;
import com.valsaria.chariot.server.core.PacketIdentifierGenerator;
import com.valsaria.chariot.server.service.IClientSession;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Object to hold info about the session state for a client.       <br>
 * Has a queue for outbound messages, and one for inbound messages <br>
 * Also contains info about subscriptions, in-flight messages, LWT <br>
 * has a reference to the ChannelAccessor for the client.
 */
public class ClientSession implements IClientSession, Runnable {

    /**
     * Per-session state for one MQTT client. The queues and maps are concurrent, and in-flight map
     * access is also serialized on inFlightLock so that storing, discarding and updating an entry
     * happen atomically with respect to each other.
     */
    final static Logger logger = LoggerFactory.getLogger(ClientSession.class);


    /**
     * Locks for synchronization
     */
    private Object writeLock = new Object();
    private Object connectLock = new Object();
    private Object inFlightLock = new Object();

    /**
     * A queue for messages which are waiting to be sent to this client
     */
    private final Queue<InternalMessage> outboundQueue;

    /**
     * A queue for messages which need to be processed as they come in from
     * this client
     */
    private final Queue<InternalMessage> inboundQueue;

    /**
     * Map of all inbound messages which are currently being processed
     */
    private final Map<Integer, InternalMessage> inboundInFlight;

    /**
     * Map of all outbound messages which are currently being processed
     */
    private final Map<Integer, InternalMessage> outboundInFlight;

    /**
     * Map of subscriptions for this client
     */
    private final Map<String, SubscribeTopicFilter> subscriptions;

    /**
     * Flag for marking that the outboundQueue is already queued for delivery,
     * so that it is not queued twice.
     */
    private boolean outboundQueued = false;

    /**
     * Flag for marking that the inboundQueue is already queued for processing,
     * so that it is not queued twice.
     */
    private boolean inboundQueued = false;

    // keep a reference to the channel for anything not a part of the
    // handler context
    private ChannelAccessor accessor;

    /**
     * The state of the client connection.
     */
    private ConnectionState state = ConnectionState.UNKNOWN;

    /**
     * This specifies what type of client this came from.
     */
    private ConnectionType type = ConnectionType.NONE;

    /**
     * The LWT for this session
     */
    private LastWillAndTestament lwt = null;

    /**
     * Id for the session, which is a UUID from the channel context.
     */
    private UUID sessionId;

    /**
     * MQTT protocol level for client
     */
    private ProtocolLevel protocolLevel;

    /**
     * The client id of this session
     */
    private String clientId = null;

    /**
     * username for this session
     */
    private String username = null;

    /**
     * Clean session flag
     */
    private boolean clean = false;

    /**
     * Bridge client flag
     */
    private boolean bridgeClient = false;

    /**
     * For generating packet identifiers
     */
    private PacketIdentifierGenerator idGenerator = new PacketIdentifierGenerator();

    /**
     * Seconds client advertised for keepalive packet to be received. 0 means never timeout
     */
    private int keepAlive = 0;

    /**
     * Timestamp of the last client activity, used for keep alive.
     */
    private long keepAliveTimestamp = 0;

    /**
     * The client remote address
     */
    private InetAddress address = null;

    /**
     * Timestamp (in milliseconds) when the connection was established
     */
    private long connectedOn = 0;

    /**
     * Bytes transmitted in this connection
     */
    private long bytesTx = 0;
    /**
     * Bytes received in this connection
     */
    private long bytesRx = 0;

	/**
	 * Private so sessions are created through ClientSessionBuilder. The session id, accessor and
	 * remote address are copied from the channel context at creation time.
	 */
	private ClientSession(ChannelContext channelContext, String clientId, String username, LastWillAndTestament lwt,
			boolean clean, int keepAlive, ProtocolLevel protocolLevel, boolean bridgeClient) {
		this.sessionId = channelContext.getId();
        this.accessor = channelContext.getAccessor();
        this.address = channelContext.getAddress();

        this.clientId = clientId;
        this.username = username;
        this.lwt = lwt;
        this.clean = clean;
        this.keepAlive = keepAlive;
        this.protocolLevel = protocolLevel;
        this.bridgeClient = bridgeClient;

        //Set up queues
        outboundQueue = new ConcurrentLinkedQueue<>();
        inboundQueue = new ConcurrentLinkedQueue<>();

        inboundInFlight = new ConcurrentHashMap<>();
        outboundInFlight = new ConcurrentHashMap<>();

        subscriptions = new ConcurrentHashMap<>();
	}
	
	/**
	 * Rebinds an existing session to a new channel on reconnect. Only the session id, accessor,
	 * username and keepalive change; the client id, clean flag, LWT, address, subscriptions and
	 * queued or in-flight messages stay as they were.
	 */
	@Override
	public void update(ChannelContext channelContext, String username, int keepAlive) {
		this.sessionId = channelContext.getId();
        this.accessor = channelContext.getAccessor();
        this.username = username;
        this.keepAlive = keepAlive;
	}

    public void run() {
        logger.debug("Running Client Session Thread");
    }

    public void handleChannelEnd() {
    }

    /**
     * @return the state
     */
    public ConnectionState getState() {
        return state;
    }

    /**
     * @return the type
     */
    public ConnectionType getType() {
        return type;
    }

    /**
     * @return the channel accessor
     */
    public ChannelAccessor getChannelAccessor() {
        return accessor;
    }

    /**
     * Delegates to the current accessor, so it throws if the accessor is null.
     */
    public Integer getPacketWriteQueueSize() {
        return accessor.getPacketWriteQueueSize();
    }

    /**
     * @param state the state to set
     */
    public void setState(ConnectionState state) {
        this.state = state;
    }

    /**
     * @param type the type to set
     */
    public void setType(ConnectionType type) {
        this.type = type;
    }

    public LastWillAndTestament getLwt() {
        return lwt;
    }

    public void setLwt(LastWillAndTestament lwt) {
        this.lwt = lwt;
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public UUID getSessionId() {
        return sessionId;
    }

    @Override
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public InetAddress getAddress() {
        return address;
    }

    @Override
    public ProtocolLevel getProtocolLevel() {
        return protocolLevel;
    }

    /**
     * Track subscriptions sent to the client.
     *
     * @param filter The SubscribeTopicFilter object.
     */
    public void onSubscribe(SubscribeTopicFilter filter) {
        logger.debug("Add subscribed topic {} for client {}, session {}", filter.getTopic(), getClientId(), getSessionId());
        // Keyed by topic filter, so subscribing again to the same topic replaces the earlier
        // filter and its options.
        subscriptions.put(filter.getTopic(), filter);
    }

    /**
     * Remove a subscription from the session if it is unsubscribed by the client
     *
     * @param filterTopic Topic filter to remove
     */
    public void onUnsubscribe(String filterTopic) {
        logger.debug("Removing subscribed topic {} for client {}, session {}", filterTopic, getClientId(), getSessionId());
        // A missing filter is only logged, so unsubscribing twice is harmless.
        SubscribeTopicFilter removedFilter = subscriptions.remove(filterTopic);

        if ( removedFilter == null) {
            logger.warn("Subscribed topic {} NOT FOUND", filterTopic);
        }
    }

    @Override
    public Collection<SubscribeTopicFilter> getSubscriptions() {
        // This is a live view backed by the map and reflects later subscribe and unsubscribe
        // calls.
        return subscriptions.values();
    }

    /**
     * Adds a message to the set of in flight messages
     *
     * @param type the type of in flight message to be stored
     * @param id   the packet identifier to be associated with this message
     * @param msg  in flight message to be stored
     */
    public void storeInFlightMessage(InFlightType type, int id, InternalMessage msg) {
        synchronized (inFlightLock) {
            logger.debug("Storing {} in-flight {} message ID {} for client {}, session {}", type, msg.getPacket().getType(), id, getClientId(), getSessionId());
            // An id that is already present overwrites the stored message. A type that is neither
            // INBOUND nor OUTBOUND is silently ignored.
            if (InFlightType.INBOUND.equals(type)) {
                inboundInFlight.put(id, msg);
            } else if (InFlightType.OUTBOUND.equals(type)) {
                outboundInFlight.put(id, msg);
            }
        }
    }

    /**
     * Discards a message from the set of in flight messages
     *
     * @param inFlightType      in flight message type to be discarded
     * @param packetIdentifier to be discarded
     * @return the stored message
     */
    public InternalMessage discardInFlightMessage(InFlightType inFlightType, int packetIdentifier) {
        synchronized (inFlightLock) {
            InternalMessage discardedMessage = null;

            // Only outbound ids are freed, because this session generates outbound packet
            // identifiers, while inbound ids come from the client.
            if (InFlightType.INBOUND.equals(inFlightType)) {
                discardedMessage = inboundInFlight.remove(packetIdentifier);

            } else if (InFlightType.OUTBOUND.equals(inFlightType)) {
                discardedMessage = outboundInFlight.remove(packetIdentifier);
                // The id is freed even when no message was stored under it; a failed free is
                // logged and not treated as an error.
                if (!freePacketIdentifier(packetIdentifier))
                    logger.debug("Failed to free packet ID {} for {} in-flight {} for client {}, session {}", packetIdentifier, inFlightType, getType(discardedMessage), getClientId(), getSessionId());

            } else {
                logger.error("Unknown in-flight type {}", inFlightType);
                return null;
            }

            logger.debug("Discarded {} in-flight {} message ID {} for client {}, session {}", inFlightType, getType(discardedMessage), packetIdentifier, getClientId(), getSessionId());

            return discardedMessage;
        }
    }

    /**
     * Marks an in flight message as complete
     *
     * @param inFlightType      in flight message type to be marked
     * @param packetIdentifier the packet identifier for the message
     * @return boolean - true if the message was found
     */
    public boolean markInFlightMessageComplete(InFlightType inFlightType, int packetIdentifier) {
        synchronized (inFlightLock) {
            // Re-entrant: this thread already holds inFlightLock, and getInFlightMessage acquires
            // it again.
            InternalMessage msg = getInFlightMessage(inFlightType, packetIdentifier);
            if (msg != null) {
                msg.markComplete();
                return true;
            }
            return false;
        }
    }


    /**
     * Gets a message from the set of in flight messages
     *
     * @param inFlightType in flight message type to be stored in a specific map
     * @param id          the packet identifier for the message
     * @return the stored message
     */
    public InternalMessage getInFlightMessage(InFlightType inFlightType, int id) {
        synchronized (inFlightLock) {
            logger.debug("Getting {} in-flight message with ID {}", inFlightType, id);
            // A null type throws NullPointerException from the switch instead of reaching the
            // default branch.
            switch (inFlightType) {
                case INBOUND:
                    return inboundInFlight.get(id);
                case OUTBOUND:
                    return outboundInFlight.get(id);
                default:
                    logger.error("Unknown in-flight type {}", inFlightType);
            }

            return null;
        }
    }

    /**
     * Updates the packet of an in flight message
     *
     * @param inFlightType - type of in flight message, could be inbound or outbound
     * @param id           the packet identifier for the message
     * @param packet       the new packet for the message
     */
    public void updateInFlightMessage(InFlightType inFlightType, int id, ControlPacket packet) {
        synchronized (inFlightLock) {
            logger.debug("Updating {} in-flight message with ID: {}, type: {}, dup: {}", inFlightType, id, packet.getType(), packet.getFlags().isDup());
            InternalMessage msg = getInFlightMessage(inFlightType, id);

            if (msg != null) {
                // Keeps the same in-flight entry and swaps only its packet, for example to the
                // next protocol step or to a duplicate resend.
                msg.refreshPacket(packet);
            } else {
                logger.warn("Cannot find {} in-flight message with ID: {}, type: {}, dup: {}", inFlightType, id, packet.getType(), packet.getFlags().isDup());
            }
        }
    }

    public void addOutboundMessage(InternalMessage msg) {
        logger.trace("Adding outbound message {} for client {}, session {}", msg, getClientId(), getSessionId());
        outboundQueue.add(msg);
    }

    @Override
    public InternalMessage peekNextOutboundMessage() {
        return outboundQueue.peek();
    }

    @Override
    public void removeNextOutboundMessage() {
        // remove() throws NoSuchElementException on an empty queue, so call it only after peek
        // returned a message.
        outboundQueue.remove();
    }

    @Override
    public boolean hasOutboundMessages() {
        return !outboundQueue.isEmpty();
    }

    public void addInboundMessage(InternalMessage msg) {
        logger.trace("Adding inbound message {} for client {}, session {}", msg, getClientId(), getSessionId());
        inboundQueue.add(msg);
    }

    public InternalMessage peekNextInboundMessage() {
        return inboundQueue.peek();
    }

    public void removeNextInboundMessage() {
        // Throws NoSuchElementException when the queue is empty.
        inboundQueue.remove();
    }

    public boolean hasInboundMessages() {
        return !inboundQueue.isEmpty();
    }

    @Override
    public int getOutboundMessagesCount() {
        // size() on ConcurrentLinkedQueue walks the whole queue, so this costs time proportional
        // to the queue length.
        return outboundQueue.size();
    }

    @Override
    public int getInboundMessagesCount() {
        return inboundQueue.size();
    }

    /**
     * Obtains the lock used to synchronize writing to the session
     *
     * @return the lock Object
     */
    public Object getWriteLock() {
        return writeLock;
    }

    /**
     * Obtains the lock used to synchronize connection/reconnections to the session
     *
     * @return the lock Object
     */
    public Object getConnectLock() {
        return connectLock;
    }

    /**
     * Checks if the outbound queue is marked as queued
     *
     * @return true if pending queued
     */
    public boolean isOutboundQueued() {
        return outboundQueued;
    }

    /**
     * Checks if the inbound queue is marked as queued
     *
     * @return true if pending queued
     */
    public boolean isInboundQueued() {
        return inboundQueued;
    }

    /**
     * Mark whether or not the outboundQueue is queued for delivery
     * so that it can only end up there once.
     */
    public void setOutboundQueued(boolean queued) {
        this.outboundQueued = queued;
    }

    /**
     * Mark whether or not the inboundQueue is queued for processing
     * so that it can only end up there once.
     */
    public void setInboundQueued(boolean queued) {
        this.inboundQueued = queued;
    }

    /**
     * Return the clean session flag
     */
    public boolean isClean() {
        return clean;
    }

    public void setClean(boolean clean) {
        this.clean = clean;
    }

    @Override
    public boolean isBridgeClient() {
        return bridgeClient;
    }

    public void setBridgeClient(boolean bridgeClient) {
        this.bridgeClient = bridgeClient;
    }

    @Override
    public int nextPacketIdentifier() {
        // Identifiers are taken from idGenerator, and each must be returned through
        // freePacketIdentifier once its outbound flow completes, otherwise it stays in use.
        return idGenerator.getId();
    }

    @Override
    public boolean freePacketIdentifier(int packetIdentifier) {
        return idGenerator.freeId(packetIdentifier);
    }

    @Override
    public int getKeepAlive() {
        return keepAlive;
    }

    @Override
    public void updateKeepAliveTimestamp() {
        // Wall-clock milliseconds, so a system clock change shifts the computed inactivity.
        keepAliveTimestamp = new Date().getTime();
    }

    @Override
    public long getLastActiveTime() {
        return keepAliveTimestamp;
    }

    private long getLastActiveDelta(long time) {
        // Before the first update, keepAliveTimestamp is 0, so the delta is the full epoch time
        // and any positive keepalive reports as expired.
        return time - keepAliveTimestamp;
    }

    @Override
    public long getConnectedOn() {
        return this.connectedOn;
    }

    @Override
    public void setConnectedOn(long time) {
        this.connectedOn = time;
    }

    @Override
    public boolean hasKeepAliveExpired() {
        long time = new Date().getTime();
        long lastActiveDelta = getLastActiveDelta(time);

        if (logger.isTraceEnabled()) {
        	logger.trace(" hasKeepAliveExpired(): client: {}, time: {}, stamp: {}, {} > {} = {}", 
                getClientId(), time, keepAliveTimestamp, lastActiveDelta, keepAlive * 1500, (keepAlive>0 && lastActiveDelta>keepAlive*1500));
        }
        
        // Allows one and a half keepalive periods in milliseconds: a keepalive of 60 seconds
        // expires after more than 90,000 ms idle. A keepalive of 0 never expires. The int product
        // overflows for keepalives above about 1.43 million seconds, well beyond MQTT's
        // 65535-second maximum.
        return keepAlive > 0 && lastActiveDelta > keepAlive * 1500;
    }

    @Override
    public long getBytesTx() {
        return bytesTx;
    }

    @Override
    public void setBytesTx(long bytes) {
        this.bytesTx = bytes;
    }

    @Override
    public long incBytesTx(long bytes) {
        // Not atomic; concurrent callers can lose increments.
        return this.bytesTx += bytes;
    }

    @Override
    public long getBytesRx() {
        return bytesRx;
    }

    @Override
    public void setBytesRx(long bytes) {
        this.bytesRx = bytes;
    }

    @Override
    public long incBytesRx(long bytes) {
        return this.bytesRx += bytes;
    }

    private ControlPacketType getType(InternalMessage msg) {
        // Tolerates a null message so that discard logging works when no message was stored under
        // the id.
        return msg == null ? null : msg.getPacket().getType();
    }
    
    public static class ClientSessionBuilder {
        private ChannelContext channelContext;
        private LastWillAndTestament lwt = null;
        private String clientId = null;
        private String username = null;
        private boolean clean = false;
        private boolean bridgeClient = false;
        private int keepAlive = 0;
        /**
         * The protocol level defaults to MQTT 3.1.1 and the keepalive defaults to 0, meaning no
         * timeout, unless set.
         */
        private ProtocolLevel protocolLevel = ProtocolLevel.MQTT_v3_1_1;
        
        public ClientSessionBuilder(String clientId, ChannelContext channelContext) {
        	this.clientId = clientId;
        	this.channelContext = channelContext;
        }
        
        public ClientSessionBuilder lwt(LastWillAndTestament lwt) {
        	this.lwt = lwt;
        	return this;
        }
        
        public ClientSessionBuilder clientId(String clientId) {
        	this.clientId = clientId;
        	return this;
        }
        
        public ClientSessionBuilder username(String username) {
        	this.username = username;
        	return this;
        }
        
        public ClientSessionBuilder clean(boolean clean) {
        	this.clean = clean;
        	return this;
        }
        
        public ClientSessionBuilder bridgeClient(boolean bridgeClient) {
        	this.bridgeClient = bridgeClient;
        	return this;
        }
        
        public ClientSessionBuilder keepAlive(int keepAlive) {
        	this.keepAlive = keepAlive;
        	return this;
        }
        
        public ClientSessionBuilder protocolLevel(ProtocolLevel protocolLevel) {
        	this.protocolLevel = protocolLevel;
        	return this;
        }
        
        public ClientSession build() {
        	// No field is validated here; a null channelContext fails with NullPointerException
        	// inside the constructor.
        	return new ClientSession(channelContext, clientId, username, lwt, clean, keepAlive, protocolLevel, bridgeClient);
        }
    }
}
