package com.valsaria.chariot.server.client;

import com.valsaria.chariot.mqtt.control.Connack;
import com.valsaria.chariot.mqtt.control.ControlPacket;
import com.valsaria.chariot.mqtt.control.ControlPacketException;
import com.valsaria.chariot.mqtt.control.Puback;
import com.valsaria.chariot.mqtt.control.Pubcomp;
import com.valsaria.chariot.mqtt.control.Publish;
import com.valsaria.chariot.mqtt.control.Pubrec;
import com.valsaria.chariot.mqtt.control.Pubrel;
import com.valsaria.chariot.mqtt.control.Suback;
import com.valsaria.chariot.mqtt.control.Unsuback;
import com.valsaria.chariot.mqtt.model.InFlightType;
import com.valsaria.chariot.mqtt.model.InternalMessage;
import com.valsaria.chariot.server.core.ChannelContext;
import com.valsaria.chariot.server.core.DisconnectReason;
import com.valsaria.chariot.server.core.IPacketHandler;
import com.valsaria.chariot.server.service.IClientManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
*
* Client-side packet handling.
*
*/
public class ClientPacketHandler implements IPacketHandler
{
   static final Logger logger = LoggerFactory.getLogger(ClientPacketHandler.class);
  
   private final IClientManager clientManager;
   private final ClientMessageWriter outboundMessageWriter;
   private final ClientMessageWriter inboundMessageWriter;

   public ClientPacketHandler(IClientManager clientManager,
		   ClientMessageWriter outboundMessageWriter,
		   ClientMessageWriter inboundMessageWriter)
   {
      this.clientManager = clientManager;
      this.outboundMessageWriter = outboundMessageWriter;
      this.inboundMessageWriter = inboundMessageWriter;
   }

   /**
    * Main packet handler routine. If the packet cannot be parsed, the client is disconnected.
    */
   @Override
   public void handlePacket(ChannelContext channelContext, ControlPacket packet) {

	   // Deserialise the packet content from the packet's bytes (so we can know for sure whether we have a properly defined packet)
	   try {
		   // Parsing happens before any dispatch, so the client manager and the handlers only ever
		   // see fully parsed packets.
		   packet.parseRemainingBytes();
	   } catch (ControlPacketException e) {
		   logger.error("Error parsing remaining bytes of control packet [address ", e);
		   disconnectClient(DisconnectReason.CONTROL_PACKET_ERROR);
		   return;
	   }

	   // Notify the client manager of the received packet
	   clientManager.packetReceived(packet);

	   // Switch on packet type and process appropriately.
	   switch (packet.getType())
	   {
	   case CONNACK:
		   logger.debug("Handling CONNACK");
		   handleConnack((Connack)packet);
		   break;
	   case PINGRESP:
		   // Do nothing - we just ignore the received packet
		   logger.debug("Handling PINGRESP");
		   break;
	   case PUBLISH:
		   // The casts below rely on the packet's type matching its concrete class.
		   Publish pub = (Publish)packet;
		   logger.debug("Handling PUBLISH with id: {}, topic: {}, qos: {}", pub.getPacketIdentifier(), pub.getTopicName(), pub.getFlags().getQos());
		   handlePublish((Publish)packet);

		   break;
	   case PUBACK:
		   logger.debug("Handling PUBACK with id {}", ((Puback)packet).getPacketIdentifier());
		   handlePuback((Puback)packet);
		   break;
	   case PUBCOMP:
		   logger.debug("Handling PUBCOMP with id {}", ((Pubcomp)packet).getPacketIdentifier());
		   handlePubcomp((Pubcomp)packet);
		   break;
	   case PUBREC:
		   logger.debug("Handling PUBREC with id {}", ((Pubrec)packet).getPacketIdentifier());
		   handlePubrec((Pubrec)packet);
		   break;
	   case PUBREL:
		   logger.debug("Handling PUBREL with id {}", ((Pubrel)packet).getPacketIdentifier());
		   handlePubrel((Pubrel)packet);
		   break;
	   case SUBACK:
		   logger.debug("Handling SUBACK");
		   handleSuback((Suback)packet);
		   break;
	   case UNSUBACK:
		   logger.debug("Handling UNSUBACK");
		   handleUnsuback((Unsuback)packet);
		   break;
	   case SUBSCRIBE:
	   case UNSUBSCRIBE:
	   case PINGREQ:
		   // From client to server only (not the other way around)
		   logger.warn("Handling unexpected packet of type {}", packet.getType());
		   break;
	   default:
		   // Do nothing (just discard packet)
		   logger.warn("Handling unknown packet of type {}", packet.getType());
	   }
   }

   /**
    * Disconnect through the client manager
    */
   private void disconnectClient(DisconnectReason reason)
   {
      clientManager.disconnect(reason);
   }

   /**
    * CONNACK - pass the return code to the client manager.
    */
   private void handleConnack(Connack connack) {
	   clientManager.connectComplete(connack.getCode());
   }


   protected ClientMessageWriter getClientMessageWriter(InFlightType type) {
	   // Every type other than INBOUND selects the outbound writer.
	   return (InFlightType.INBOUND.equals(type)) ? inboundMessageWriter : outboundMessageWriter;
   }

