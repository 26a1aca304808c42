/*
 * Pulls read jobs from the listener's queue and turns each one into a listener action. A failed
 * job disconnects with CONNECTION_LOST, a job without a pending packet disconnects with
 * CLEAN_DISCONNECT, and any other job hands its packet to receivePacket.
 */
package com.valsaria.chariot.server.client;

import com.valsaria.chariot.server.core.ChannelContext;
import com.valsaria.chariot.server.core.DisconnectReason;
import com.valsaria.chariot.server.core.ServerSettings;
import com.valsaria.chariot.server.core.io.PacketJobWorker;
import com.valsaria.chariot.server.core.io.ReadJob;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientReadWorker extends PacketJobWorker<ReadJob> {
	 final Logger logger = LoggerFactory.getLogger(ClientReadWorker.class);

	
	private ClientPacketListener packetListener;
	
	public ClientReadWorker(ClientPacketListener listener) {
		super("Read");
		this.packetListener = listener;
	}

	@Override
	public ReadJob getJob() {
		// Returns null when the queue is empty.
		return packetListener.getReadJobQueue().poll();
	}

	@Override
	public void handleJob(ReadJob job) {
		final UUID id = job.getContext().getAttachment().getId();
		if (ServerSettings.getInstance().isDebugModeEnabled()) {
			logger.trace("Receiving ReadJob for: {}",id);
		}
		// The context is built before the outcome is checked, though only the receive branch uses
		// it.
		ChannelContext clientContext = this.packetListener.createChannelContext(job.getContext());

		if (job.isFailed()) {
			this.packetListener.disconnect(DisconnectReason.CONNECTION_LOST);
		} else {
			// A job that did not fail but carries no packet is taken as the peer closing the
			// stream.
			if (job.getPendingPacket() == null) {
				this.packetListener.disconnect(DisconnectReason.CLEAN_DISCONNECT);
			} else {
				this.packetListener.receivePacket(clientContext, job.getPendingPacket());
			}
		}
	}
}
