/*
 * Takes read jobs from the packet listener's queue and hands each result back to that listener.
 * For every job it first builds a channel context from the job's packet context, then routes by
 * outcome: a failed read is reported as a lost connection, a job with no pending packet as a clean
 * disconnect, and anything else is delivered as a received packet. Exceptions at either step are
 * logged rather than thrown.
 */
package com.valsaria.chariot.server.core.io;

import com.valsaria.chariot.server.core.ChannelContext;
import com.valsaria.chariot.server.core.DisconnectReason;
import com.valsaria.chariot.server.core.ServerPacketListener;
import com.valsaria.chariot.server.core.ServerSettings;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Specific implementation of a packet job worker for performing ReadJobs
 *
 */
public class ServerReadWorker extends PacketJobWorker<ReadJob> {

    final Logger logger = LoggerFactory.getLogger(ServerReadWorker.class);
    private ServerPacketListener packetListener;

    /**
     * Constructor
     *
     * @param listener
     */
    public ServerReadWorker(ServerPacketListener listener) {
        super("Read");
        this.packetListener = listener;
    }

    @Override
    public ReadJob getJob() {
        // poll does not block, so this returns null when no read job is waiting.
        return packetListener.getReadJobQueue().poll();
    }

    @Override
    public void handleJob(ReadJob job) {

        UUID id = job.getContext().getAttachment().getId();
        if (ServerSettings.getInstance().isDebugModeEnabled()) {
            logger.trace("Receiving ReadJob for: {}", id);
        }

        ChannelContext channelContext = null;
        // Every branch below needs the context, so the job is dropped if it cannot be built.
        try {
            channelContext = packetListener.createChannelContext(job.getContext());
        } catch (Exception e) {
            logger.error("Unexpected error handling read job", e);
            return;
        }

        try {
            if (job.isFailed()) {
                packetListener.handleLostConnection(channelContext, DisconnectReason.CONNECTION_LOST);
            } else if (job.getPendingPacket() == null) {
                // A read that succeeded but produced no packet is treated as the peer closing on
                // purpose.
                packetListener.handleLostConnection(channelContext, DisconnectReason.CLEAN_DISCONNECT);
            } else {
                packetListener.receivePacket(channelContext, job.getPendingPacket());
            }
        } catch (Exception e) {
            logger.error("Unexpected error handling read packet", e);
        }
    }

}
