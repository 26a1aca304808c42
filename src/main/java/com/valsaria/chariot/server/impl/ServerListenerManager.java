/*
 * Keeps a registry of server listeners keyed by their ID and passes MQTT events on to every
 * registered listener: publishes in both directions, subscribes, unsubscribes, connects and
 * disconnects. Each notify method turns the client session into a ClientInfo snapshot and calls
 * the matching listener method once per registered listener. Registration and every notification
 * loop share one lock, so the listener set cannot change while a notification is being delivered.
 * An exception from one listener is logged and does not stop delivery to the others.
 */
package com.valsaria.chariot.server.impl;

import com.valsaria.chariot.mqtt.control.Connect;
import com.valsaria.chariot.mqtt.control.Publish;
import com.valsaria.chariot.mqtt.control.Subscribe;
import com.valsaria.chariot.mqtt.control.Unsubscribe;
import com.valsaria.chariot.mqtt.model.LastWillAndTestament;
import com.valsaria.chariot.server.ClientInfo;
import com.valsaria.chariot.server.IServerListener;
import com.valsaria.chariot.server.service.IClientSession;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps track of an MQTT Server's listeners and provides a way to notify them of events.
 *
 */
public class ServerListenerManager {

    static final Logger logger = LoggerFactory.getLogger(ServerListenerManager.class);

    /**
     * Guards listenerMap during registration and for the whole of each notification loop. Listener
     * callbacks run while it is held, so a slow listener delays adds, removes and other
     * notifications.
     */
    private final Object listenerLock = new Object();
    /**
     * Keyed by listener ID, so at most one listener is kept per ID.
     */
    private Map<String, IServerListener> listenerMap = new HashMap<>();

    /**
     * Add an {@link IServerListener} to the server
     * @param listener The listener to add
     */
    public void addListener(IServerListener listener) {
        synchronized (listenerLock) {
            logger.debug("Adding IServerListener with ID {}", listener.getId());
            // A listener whose ID is already present replaces the earlier one, because put
            // overwrites by key. A null ID is logged and the listener is not added. The listener
            // itself must be non-null, since getId is called on it before any check.
            if (listener.getId() != null) {
                listenerMap.put(listener.getId(), listener);
            } else {
                logger.error("Cannot add IServiceListener with null ID");
            }
        }
    }

    /**
     * Remove an {@link IServerListener} from the server
     * @param listener The listener to remove
     */
    public void removeListener(IServerListener listener) {
        synchronized (listenerLock) {
            logger.debug("Removing IServerListener with ID {}", listener.getId());
            // Removal goes by ID only, so any listener object reporting the same ID removes
            // whichever listener is registered under it.
            if (listener.getId() != null) {
                listenerMap.remove(listener.getId());
            } else {
                logger.error("Cannot remove IServiceListener with null ID");
            }
        }
    }

    /**
     * Notify all known listeners of an inbound Publish message
     */
    public void notifyInboundPublish(IClientSession session, Publish publish) {
        // Unpacks the topic, QoS, payload and retain flag from the Publish and its flags, then
        // ends in the ClientInfo overload.
        notifyInboundPublish(session, publish.getTopicName(), publish.getFlags().getQos(), publish.getPayload(), publish.getFlags().isRetain());
    }

    /**
     * Notify all known listeners of an inbound Publish message
     */
    public void notifyInboundPublish(IClientSession session, String topic, int qos, byte[] payload, boolean retained) {
        // Builds a single ClientInfo before the loop, so every listener receives the same snapshot
        // object for this publish.
        notifyInboundPublish(getClientInfo(session), topic, qos, payload, retained);
    }

    /**
     * Notify all known listeners of an inbound Publish message
     */
    public void notifyInboundPublish(ClientInfo clientInfo, String topic, int qos, byte[] payload, boolean retained) {
        synchronized (listenerLock) {
            logger.debug("Notifying IServerListeners of Publish from client {}", clientInfo.getClientId());
            // Each listener call has its own try, so an exception is logged with that listener's
            // ID and the loop moves on to the next listener.
            listenerMap.values().stream().forEach((listener) -> {
                try {
                    listener.notifyInboundPublish(clientInfo, topic, qos, payload, retained);
                } catch (Exception e) {
                    logger.error("Error notifying listener {} of Publish from client {}", listener.getId(), clientInfo.getClientId(), e);
                }
            });
        }
    }

    /**
     * Notify all known listeners of an outbound Publish message
     */
    public void notifyOutboundPublish(IClientSession session, Publish publish) {
        notifyOutboundPublish(session, publish.getTopicName(), publish.getFlags().getQos(), publish.getPayload(), publish.getFlags().isRetain());
    }

