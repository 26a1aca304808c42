/*
 * Drains write jobs and writes each connection's queued outbound packets to its socket channel
 * through a WriteHandler. Jobs from the retry queue are taken first; a retry resumes the packet
 * and tracker the connection stored when its last write stalled, while a fresh job starts from the
 * connection's outbound queue. Writing goes packet by packet until the queue yields no packet, a
 * close is requested, an error occurs or a write stalls. On a stall the queue size is checked
 * against the limit: the client is either disconnected, or the partial state is saved and the key
 * is re-armed for OP_WRITE so the write can resume later.
 */
package com.valsaria.chariot.server.core.io;

import com.valsaria.chariot.mqtt.control.ControlPacket;
import com.valsaria.chariot.mqtt.control.ControlPacketType;
import com.valsaria.chariot.mqtt.control.PubControlPacket;
import com.valsaria.chariot.mqtt.control.Publish;
import com.valsaria.chariot.mqtt.control.Subscribe;
import com.valsaria.chariot.server.core.ChannelWriteResult;
import com.valsaria.chariot.server.core.ConnectionAttachment;
import com.valsaria.chariot.server.core.SocketChannelPacketContext;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Specific implementation of a packet job worker for performing WriteJobs
 */
public class WriteWorker extends PacketJobWorker<WriteJob> {

    final Logger logger = LoggerFactory.getLogger(WriteWorker.class);
    private ConcurrentLinkedQueue<WriteJob> writeJobQueue;
    /**
     * Jobs resuming a stalled write; polled before the main queue, so a half-written packet is
     * served before new work.
     */
    private ConcurrentLinkedQueue<WriteJob> writeJobRetryQueue;
    private WriteHandler handler;
    /**
     * A stalled write disconnects the client only when the queue size is above this; a size equal
     * to it is still allowed.
     */
    private int maxOutboundQueueSize;
    private String type;

    /**
     * Constructor
     *
     * @param handler
     * @param writeJobQueue
     * @param writeJobRetryQueue
     */
    public WriteWorker(WriteHandler handler, ConcurrentLinkedQueue<WriteJob> writeJobQueue,
                       ConcurrentLinkedQueue<WriteJob> writeJobRetryQueue, int maxOutboundQueueSize, String type) {
        super("Write");
        this.handler = handler;
        this.maxOutboundQueueSize = maxOutboundQueueSize;
        this.writeJobQueue = writeJobQueue;
        this.writeJobRetryQueue = writeJobRetryQueue;
        this.type = type;
    }

    private String getType() {
        return type;
    }

    @Override
    public WriteJob getJob() {
        WriteJob job = writeJobRetryQueue.poll();
        if (job == null) {
            job = writeJobQueue.poll();
        } else {
            // Marks the job so handleJob restores the stored tracker and packet instead of taking
            // a new entry from the queue.
            job.setRetry(true);
            ConnectionAttachment attachment = job.getContext().getAttachment();
            UUID id = attachment.getId();
            ControlPacketType type = attachment.getPendingPacketType();
            logger.debug("[{}] Found retry Job for with {} control packet, current queue size {}", id, type, attachment.getQueueSize());
        }

        return job;
    }

