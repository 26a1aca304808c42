/*
 * Declares the registry of client sessions. Sessions are created by initClientSession from a
 * channel context and connect parameters, and made active by activateClientSession. They are
 * looked up by session UUID or client id, and ended by client id or session UUID with a disconnect
 * reason and a flag choosing whether the last will is sent. The registry also reports active
 * counts, ids and per-username authenticated sessions, looks up disconnected sessions separately,
 * and has startup plus a shutdown that takes an IClientSessionHandler.
 */
package com.valsaria.chariot.server.service;

import com.valsaria.chariot.common.model.ConnectionState;
import com.valsaria.chariot.mqtt.control.ProtocolLevel;
import com.valsaria.chariot.mqtt.model.LastWillAndTestament;
import com.valsaria.chariot.server.core.ChannelContext;
import com.valsaria.chariot.server.core.DisconnectReason;

import java.util.List;
import java.util.Set;
import java.util.UUID;

public interface IClientSessionManager {

    public IClientSession getClientSession(UUID sessionId);

    public IClientSession getClientSession(String clientId);

    public IClientSession getDisconnectedSession(UUID sessionId);

    public List<IClientSession> getActiveAuthenticatedClientSessions(String username);

    public void activateClientSession(IClientSession clientSession);

    public boolean hasActiveClientSession(String clientIds);

    public int getNumberOfActiveClientSessions();

    public Set<UUID> getSessionIds();

    public Set<String> getActiveClientIds();

    public void endActiveClientSession(String clientId,
            DisconnectReason reason, boolean sendLWT);

    public void endClientSession(UUID sessionId, DisconnectReason reason,
            boolean sendLWT);

    public IClientSession initClientSession(ChannelContext channelContext,
            String clientId, String username, boolean cleanSession,
            int keepAlive, LastWillAndTestament lwt, ConnectionState state,
            ProtocolLevel protocolLevel, boolean bridgeClient);

    void startup();

    void shutdown(IClientSessionHandler clientSessionStore);

    boolean isLwtTopicUnique(String lwtTopic);

}