    /**
     * Notify all known listeners of an outbound Publish message
     */
    public void notifyOutboundPublish(IClientSession session, String topic, int qos, byte[] payload, boolean retained) {
        synchronized (listenerLock) {
            logger.debug("Notifying IServerListeners of Publish to client {}", session.getClientId());
            listenerMap.values().stream().forEach((listener) -> {
                try {
                    // Unlike the inbound path, getClientInfo runs inside the loop, so each
                    // listener gets its own freshly read snapshot of the session.
                    listener.notifyOutboundPublish(getClientInfo(session), topic, qos, payload, retained);
                } catch (Exception e) {
                    logger.error("Error notifying listener {} of Publish to client {}", listener.getId(), session.getClientId(), e);
                }
            });
        }
    }

    /**
     * Notify all known listeners of an inbound Subscribe message
     */
    public void notifySubscribe(IClientSession session, Subscribe subscribe) {
        synchronized (listenerLock) {
            logger.debug("Notifying IServerListeners of Subscribe from client {}", session.getClientId());
            listenerMap.values().stream().forEach((listener) -> {
                try {
                    // The Subscribe object is passed to listeners exactly as received, next to a
                    // ClientInfo built separately for each listener.
                    listener.notifySubscribe(getClientInfo(session), subscribe);
                } catch (Exception e) {
                    logger.error("Error notifying listener {} of Subscribe from client {}", listener.getId(), session.getClientId(), e);
                }
            });
        }
    }

    /**
     * Notify all known listeners of an inbound Unsubscribe message
     */
    public void notifyUnsubscribe(IClientSession session, Unsubscribe unsubscribe) {
        synchronized (listenerLock) {
            logger.debug("Notifying IServerListeners of Unsubscribe from client {}", session.getClientId());
            listenerMap.values().stream().forEach((listener) -> {
                try {
                    listener.notifyUnsubscribe(getClientInfo(session), unsubscribe);
                } catch (Exception e) {
                    logger.error("Error notifying listener {} of Unsubscribe from client {}", listener.getId(), session.getClientId(), e);
                }
            });
        }
    }

    /**
     * Notify all known listeners of an inbound Connect message
     */
    public void notifyConnect(IClientSession session, Connect connect) {
        synchronized (listenerLock) {
            logger.debug("Notifying IServerListeners of Connect from client {}", session.getClientId());
            listenerMap.values().stream().forEach((listener) -> {
                try {
                    listener.notifyConnect(getClientInfo(session), connect);
                } catch (Exception e) {
                    logger.error("Error notifying listener {} of Connect from client {}", listener.getId(), session.getClientId(), e);
                }
            });
        }
    }

    /**
     * Notify all known listeners of a client Disconnect
     */
    public void notifyDisconnect(IClientSession session, String reason) {
        synchronized (listenerLock) {
            logger.debug("Notifying IServerListeners of Disconnect from client {}", session.getClientId());
            listenerMap.values().stream().forEach((listener) -> {
                try {
                    listener.notifyDisconnect(getClientInfo(session), reason);
                } catch (Exception e) {
                    logger.error("Error notifying listener {} of Disconnect from client {}", listener.getId(), session.getClientId(), e);
                }
            });
        }
    }

    /**
     * Construct a {@link ClientInfo} object for a given {@link IClientSession}
     */
    private ClientInfo getClientInfo(IClientSession session) {
        // Copies the session's fields into a new ClientInfo at the moment of the call, so counters
        // and queue size do not track later changes. The session ID is converted with toString and
        // the address with getHostAddress.
        ClientInfo info = new ClientInfo(
                session.getClientId(),
                session.getSessionId().toString(),
                session.getState(),
                session.getType(),
                session.isClean(),
                session.getAddress().getHostAddress(),
                session.getKeepAlive(),
                session.getUsername(),
                session.getLastActiveTime(),
                session.getConnectedOn(),
                session.getBytesTx(),
                session.getBytesRx(),
                session.getSubscriptions(),
                session.getOutboundMessagesCount(),
                session.getInboundMessagesCount(),
                session.getPacketWriteQueueSize());

        // Will QoS, topic and retain flag are copied only when the session has a last will;
        // otherwise those ClientInfo fields are left unset.
        LastWillAndTestament lwt = session.getLwt();
        if (lwt != null) {
            info.setWillQoS(lwt.getQos());
            info.setWillTopic(lwt.getTopic());
            info.setWillRetained(lwt.isRetained());
        }
        return info;
    }
}
