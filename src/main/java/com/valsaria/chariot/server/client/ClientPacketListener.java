/*
 * Turns each complete incoming byte frame on a client connection into a control packet and routes
 * it by type. A single pending-header slot and a single pending-packet slot hold partial reads, so
 * the client id passed to the store, get and remove methods is ignored and one listener serves one
 * connection. receivePacket finishes the connect on CONNACK and queues the other broker-to-client
 * types, keyed by channel id. It only logs the rest, and it disconnects when the bytes cannot be
 * parsed.
 */
package com.valsaria.chariot.server.client;

import ch.qos.logback.classic.Level;

import com.valsaria.chariot.mqtt.control.Connack;
import com.valsaria.chariot.mqtt.control.ControlPacket;
import com.valsaria.chariot.mqtt.control.ControlPacketException;
import com.valsaria.chariot.mqtt.control.ControlPacketType;
import com.valsaria.chariot.mqtt.util.ControlPacketUtils;
import com.valsaria.chariot.server.core.ChannelContext;
import com.valsaria.chariot.server.core.DisconnectReason;
import com.valsaria.chariot.server.core.QueueManager;
import com.valsaria.chariot.server.core.io.PacketListener;
import com.valsaria.chariot.server.core.io.PendingFixedHeader;
import com.valsaria.chariot.server.core.io.PendingPacket;
import com.valsaria.chariot.server.core.io.ReceivedPacket;
import com.valsaria.chariot.server.service.IClientManager;

import java.nio.channels.SelectionKey;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ClientPacketListener extends PacketListener {

	static final Logger logger = LoggerFactory.getLogger(ClientPacketListener.class);

	/**
	 * One slot each, shared by every caller; storing again overwrites the earlier partial state.
	 */
	private PendingPacket pendingPacket = null;
	private PendingFixedHeader pendingFixedHeader = null;
	
	private IClientManager clientManager;

	protected ClientPacketListener(QueueManager<UUID, ReceivedPacket> receivedPacketManager,
			IClientManager clientManager) {
		super(receivedPacketManager);
		this.clientManager = clientManager;
	}

	public abstract void failedOp(SelectionKey key, Throwable exc);

	public IClientManager getClientManager() {
		return clientManager;
	}

	protected void disconnect(DisconnectReason reason) {
		this.clientManager.disconnect(reason);
	}

	/**
	 * Accepts every type and remaining length; problems only surface when the packet is built in
	 * receivePacket.
	 */
	@Override
	protected void validatePacket(ControlPacketType type, int remainingLength) throws ControlPacketException {
	}

	@Override
	protected PendingPacket getPendingPacket(UUID clientId) {
		return pendingPacket;
	}

	@Override
	protected PendingFixedHeader getPendingFixedHeader(UUID clientId) {
		return pendingFixedHeader;
	}

	@Override
	protected void removePendingFixedHeader(UUID clientId) {
		pendingFixedHeader = null;
	}

	@Override
	protected void removePendingPacket(UUID clientId) {
		pendingPacket = null;
	}

	@Override
	protected void storePendingPacket(UUID clientId, PendingPacket packet) {
		pendingPacket = packet;
	}

	@Override
	protected void storePendingFixedHeader(UUID clientId, PendingFixedHeader fixedHeader) {
		pendingFixedHeader = fixedHeader;

	}

	/**
	 * Called by the read worker once all remaining bytes of a frame have arrived.
	 */
	public void receivePacket(ChannelContext channelContext, PendingPacket pendingPacket) {
		try {

			// build the received packet and dispatch it by type
			ControlPacket packet = ControlPacketUtils.getControlPacket(pendingPacket.getFixedHeader().getType(),
					pendingPacket.getFixedHeader().getFlags(), pendingPacket.getRemainingBytes());

			log(Level.DEBUG, "Receiving packet of type {}", packet.getType());
			switch (packet.getType()) {
			case CONNACK:
				// CONNACK is consumed here rather than queued; its body must be parsed before
				// getCode has a value to hand to the client manager.
				Connack connack = (Connack) packet;
				connack.parseRemainingBytes();
				getClientManager().connectComplete(connack.getCode());
				break;
			case PINGREQ:
			case PINGRESP:
			case PUBACK:
			case PUBCOMP:
			case PUBLISH:
			case PUBREC:
			case PUBREL:
			case SUBACK:
			case UNSUBACK:
				// Queued under the channel context id so another consumer of the received-packet
				// manager processes it outside the read path.
				getReceivedPacketManager().add(channelContext.getId(), new ReceivedPacket(packet, channelContext));
				break;
			case SUBSCRIBE:
			case UNSUBSCRIBE:
			case CONNECT:
			case DISCONNECT:
			case UNKNOWN:
				// These types are logged and dropped; the connection stays open.
				logger.error("Received unexpected control packet of type {}", packet.getType());
				break;
			}

		} catch (ControlPacketException e) {
			logger.error("Error receiving packet", e);

			// Any parse or build failure ends the connection rather than skipping the frame.
			disconnect(DisconnectReason.CONTROL_PACKET_ERROR);

		}
	}
}
