/*
 * Declares the state of one MQTT client session. This covers identity (client id, session UUID,
 * username, address and protocol level), connection state and type, keep-alive, last will,
 * subscriptions, byte counters and message queues. Outbound and inbound messages have separate
 * queues, each read through a peek method and shortened through a separate remove method, plus a
 * flag per direction recording whether it is queued. In-flight messages are addressed by an
 * InFlightType together with a packet id. Packet identifiers are handed out and freed through the
 * session, which also exposes write and connect lock objects.
 */
package com.valsaria.chariot.server.service;

import com.valsaria.chariot.common.model.ConnectionState;
import com.valsaria.chariot.common.model.ConnectionType;
import com.valsaria.chariot.mqtt.control.ControlPacket;
import com.valsaria.chariot.mqtt.control.ProtocolLevel;
import com.valsaria.chariot.mqtt.control.SubscribeTopicFilter;
import com.valsaria.chariot.mqtt.model.InFlightType;
import com.valsaria.chariot.mqtt.model.InternalMessage;
import com.valsaria.chariot.mqtt.model.LastWillAndTestament;
import com.valsaria.chariot.server.core.ChannelAccessor;
import com.valsaria.chariot.server.core.ChannelContext;

import java.net.InetAddress;
import java.util.Collection;
import java.util.UUID;

public interface IClientSession {

    void onSubscribe(SubscribeTopicFilter topicFilter);

    void onUnsubscribe(String topicFilter);

    Collection<SubscribeTopicFilter> getSubscriptions();

    void setState(ConnectionState state);

    void setType(ConnectionType type);

    void update(ChannelContext channelContext, String username,
            int keepAlive);

    ConnectionState getState();

    ConnectionType getType();

    ChannelAccessor getChannelAccessor();

    LastWillAndTestament getLwt();

    void setLwt(LastWillAndTestament lwt);

    String getClientId();

    UUID getSessionId();

    String getUsername();

    InetAddress getAddress();

    int getKeepAlive();

    void addOutboundMessage(InternalMessage message);

    void addInboundMessage(InternalMessage message);

    void storeInFlightMessage(InFlightType type, int packetId,
            InternalMessage message);

    /**
     * Returns the InternalMessage, unlike storeInFlightMessage, so the discarded entry is handed
     * back to the caller.
     */
    InternalMessage discardInFlightMessage(InFlightType type, int packetId);

    InternalMessage getInFlightMessage(InFlightType type, int packetId);

    void updateInFlightMessage(InFlightType type, int packetId,
            ControlPacket updated);

    boolean markInFlightMessageComplete(InFlightType type, int packetId);

    InternalMessage peekNextOutboundMessage();

    InternalMessage peekNextInboundMessage();

    void removeNextOutboundMessage();

    void removeNextInboundMessage();

    boolean hasOutboundMessages();

    boolean hasInboundMessages();

    int getOutboundMessagesCount();
    
    int getInboundMessagesCount();

    boolean isInboundQueued();

    boolean isOutboundQueued();

    void setInboundQueued(boolean inboundQueued);

    void setOutboundQueued(boolean outboundQueued);

    boolean isClean();

    boolean isBridgeClient();

    Object getWriteLock();

    Object getConnectLock();

    int nextPacketIdentifier();

    /**
     * Returns a boolean for the freed identifier, while nextPacketIdentifier returns the int to
     * use next.
     */
    boolean freePacketIdentifier(int packetIdentifier);

    void updateKeepAliveTimestamp();

    boolean hasKeepAliveExpired();

    long getLastActiveTime();

    long getConnectedOn();

    void setConnectedOn(long connectedOn);

    long getBytesTx();

    void setBytesTx(long bytesTx);

    /**
     * The increment methods return a long, unlike the setters, so the caller gets a value back
     * from each increment.
     */
    long incBytesTx(long bytesTx);

    long getBytesRx();

    void setBytesRx(long bytesRx);

    long incBytesRx(long bytesTx);

    ProtocolLevel getProtocolLevel();
    
    Integer getPacketWriteQueueSize();

}