   /**
    * Marks the message complete instead of removing it. The writer's job then drops it from the
    * queue and the in-flight map, and checkForMessages makes sure a job runs.
    */
   protected void handleComplete(int packetId, int qos, InFlightType type) {
       ClientMessageWriter writer = getClientMessageWriter(type);
       ClientMessageWriter.ClientMessage clientMessage = writer.getInFlightMessage(type, packetId);
       if (clientMessage != null) {
           InternalMessage message = clientMessage.getMessage();
           if (message != null) {
               logger.debug("Marking {} QoS {} message with ID {} complete", type, qos, packetId);
               // A completed message is never sent again, even if it is still waiting for its
               // republish delay.
               message.markComplete();
           } else {
               logger.error("Cannot find (internal) {} QoS {} message with ID {} to complete", type, qos, packetId);
           }
       } else {
           // checkForMessages still runs below, so a lost or unknown ID does not stop the queue.
           logger.error("Cannot find {} QoS {} message with ID {} to complete", type, qos, packetId);
       }
       writer.checkForMessages();
   }

   /**
    * Handles a PUBLISH from the server according to its QoS.
    * <ul>
    *   <li>QoS 0 - Deliver the message
    *   <li>QoS 1 - Queue a PUBACK and deliver the message
    *   <li>QoS 2 - Queue a PUBREC and deliver the message, unless the packet ID is already in flight
    * </ul>
    *
    * @param publish - Message from the server
    */
   public void handlePublish(Publish publish)
   {
	   final int qos = publish.getFlags().getQos();
	   final boolean dup = publish.getFlags().isDup();
	   if (qos == 0) {
		   // Just deliver the publish message.
		   clientManager.publishReceived(publish);
	   } else if (qos == 1) {
		   // Send PUBACK
		   getClientMessageWriter(InFlightType.INBOUND).addMessage(
				   new InternalMessage(new Puback(publish.getPacketIdentifier()), InFlightType.NONE, null));
		   clientManager.publishReceived(publish);
	   } else { // QoS = 2
		   int packetId = publish.getPacketIdentifier();
		   ClientMessageWriter writer = getClientMessageWriter(InFlightType.INBOUND);
		   ClientMessageWriter.ClientMessage clientMessage = writer.getInFlightMessage(InFlightType.INBOUND, packetId);
		   // A PUBLISH whose packet ID is still in flight is a repeat of one already delivered, so
		   // it is not acknowledged again and not delivered a second time.
		   if (clientMessage == null) {
			   // Send PUBREC as an inbound in-flight message
			   writer.addMessage(
					   new InternalMessage(new Pubrec(packetId), InFlightType.INBOUND, null));
			   clientManager.publishReceived(publish);
		   } else {
			   logger.warn("Ignoring received publish [ID: {}, QoS: {}, Dup: {}] of in-flight message of type: {}",
					   packetId, qos, dup, clientMessage.getMessage().getPacket().getType());
		   }
	   }
   }

   /**
    * Received PUBREC for outbound (= sent by us) QoS 2 message
    */
   public void handlePubrec(Pubrec pubrec)
   {
      int packetId = pubrec.getPacketIdentifier();
      ClientMessageWriter writer = getClientMessageWriter(InFlightType.OUTBOUND);

      // Replace the in-flight packet with a PUBREL
      writer.updateInFlightMessage(InFlightType.OUTBOUND, packetId, new Pubrel(packetId));

      // Trigger the next outbound message
      writer.checkForMessages();
   }

   /**
    * Received PUBREL for inbound (= received by us) QoS 2 message
    */
   public void handlePubrel(Pubrel pubrel)
   {
      int packetId = pubrel.getPacketIdentifier();
      ClientMessageWriter writer = getClientMessageWriter(InFlightType.INBOUND);

      // Replace the in-flight PUBREC with a PUBCOMP
      writer.updateInFlightMessage(InFlightType.INBOUND, packetId, new Pubcomp(packetId));

      // Trigger the next queued message
      writer.checkForMessages();
   }

   /**
    * Received PUBCOMP for outbound (= sent by us) QoS 2 message
    */
   public void handlePubcomp(Pubcomp pubcomp)
   {
      handleComplete(pubcomp.getPacketIdentifier(), 2, InFlightType.OUTBOUND);
   }

   /**
    * Received PUBACK for an outbound message from us
    */
   public void handlePuback(Puback puback)
   {
      handleComplete(puback.getPacketIdentifier(), 1, InFlightType.OUTBOUND);
   }

   /**
    * Received SUBACK for an outbound message from us
    */
   public void handleSuback(Suback suback) {
      // -1 is only the QoS shown in log messages, because SUBACK and UNSUBACK have no QoS.
      handleComplete(suback.getPacketIdentifier(), -1, InFlightType.OUTBOUND);
      clientManager.subscribeComplete(suback);
   }

   /**
    * Received UNSUBACK for an outbound message from us
    */
   public void handleUnsuback(Unsuback unsuback) {
      handleComplete(unsuback.getPacketIdentifier(), -1, InFlightType.OUTBOUND);
      clientManager.unsubscribeComplete(unsuback);
   }
}