    /**
     * Handles writing a selection key's pending packets
     *
     * @param job
     */
    @Override
    public void handleJob(WriteJob job) {
        // Only socket channel contexts are handled here; the cast fails for any other context
        // type.
        SelectionKey key = ((SocketChannelPacketContext) job.getContext()).getKey();
        ConnectionAttachment attachment = (ConnectionAttachment) key.attachment();
        SocketChannel channel = (SocketChannel) key.channel();

        // A cancelled or closed key means the connection is gone, so the job is dropped without
        // touching its queue.
        if (!key.isValid()) {
            logger.debug("[{}] Invalid key, throwing out job [{}]", getType(), attachment.getId());
            return;
        }

        WriteTracker pendingTracker = null;
        WriteJobPacket jobPacket = null;
        ControlPacket packet = null;
        // The same job lock is taken in getNextPacket, so the pending state and the queue are read
        // as one step.
        synchronized (attachment.getJobLock()) {
            if (job.isRetry()) {
                pendingTracker = attachment.popPendingTracker();
                jobPacket = attachment.popPendingPacket();
            } else {
                jobPacket = getNextPacket(key, attachment, false);
            }
        }

        // Each pass writes one packet; the loop ends when getNextPacket returns null, or by break
        // or return below.
        while ((jobPacket != null)) {

            // An entry without a packet marks the end of the work; with close set it also closes
            // the key.
            if (jobPacket.getPacket() == null) {
                if (jobPacket.isClose()) {
                    try {
                        handler.handleClose(key);
                    } catch (IOException e) {
                        logger.warn("[{}] Error closing socket channel [{}]", getType(), attachment.getId(), e);
                    }
                }
                break;
            }

            try {

                packet = jobPacket.getPacket();

                // pendingTracker is null for a fresh packet and holds the saved progress only for
                // the first packet of a retry.
                ChannelWriteResult result = handler.handleWrite(channel, attachment, packet, pendingTracker);
                if (result.isComplete()) {
                    jobPacket.getToken().complete(true);
                    // Reset pendingTracker to null, so the next packet can update it as part of calling handleWrite()
                    pendingTracker = null;

                    // A close flag closes the connection right after this packet, so later queued
                    // packets are not written.
                    if (jobPacket.isClose()) {
                        handler.handleClose(key);
                        return;
                    }

                    // Grab the next packet to write
                    jobPacket = getNextPacket(key, attachment, job.isRetry());
                } else {

                    int queueSize = attachment.getQueueSize();
                    // The queue limit is checked only when a write stalls. Past the limit the
                    // client is disconnected and the job ends.
                    if (queueSize > maxOutboundQueueSize) {
                        // The waiting caller sees false, meaning this packet was never fully
                        // written.
                        jobPacket.getToken().complete(false);
                        logger.warn("[{}] Outbound queue size {} too large, disconnecting client session [{}]", getType(), queueSize, attachment.getId());
                        logQueuedPackets(20, attachment);

                        //Disconnect client
                        handler.handleDisconnect(attachment);
                        return;
                    }
                    //Write not complete, reregister for OP_WRITE until packet is fully written
                    logger.debug("[{}] Write of {} packet incomplete for [{}], will try again (queue size {})",
                            getType(), packet.getType(), attachment.getId(), queueSize);

                    // Storing the tracker and packet on the attachment lets the next retry job
                    // take them back with popPendingTracker and popPendingPacket.
                    WriteTracker tracker = result.getTracker();
                    attachment.setPendingTracker(tracker);
                    attachment.setPendingPacket(jobPacket);

                    // OP_WRITE asks the selector to report when the socket can accept more bytes;
                    // wakeup makes a blocked select return so the new interest set is used without
                    // waiting.
                    key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
                    key.selector().wakeup();
                    return;
                }
            } catch (ClosedChannelException e) {
                // A closed channel means the peer went away, so it is logged as a warning without
                // a stack trace before the token fails and the handler cleans up.
                logger.warn("[{}] Error handling write ({}) to socket channel [{}]. Connection closed by peer.",
                        getType(), packet.getType(), attachment.getId());
                jobPacket.getToken().completeExceptionally(e);
                handler.handleWriteError(key, job.getContext(), e);
                return;
            } catch (Throwable t) {
                // Any other failure, errors included, is logged with the peer address and goes
                // through the same cleanup path.
                logger.error("[{}] Error handling write ({}) to socket channel [{}, {}]"
                        , getType(), packet.getType(), attachment.getId(), channel.socket().getInetAddress(), t);
                jobPacket.getToken().completeExceptionally(t);
                handler.handleWriteError(key, job.getContext(), t);
                return;
            }
        }
    }

    /**
     * Retrieve the next packet associated with the selection key's connection
     *
     * @param key
     * @param attachment
     * @return The next packet or null
     */
    private WriteJobPacket getNextPacket(SelectionKey key, ConnectionAttachment attachment, boolean isRetry) {
        // Returns the entry taken from the connection's queue, or null when there is none.
        WriteJobPacket writeJobPacket;

        synchronized (attachment.getJobLock()) {
            writeJobPacket = attachment.getPacket();

            ControlPacket packet = (writeJobPacket != null) ? writeJobPacket.getPacket() : null;
            // Clearing the queued flag under the same lock as the read keeps the empty check and
            // the reset together as one step.
            if (packet == null) {

                if (logger.isTraceEnabled()) {
                    logger.trace("[{}] Write job complete to socket channel [{}] (remaining queue size {})"
                            , getType(), attachment.getId(), attachment.getQueueSize());
                }

                //Reset jobQueued
                attachment.setJobQueued(false);
            }
        }

        // A packet-less entry is returned as is, so handleJob can still act on its close flag.
        return writeJobPacket;
    }

    /**
     * Logs up to numOfPackets lines, one per entry from successive getPacket calls, stopping early
     * at a null entry; with 20, at most 20 lines follow the header. Each line shows position, type
     * and byte size, plus the identifier for pub and subscribe packets and the topic for a
     * publish.
     */
    private void logQueuedPackets(int numOfPackets, ConnectionAttachment attachment) {

        // Dump the top packets of the outbound queue
        WriteJobPacket jobPacket = attachment.getPacket();
        int count = 1;
        logger.warn("[{}] Dumping the top {} packets in the Outbound queue", getType(), numOfPackets);
        while ((jobPacket != null) && (count <= numOfPackets)) {

            ControlPacket packet = jobPacket.getPacket();
            StringBuilder sb = new StringBuilder()
                    .append("[").append(count).append("] ")
                    .append("type= ").append(packet.getType())
                    .append(", size=").append(packet.getBytes().length);
            if (packet instanceof PubControlPacket) {
                sb.append(", id=").append(((PubControlPacket) packet).getPacketIdentifier());
                if (packet instanceof Publish) {
                    sb.append(", topic=").append(((Publish) packet).getTopicName());
                }
            } else if (packet instanceof Subscribe) {
                sb.append(", id=").append(((Subscribe) packet).getPacketIdentifier());
            }

            logger.warn(" -> {}", sb.toString());
            jobPacket = attachment.getPacket();
            count++;
        }
    }

}
