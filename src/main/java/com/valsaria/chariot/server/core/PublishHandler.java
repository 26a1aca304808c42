/*
 * Routes PUBLISH traffic and its QoS acknowledgement exchanges between client sessions. An
 * incoming publish first queues its acknowledgement on the inbound message handler (PUBACK for QoS
 * 1, PUBREC for QoS 2) and is then fanned out. Each subscribed client with a live session gets a
 * new PUBLISH on the outbound handler at the lower of the two QoS levels, and the bridge manager
 * gets the original message. Replies from receivers (PUBACK, PUBREC, PUBCOMP) and from senders
 * (PUBREL) update or complete the session's in-flight entries, then ask the matching handler to
 * check the client.
 */
package com.valsaria.chariot.server.core;

import com.valsaria.chariot.mqtt.control.ControlPacketException;
import com.valsaria.chariot.mqtt.control.ControlPacketTypeFlags;
import com.valsaria.chariot.mqtt.control.Puback;
import com.valsaria.chariot.mqtt.control.Pubcomp;
import com.valsaria.chariot.mqtt.control.Publish;
import com.valsaria.chariot.mqtt.control.Pubrec;
import com.valsaria.chariot.mqtt.control.Pubrel;
import com.valsaria.chariot.mqtt.model.InFlightType;
import com.valsaria.chariot.mqtt.model.InternalMessage;
import com.valsaria.chariot.mqtt.model.LastWillAndTestament;
import com.valsaria.chariot.mqtt.model.PublishContext;
import com.valsaria.chariot.mqtt.topic.SubscribedClient;
import com.valsaria.chariot.server.impl.ServerStatsTracker;
import com.valsaria.chariot.server.service.IBridgeClientManager;
import com.valsaria.chariot.server.service.IClientMessageHandler;
import com.valsaria.chariot.server.service.IClientSession;
import com.valsaria.chariot.server.service.IClientSessionManager;
import com.valsaria.chariot.server.service.ISubscriptionManager;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishHandler {
    static final Logger logger = LoggerFactory.getLogger(PublishHandler.class);

    private final IClientSessionManager sessionManager;
    private final IClientMessageHandler outboundMessageHandler;
    private final IClientMessageHandler inboundMessageHandler;
    private final ISubscriptionManager subscriptionManager;
    private final IBridgeClientManager bridgeManager;
    private ServerStatsTracker statsTracker;


    public PublishHandler(IClientSessionManager sessionManager, IClientMessageHandler outboundMessageHandler, IClientMessageHandler inboundMessageHandler, ISubscriptionManager subscriptionManager, IBridgeClientManager bridgeManager, ServerStatsTracker statsTracker) {
        this.sessionManager = sessionManager;
        this.outboundMessageHandler = outboundMessageHandler;
        this.inboundMessageHandler = inboundMessageHandler;
        this.subscriptionManager = subscriptionManager;
        this.bridgeManager = bridgeManager;
        this.statsTracker = statsTracker;
    }

    /**
     * The will message goes through the same fan-out as a normal publish, bridge included, tagged
     * with context LWT_PUB; a session without one publishes nothing.
     */
    public void handleLwtPublish(IClientSession session) throws ControlPacketException {
        LastWillAndTestament lwt = session.getLwt();
        if (lwt != null) {

            logger.debug("Publishing LWT for {} to subscribed clients on topic {}", session.getClientId(), lwt.getTopic());
            publishToSubscribedClients(lwt.getTopic(), lwt.getQos(), lwt.getPayload(), lwt.isRetained(), new PublishContext("LWT_PUB", session.getClientId()));

        } else {
            logger.debug("LWT is null, not publishing");
        }
    }

    /**
     * QoS 0 needs no acknowledgement, so the message is only fanned out.
     */
    public void handleQos0Publish(IClientSession session, Publish publish) throws ControlPacketException {
        publishToSubscribedClients(publish, new PublishContext("QOS0_PUB_TO_SUB", session.getClientId()));
    }

    public void handleQos1Publish(IClientSession session, Publish publish) throws ControlPacketException {
        // The PUBACK is queued with in-flight type NONE, whereas the QoS 2 PUBREC is queued as
        // INBOUND. Both go to the inbound handler before the fan-out starts.
        InternalMessage message = new InternalMessage(new Puback(publish.getPacketIdentifier()), InFlightType.NONE, new PublishContext("QOS1_PUB", session.getClientId()));
        getIClientMessageHandler(InFlightType.INBOUND).addMessage(session, message);
        publishToSubscribedClients(publish, new PublishContext("QOS1_PUB_TO_SUB", session.getClientId()));

    }

    public void handlePuback(IClientSession session, Puback puback) {
        // Completes the outbound QoS 1 exchange that this server started with a subscriber.
        handleComplete(session, puback.getPacketIdentifier(), 1, InFlightType.OUTBOUND);
    }

    public void handleQos2Publish(IClientSession session, Publish publish) throws ControlPacketException {
        int packetId = publish.getPacketIdentifier();
        // Queues the PUBREC as an INBOUND in-flight entry under the sender's packet id; the later
        // PUBREL looks up that entry.
        getIClientMessageHandler(InFlightType.INBOUND).addMessage(session, new InternalMessage(new Pubrec(packetId), InFlightType.INBOUND, new PublishContext("QOS2_PUB", session.getClientId())));
        publishToSubscribedClients(publish, new PublishContext("QOS2_PUB_TO_SUB", session.getClientId()));
    }

    public void handlePubrec(IClientSession session, Pubrec pubrec) throws ControlPacketException {
        int packetId = pubrec.getPacketIdentifier();
        // Swaps the outbound in-flight entry for this id to a PUBREL, then prompts the outbound
        // handler to send it.
        session.updateInFlightMessage(InFlightType.OUTBOUND, packetId, new Pubrel(packetId));
        getIClientMessageHandler(InFlightType.OUTBOUND).checkClient(session);
    }

    public void handlePubrel(IClientSession session, Pubrel pubrel)throws ControlPacketException {
        int packetId = pubrel.getPacketIdentifier();
        // Swaps the inbound entry created by handleQos2Publish to a PUBCOMP, then prompts the
        // inbound handler to send it.
        session.updateInFlightMessage(InFlightType.INBOUND, packetId, new Pubcomp(packetId));
        getIClientMessageHandler(InFlightType.INBOUND).checkClient(session);
    }

    public void handlePubcomp(IClientSession session, Pubcomp pubcomp) {
        // Ends the outbound QoS 2 exchange after PUBLISH, PUBREC and PUBREL.
        handleComplete(session, pubcomp.getPacketIdentifier(), 2, InFlightType.OUTBOUND);
    }

    public void updateRetained(InternalMessage message) {
        getSubscriptionManager().updateRetainedMessage(message);
    }



    protected void publishToSubscribedClients(Publish publish, PublishContext context) throws ControlPacketException {
        // Takes the QoS and retain values from the packet's fixed-header flags.
        publishToSubscribedClients(publish.getTopicName(), publish.getFlags().getQos(), publish.getPayload(), publish.getFlags().isRetain(), context);
    }

    public void publishToSubscribedClients(String topic, int qos, byte[] payload, boolean retained, PublishContext context) throws ControlPacketException {
        Collection<SubscribedClient> clients = getSubscriptionManager().getSubscribedClients(topic);
        logger.debug("Publishing to {} clients on topic {}", clients, topic);
        for (SubscribedClient client : clients) {
            IClientSession session = getSessionManager().getClientSession(client.getClientId());
            if (session != null) {
            	// The retain flag survives only for bridge clients; every other subscriber
            	// receives retain=false, even for a retained publish.
            	final boolean setRetained = retained & session.isBridgeClient();
                // Delivery uses the lower QoS: a QoS 2 publish to a client subscribed at QoS 1
                // goes out at QoS 1.
                publishToSubscribedClient(session, topic, Integer.min(qos, client.getQos()), payload, setRetained, context);
            } else {
                logger.debug("No Client Session found for client {} subscribed on {}", client.getClientId(), topic);
            }
        }
        // The bridge gets the original QoS and retain flag, and is called even when no local
        // client is subscribed.
        bridgeManager.publish(topic, qos, payload, retained, context);
    }

    protected void publishToSubscribedClient(IClientSession session, String topic, int qos, byte[] payload, boolean retained, PublishContext context) throws ControlPacketException {

        // Keeps a bridge client from getting back the message it published itself, which the
        // context's source client id identifies.
        if (session.isBridgeClient() && session.getClientId().equals(context.getSourceClientId())) {
            logger.debug("Ignoring loopback message to Bridge Client {} on topic {}", session.getClientId(), topic);
            return;
        }

        ControlPacketTypeFlags flags = new ControlPacketTypeFlags(false, retained, qos);

        // QoS 0 messages carry identifier 0 and do not take an identifier from the session.
        int packetIdentifier = 0;
        if (qos > 0) {
            packetIdentifier = session.nextPacketIdentifier();
        }
        logger.debug("Adding PUBLISH to client - ID: {}, Topic: {}, QoS: {}, Client: {}", packetIdentifier, topic, qos, session.getClientId());

        InternalMessage message = new InternalMessage(new Publish(flags, topic, payload, packetIdentifier), context);
        getOutboundMessageHandler().addMessage(session, message);
        statsTracker.onMessageOut();
    }

    private void handleComplete(IClientSession session, int packetId, int qos, InFlightType type) {
        // The client is checked whether or not a matching in-flight entry was found; qos serves
        // only the log messages.
        if (session.markInFlightMessageComplete(type, packetId)) {
            logger.debug("Marking [{}] in-flight QoS {} message with ID {} complete for {}", type, qos, packetId, session.getClientId());
        } else {
            logger.debug("Cannot find [{}] in-flight QoS {} message with ID {} to mark complete for {}", type, qos, packetId, session.getClientId());
        }
        getIClientMessageHandler(type).checkClient(session);
    }

    private IClientMessageHandler getIClientMessageHandler(InFlightType type) {
        // Any type other than INBOUND, including NONE, maps to the outbound handler.
        return (InFlightType.INBOUND.equals(type) ? getInboundMessageHandler() : getOutboundMessageHandler());
    }

    private IClientMessageHandler getOutboundMessageHandler() {
        return outboundMessageHandler;
    }

    private IClientMessageHandler getInboundMessageHandler() {
        return inboundMessageHandler;
    }

    private ISubscriptionManager getSubscriptionManager() {
        return subscriptionManager;
    }

    private IClientSessionManager getSessionManager() {
        return sessionManager;
    }

}
