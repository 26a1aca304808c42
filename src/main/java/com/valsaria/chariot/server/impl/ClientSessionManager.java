/*
 * Keeps the broker's MQTT client sessions in three maps: stored sessions by UUID, the session UUID
 * of each active client ID, and recently disconnected sessions with the time they ended. A connect
 * goes through initClientSession, which reuses or replaces the stored session with the same client
 * ID, and activateClientSession then marks it active. endActiveClientSession or endClientSession
 * later drop the active entry, record the session as disconnected and close its channel. A
 * background thread started by startup prunes disconnected entries once their keep-alive span has
 * passed. Most reads and changes of the two session maps run under clientLock, and code needing
 * both locks takes clientLock before disconnectedSessionLock.
 */
package com.valsaria.chariot.server.impl;

import com.valsaria.chariot.common.model.ConnectionState;
import com.valsaria.chariot.mqtt.control.ProtocolLevel;
import com.valsaria.chariot.mqtt.model.LastWillAndTestament;
import com.valsaria.chariot.server.core.ChannelContext;
import com.valsaria.chariot.server.core.DisconnectReason;
import com.valsaria.chariot.server.service.IClientSession;
import com.valsaria.chariot.server.service.IClientSessionHandler;
import com.valsaria.chariot.server.service.IClientSessionManager;
import com.valsaria.chariot.server.util.ClientSessionUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientSessionManager implements IClientSessionManager {

    final static Logger logger = LoggerFactory.getLogger(ClientSessionManager.class);

    /**
     * Pause between monitor passes in milliseconds, so a disconnected session can outlive its
     * expiry by up to about this long before it is pruned.
     */
    final static long SESSION_CHECK_INTERVAL = 5000;

    /**
     * Sessions still held, keyed by the channel context ID they were stored under in
     * initClientSession; sessions that are not clean stay here after disconnect so a reconnect
     * with the same client ID can pick them up.
     */
    private final Map<UUID, IClientSession> inMemoryClientSessionStore;
    /**
     * Sessions ended through endClientSession, keyed by session ID, paired with the time they
     * ended; the monitor thread drops each one once it expires.
     */
    private final Map<UUID, DisconnectedSession> disconnectedSessions;
    /**
     * Client ID to session UUID for sessions marked active; a client ID maps to one UUID at a
     * time, so a later activation for the same ID replaces the earlier one.
     */
    private final Map<String, UUID> activeClientSessions;

    /**
     * Where both locks are needed this one is taken first, before disconnectedSessionLock, so the
     * nested blocks cannot deadlock with each other; the monitor thread takes only the second
     * lock.
     */
    private final Object clientLock = new Object();
    private final Object disconnectedSessionLock = new Object();

    /**
     * Null until startup runs; shutdown then skips stopping it and clearing the disconnected map.
     */
    private DisconnectedSessionMonitor sessionMonitor;


    public ClientSessionManager() {
        this.inMemoryClientSessionStore = new ConcurrentHashMap<>();
        this.disconnectedSessions = new ConcurrentHashMap<>();
        this.activeClientSessions = new ConcurrentHashMap<>();
    }

    @Override
    public void startup() {
        logger.debug("Starting up Disconnected Session Monitor with {}ms check interval", SESSION_CHECK_INTERVAL);
        this.sessionMonitor = new DisconnectedSessionMonitor(SESSION_CHECK_INTERVAL);
        this.sessionMonitor.start();
    }

    @Override
    public void shutdown(IClientSessionHandler clientSessionHandler) {
        // Holding clientLock for the whole shutdown blocks initClientSession and
        // activateClientSession while the open sessions are closed.
        synchronized (clientLock) {
            if (sessionMonitor != null) {
                // The thread leaves its loop at the next check of its running flag, after the
                // interrupt cuts any sleep short.
                sessionMonitor.stopRunning();
                sessionMonitor.interrupt();

                synchronized (disconnectedSessionLock) {
                    disconnectedSessions.clear();
                }
            }

            // Close any open sessions
            for (UUID sessionId : inMemoryClientSessionStore.keySet()) {
                // Iterating the ConcurrentHashMap key set tolerates endClientSession removing
                // clean sessions during the loop; the session is fetched first so the handler
                // still receives it after removal.
                IClientSession session = inMemoryClientSessionStore.get(sessionId);
                // remove is false, so sessions that are not clean stay in the store, and
                // SERVER_SHUTDOWN closes them without forcing.
                endClientSession(sessionId, DisconnectReason.SERVER_SHUTDOWN, false);
                clientSessionHandler.onEndClientSession(session);
            }
        }
    }

    /*
     * A session with the same client ID is reused when the clean flag is false,
     * otherwise it is replaced by a new session.
     */
    @Override
    public IClientSession initClientSession(ChannelContext channelContext, String clientId, String username, boolean clean,
                                            int keepAlive, LastWillAndTestament lwt,
                                            ConnectionState state, ProtocolLevel protocolLevel, boolean bridgeClient) {
        synchronized (clientLock) {
            // Searches all stored sessions, not only active ones, so a disconnected session that
            // was kept can be found again; the nested synchronized call on clientLock is allowed
            // because Java monitors are reentrant.
            IClientSession clientSession = getClientSession(clientId);
            boolean existing = (clientSession != null);
            // The old entry is removed in both branches below, because the session is stored again
            // under the new channel's ID at the end.
            if (existing) {
                // Exists and client is reconnecting
                inMemoryClientSessionStore.remove(clientSession.getSessionId());
            }

            logger.debug("Initializing client session [{}, {}], existing={}, clean={}", channelContext.getId(), clientId,
                            existing, clean);

            // Example: a client reconnecting with clean=false keeps its existing session object,
            // updated with the new channel, username and keep-alive; with clean=true the old
            // session is dropped and a fresh one is built even though one existed.
            if (existing && !clean) {
                // Existing session
                logger.debug("Updating an existing Client Session");
                clientSession.update(channelContext, username, keepAlive);

            } else {
                // Does not exist or a clean session was requested
                logger.debug("Creating a new Client Session");
                clientSession = new ClientSession.ClientSessionBuilder(clientId, channelContext).clean(clean)
                                                            .username(username).keepAlive(keepAlive)
                                                            .protocolLevel(protocolLevel)
                                                            .bridgeClient(bridgeClient).build();
            }

            // Set in both branches, so a reused session also takes the new state, channel type and
            // keep-alive timestamp, and its LWT is replaced by the one passed, even when that is
            // null.
            clientSession.setState(state);
            clientSession.setType(channelContext.getType());
            clientSession.updateKeepAliveTimestamp();
            clientSession.setLwt(lwt);

            inMemoryClientSessionStore.put(channelContext.getId(), clientSession);

            return clientSession;
        }
    }

    @Override
    public void activateClientSession(IClientSession session) {
        synchronized (clientLock) {
            // Only the IDs are recorded; the session must already be in the store for
            // getActiveAuthenticatedClientSessions to resolve it.
            this.activeClientSessions.put(session.getClientId(), session.getSessionId());
        }
    }

    @Override
    public void endActiveClientSession(String clientId, DisconnectReason reason, boolean remove) {
        logger.debug("End client session by client ID: {}", clientId);
        // The concurrent map removes the entry atomically before clientLock is taken, so of two
        // concurrent calls for the same client ID only one gets the UUID and ends the session.
        UUID id = this.activeClientSessions.remove(clientId);
        if (id != null) {
            logger.debug("Removed active client session for client ID: {}", clientId);
            endClientSession(id, reason, remove);
        } else {
            logger.warn("No active client session exists for client ID: {}", clientId);
        }
    }

    @Override
    public List<IClientSession> getActiveAuthenticatedClientSessions(String username) {
        List<IClientSession> clientSessions = new ArrayList<>();
        synchronized (clientLock) {
            // Walks active sessions only and resolves each UUID through the store; a null username
            // matches nothing, so the result is then empty.
            for (UUID id : this.activeClientSessions.values()) {
                IClientSession session = this.inMemoryClientSessionStore.get(id);
                if (username != null && username.equals(session.getUsername())) {
                    clientSessions.add(session);
                }
            }
        }

        return clientSessions;
    }

    /**
     * Ends the Client Session with the given ID and disconnects it. The session is
     * removed from the store if it is clean or removal is requested.
     * @param id
     */
    @Override
    public void endClientSession(UUID id, DisconnectReason reason, boolean remove) {
        IClientSession session = null;

        // Under clientLock: drop the session from the store when it is clean or removal is asked,
        // drop its active entry, clear both queued flags and record it as disconnected with the
        // current time; the state change and channel close happen afterwards, outside the lock.
        synchronized (clientLock) {
            // Get session if it exists
            logger.debug("End Client Session by session ID: {}", id);
            session = inMemoryClientSessionStore.get(id);
            if (session == null) {
                logger.debug("Session is already removed");
                // Ending an already-removed session does nothing further, so repeated calls for
                // the same ID stop here.
                return;
            }

            // Clean sessions, or those requested to be removed, are removed
            if (session.isClean() || remove) {
                logger.debug("Completely removing session for client ID: {}", session.getClientId());
                // Example: clean=false with remove=false keeps the entry for reuse; clean=false
                // with remove=true, or clean=true with either flag, removes it.
                inMemoryClientSessionStore.remove(id);
            }

            String clientId = session.getClientId();
            if (clientId != null) {
                logger.debug("Attempting to remove active client session for client ID: {}", clientId);
                this.activeClientSessions.remove(clientId);
            }

            session.setOutboundQueued(false);
            session.setInboundQueued(false);

            // Only logged; the session is still recorded as disconnected and closed again below.
            if (session.getState().equals(ConnectionState.DISCONNECTED)) {
                logger.warn("Session is already DISCONNECTED");
            }

            synchronized (disconnectedSessionLock) {
                // The timestamp taken here starts the expiry span checked by
                // DisconnectedSession.isExpired.
                disconnectedSessions.put(session.getSessionId(), new DisconnectedSession(session, System.currentTimeMillis()));
            }
        }

        // Clean up session
        disconnectSession(session, reason);
    }

    @Override
    public IClientSession getClientSession(UUID id) {
        synchronized(clientLock) {
            return inMemoryClientSessionStore.get(id);
        }
    }

    @Override
    public IClientSession getClientSession(String clientId) {
        IClientSession session = null;
        try {
            synchronized(clientLock) {
                // findFirst().get() throws NoSuchElementException when no stored session has this
                // client ID, caught below to return null; with several matches the first in the
                // map's iteration order wins.
                session = inMemoryClientSessionStore.values().stream().filter(client -> clientId.equals(client.getClientId())).findFirst().get();
            }
        } catch (NoSuchElementException e) {
            logger.debug("No ClientSession found for client ID {}", clientId);
        }

        return session;
    }

    @Override
    public int getNumberOfActiveClientSessions() {
        return activeClientSessions.size();
    }

    @Override
    public boolean hasActiveClientSession(String clientId) {
        return this.activeClientSessions.containsKey(clientId);
    }

    @Override
    public Set<String> getActiveClientIds() {
        synchronized (clientLock) {
            // Copies the keys into a new set under the lock, so the returned set does not change
            // as clients come and go.
            return activeClientSessions.keySet().stream().collect(Collectors.toSet());
        }
    }

    @Override
    public IClientSession getDisconnectedSession(UUID id) {
        synchronized(disconnectedSessionLock) {
            DisconnectedSession disconnected = disconnectedSessions.get(id);

            // Returns null both when the ID was never disconnected and after the monitor has
            // pruned it.
            return (disconnected != null) ? disconnected.getSession() : null;
        }
    }

    @Override
    public Set<UUID> getSessionIds() {
        synchronized (clientLock) {
            return inMemoryClientSessionStore.keySet().stream().collect(Collectors.toSet());
        }
    }

    private void disconnectSession(IClientSession session, DisconnectReason reason) {
        logger.debug("Attempting to disconnect session");
        logger.debug("Setting state to DISCONNECTED");
        session.setState(ConnectionState.DISCONNECTED);
        // Only CLEAN_DISCONNECT, DUPLICATE_CLIENT_ID and SERVER_SHUTDOWN close without force; any
        // other reason passes force=true to ClientSessionUtils.closeSession.
        boolean force = !(DisconnectReason.CLEAN_DISCONNECT.equals(reason) ||
                DisconnectReason.DUPLICATE_CLIENT_ID.equals(reason)||
                DisconnectReason.SERVER_SHUTDOWN.equals(reason));
        ClientSessionUtils.closeSession(session, force);
    }

    /**
     * Pairs a disconnected session with the wall-clock time, in milliseconds, at which it was
     * ended.
     */
    private class DisconnectedSession {

        private IClientSession session;

        private long disconnectTimestamp;

        public DisconnectedSession(IClientSession session, long disconnectTimestamp) {
            this.session = session;
            this.disconnectTimestamp = disconnectTimestamp;
        }

        public boolean isExpired() {
            // Keep-alive is read as seconds. Example: keepAlive 60 and a disconnect at t ms gives
            // expiry at any check after t+60000; with keepAlive 0 the entry expires at the first
            // check a millisecond or more after t.
            return (System.currentTimeMillis() - (session.getKeepAlive() * 1000)) > disconnectTimestamp;
        }

        public IClientSession getSession() {
            return this.session;
        }
    }

    /**
     * On each pass walks the disconnected map under disconnectedSessionLock, removes expired
     * entries, then sleeps for the interval.
     */
    private class DisconnectedSessionMonitor extends Thread {

        final Logger logger = LoggerFactory.getLogger(DisconnectedSessionMonitor.class);

        private final long interval;
        /**
         * Volatile so a stopRunning call from another thread is seen by the loop without locking.
         */
        private volatile boolean running = true;

        public DisconnectedSessionMonitor(long interval) {
            this.interval = interval;
        }

        public void stopRunning() {
            logger.debug("Stopping the DisconnectedSessionMonitor Thread {}", getId());
            this.running = false;
            // The interrupt cuts a sleep short, so the thread exits promptly rather than after a
            // full interval.
            interrupt();
        }

        @Override
        public void run() {
            while (running) {

                try {
                    synchronized(disconnectedSessionLock) {
                        logger.trace("DISCONNECTED SESSION MONITOR: Checking {} sessions", disconnectedSessions.size());
                        Iterator<Map.Entry<UUID, DisconnectedSession>> itr = disconnectedSessions.entrySet().iterator();
                        while (itr.hasNext()) {
                            Map.Entry<UUID, DisconnectedSession> entry = itr.next();
                            IClientSession session = entry.getValue().getSession();
                            logger.trace("DISCONNECTED SESSION MONITOR: Checking {} client", session.getClientId());

                            // Cleanup un-needed session
                            if (entry.getValue().isExpired()) {
                                logger.debug("Disconnected Session [{}, {}] expired", entry.getKey(), session.getClientId());
                                // Removing through the iterator keeps the walk valid while entries
                                // are dropped.
                                itr.remove();
                            }
                        }
                    }

                    try {
                        // Sleeping outside the lock lets endClientSession and
                        // getDisconnectedSession add and read entries between passes.
                        Thread.sleep(interval);
                    } catch (InterruptedException ie) {
                        // An interrupt only ends this sleep; the loop then re-checks running and,
                        // if it is still true, starts the next pass at once.
                        logger.debug("DisconnectedSessionMonitor {} interrupted", getId());
                    }

                } catch (Exception e) {
                    // Catching everything here keeps one failing pass from ending the thread.
                    logger.warn("Error checking for disconnected session timeouts", e);
                }
            }
        }

    }

    @Override
    public boolean isLwtTopicUnique(String topic) {
        synchronized (clientLock) {
            // True when no stored session, active or kept after disconnect, carries an LWT on this
            // topic; a session already stored for the caller counts too.
            return !inMemoryClientSessionStore.values().stream()
                    .filter(session -> session.getLwt() != null && session.getLwt().getTopic().equals(topic))
                    .findFirst().isPresent();
        }
    }
}
