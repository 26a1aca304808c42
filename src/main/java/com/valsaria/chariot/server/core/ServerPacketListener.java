/*
 * Holds each connection's partly read packet state, a pending fixed header and a pending packet,
 * in concurrent maps keyed by connection UUID. These maps are exposed to the PacketListener base
 * through the store, get and remove hooks. Size limits are enforced from the remaining length, and
 * receivePacket decodes a finished packet and queues it on the received packet manager. The
 * constructor registers this object as a session listener, whose onSessionEnd and doSessionCleanup
 * callbacks discard stale partial state.
 */
package com.valsaria.chariot.server.core;

import ch.qos.logback.classic.Level;

import com.valsaria.chariot.common.model.ConnectionType;
import com.valsaria.chariot.mqtt.control.ControlPacket;
import com.valsaria.chariot.mqtt.control.ControlPacketException;
import com.valsaria.chariot.mqtt.control.ControlPacketType;
import com.valsaria.chariot.mqtt.util.ControlPacketUtils;
import com.valsaria.chariot.server.core.io.PacketListener;
import com.valsaria.chariot.server.core.io.PendingFixedHeader;
import com.valsaria.chariot.server.core.io.PendingPacket;
import com.valsaria.chariot.server.core.io.ReceivedPacket;
import com.valsaria.chariot.server.impl.ServerStatsTracker;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ServerPacketListener extends PacketListener implements ISessionListener
{
    static final Logger logger = LoggerFactory.getLogger(ServerPacketListener.class);

    /**
     * Holds the partial packet for each connection id; entries are removed on session end, on
     * DISCONNECT, through the removal hook, and by cleanup once expired.
     */
    private Map<UUID, PendingPacket> pendingPackets;
    private Map<UUID, PendingFixedHeader> pendingFixedHeaders;
    private final PacketHandler packetHandler;
    /**
     * Age limit passed to PendingPacket.isExpired during cleanup.
     */
    private long pendingExpiration = 3600000;

    // Maximum size for a message in bytes
    private int maxMessageSize;
    // Maximum size for a CONNECT message in bytes
    private int maxConnectSize;

    /**
     * Its description is the key under which this listener is registered with the handler.
     */
    private ConnectionType type;

    private ServerStatsTracker tracker;

    protected ServerPacketListener(PacketHandler handler, QueueManager<UUID, ReceivedPacket> receivedPacketManager, int maxMessageSize, int maxConnectSize, ConnectionType type, ServerStatsTracker tracker)
    {
        super(receivedPacketManager);
        this.packetHandler = handler;
        this.pendingPackets = new ConcurrentHashMap<UUID, PendingPacket>();
        this.pendingFixedHeaders = new ConcurrentHashMap<UUID, PendingFixedHeader>();
        
        this.maxMessageSize = maxMessageSize;
        this.maxConnectSize = maxConnectSize;
        this.tracker = tracker;
        this.type = type;
        
        // This object is handed to the handler before any subclass constructor has run.
        packetHandler.registerSessionListener(type.getDescription(), this);
    }
    

    protected ServerStatsTracker getServerStatsTracker()
    {
        return tracker;
    }

    protected PacketHandler getPacketHandler() {
        return packetHandler;
    }

    public void handleLostConnection(ChannelContext channelContext, DisconnectReason reason) {
        packetHandler.handleConnectionLost(channelContext, reason, true);
    }

    @Override
    public void onSessionEnd(UUID id)
    {
        // A pending packet or header found at session end means a packet was cut off mid-read,
        // hence the warnings; both maps are cleared for the id in every case.
        PendingPacket pendingPacket = pendingPackets.remove(id);
        
        if (pendingPacket != null)
        {
            logger.warn("Removed pending packet for {}", id);
        }
        else
        {
            logger.trace("No pending packet for {}", id);
        }
        
        PendingFixedHeader pendingFixedHeader = pendingFixedHeaders.remove(id);
        if (pendingFixedHeader != null)
        {
            logger.warn("Removed pending fixed header for {}", id);
        }
        else
        {
            logger.trace("No pending fixed header for {}", id);
        }
    }

    @Override
    public void doSessionCleanup()
    {
        // Iterates over a snapshot of the keys and re-reads each entry, since it may have been
        // completed or removed after the snapshot; only pending packets are aged here.
        Set<UUID> keys = new HashSet<UUID>(pendingPackets.keySet());
        Iterator<UUID> iter = keys.iterator();
        while (iter.hasNext())
        {
            UUID id = iter.next();
            PendingPacket pending = pendingPackets.get(id);
            if (pending != null && pending.isExpired(pendingExpiration))  
            {
                logger.warn("Removing expired pending packet for {}", id);
                pendingPackets.remove(id);
            }
        }
    }

    @Override
    protected void validatePacket(ControlPacketType type, int remainingLength) throws ControlPacketException
    {
        // Check for packets that exceed the size limits
        if (ControlPacketType.CONNECT.equals(type) && remainingLength > maxConnectSize)
        {
            logger.warn("Received a CONNECT packet that exceeds the maximum size {} > {}", remainingLength, maxConnectSize);
            throw new ControlPacketException(type, "CONNECT packet exceeds maximum size");
        }
        else if (remainingLength > maxMessageSize)
        {
            logger.warn("Received a message that exceeds the maximum size {} > {}", remainingLength, maxMessageSize);
            throw new ControlPacketException(type, "Message exceeds maximum size");
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    protected PendingPacket getPendingPacket(UUID id)
    {
        return pendingPackets.get(id);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    protected PendingFixedHeader getPendingFixedHeader(UUID id)
    {
        return pendingFixedHeaders.get(id);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    protected void removePendingFixedHeader(UUID id)
    {
        pendingFixedHeaders.remove(id);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    protected void removePendingPacket(UUID id)
    {
        pendingPackets.remove(id);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    protected void storePendingPacket(UUID id, PendingPacket packet)
    {
        pendingPackets.put(id, packet);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    protected void storePendingFixedHeader(UUID id, PendingFixedHeader header)
    {
        pendingFixedHeaders.put(id, header);
    }

    public void receivePacket(ChannelContext channelContext, PendingPacket pendingPacket)
    {
        ControlPacket packet;
        try
        {
            // Bytes are counted from the fixed header before decoding, so a packet that then fails
            // to decode is still counted.
            tracker.onBytesIn(pendingPacket.getFixedHeader().getControlPacketLength());
            packet = ControlPacketUtils.getControlPacket(pendingPacket.getFixedHeader().getType(), pendingPacket.getFixedHeader().getFlags(), pendingPacket.getRemainingBytes());
            log(Level.DEBUG, "Receiving packet of type {}", packet.getType());
            switch (packet.getType()) {
                // DISCONNECT clears this connection's pending packet, then falls through to be
                // queued like the types below it.
                case DISCONNECT:
                    pendingPackets.remove(channelContext.getId());
                case PINGREQ:
                case CONNECT:
                case PINGRESP:
                case PUBACK:
                case PUBCOMP:
                case PUBLISH:
                case PUBREC:
                case PUBREL:
                case SUBACK:
                case SUBSCRIBE:
                case UNSUBACK:
                case UNSUBSCRIBE:
                    // Every listed type reaches this add, and falling into default only ends the
                    // switch; any type not listed is dropped without being queued.
                    getReceivedPacketManager().add(channelContext.getId(), new ReceivedPacket(packet, channelContext));
                default:
                    // Un-expected, ignored
                    break;
            }
        }
        catch (ControlPacketException e)
        {
            // A decode failure is reported as a lost connection with CONTROL_PACKET_ERROR instead
            // of being thrown.
            logger.error("Error receiving packet", e);
            handleLostConnection(channelContext, DisconnectReason.CONTROL_PACKET_ERROR);
        }
    }
}
