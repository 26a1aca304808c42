/*
 * Writes MQTT control packets for one direction, one at a time, on a per-writer executor.
 * addMessage appends to a queue under lock and, if the client is connected and no job chain is
 * active, submits a ClientMessageJob. The job reads the queue head and does one of three things:
 * drops it once complete; writes and removes a packet that is not in flight; or writes an
 * in-flight packet, records it by packet identifier and leaves it at the head until its handshake
 * ends. Handshake progress arrives from outside through updateInFlightMessage and
 * discardInFlightMessage, and checkForMessages starts the job again. The queued flag is set when a
 * job is submitted and cleared only when a job stops without submitting a successor.
 */
package com.valsaria.chariot.server.client;

import com.valsaria.chariot.mqtt.control.ControlPacket;
import com.valsaria.chariot.mqtt.control.ControlPacketType;
import com.valsaria.chariot.mqtt.model.InFlightType;
import com.valsaria.chariot.mqtt.model.InternalMessage;
import com.valsaria.chariot.mqtt.util.ControlPacketUtils;
import com.valsaria.chariot.server.core.PacketIdentifierGenerator;
import com.valsaria.chariot.server.core.io.WriteToken;
import com.valsaria.common.util.ThreadUtils;

import java.io.IOException;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queues the client messages of one direction (inbound or outbound) and writes
 * them to the channel one at a time on a single-threaded executor, keeping
 * track of in-flight messages until their handshake completes.
 */
public class ClientMessageWriter
{
    static final Logger logger = LoggerFactory.getLogger(ClientMessageWriter.class);
   
    /**
     * A queued message together with its write token.
     */
    public static class ClientMessage
    {
        /**
         * The same ClientMessage object sits at the queue head and in an in-flight map, so state
         * changes made through either one are seen by the next job.
         */
        private InternalMessage message;
        private WriteToken token;
        public InternalMessage getMessage() {
            return message;
        }
        public WriteToken getToken() {
			return token;
		}
		public ClientMessage(InternalMessage message, WriteToken token) {
            this.message = message;
            this.token = token;
        }
    }
       
    /**
     * Milliseconds. A sent in-flight message is rewritten only once this much time has passed:
     * sent at t=1000, a job at t=1400 skips it (400 < 500), but a job at t=1500 re-sends it with
     * the dup flag.
     */
    private static final long REPUBLISH_DELAY = 500;
    
    private ExecutorService executor;

    /**
     * Both queues exist, but every accessor below picks one by comparing type with INBOUND. Only
     * the matching queue is filled or read, and any type other than INBOUND uses outboundQueue.
     */
    private final Queue<ClientMessage> outboundQueue;
    private final Queue<ClientMessage> inboundQueue;
    /**
     * Keyed by packet identifier. Unlike the queues, the map is chosen by an explicit type
     * argument, not by this writer's type, and a second put for the same identifier replaces the
     * first entry.
     */
    private final Map<Integer, ClientMessage> inboundInFlight;
    private final Map<Integer, ClientMessage> outboundInFlight;
    /**
     * Read and written only while holding lock, through isQueued and setQueued.
     */
    private boolean inboundQueued = false;
    private boolean outboundQueued = false;
    private ClientState clientState;
    private ClientChannelAccessor channelAccessor;
    /**
     * Outbound identifiers are returned to it whenever an outbound in-flight entry is discarded,
     * and all are cleared on shutdown.
     */
    private PacketIdentifierGenerator idGenerator = new PacketIdentifierGenerator();
    /**
     * lock guards the queue, the queued flag and every job body, while inFlightLock guards the
     * in-flight maps. Jobs take inFlightLock while already holding lock, and both monitors are
     * reentrant, so nested calls on one thread do not block.
     */
    private final Object lock = new Object();
    private Object inFlightLock = new Object();
    private InFlightType type;

    public ClientMessageWriter(InFlightType type, ClientState clientState)
    {
        this.type = type;
        this.clientState = clientState;
        outboundQueue = new ConcurrentLinkedQueue<ClientMessage>();
        inboundQueue = new ConcurrentLinkedQueue<ClientMessage>();
        inboundInFlight = new ConcurrentHashMap<Integer, ClientMessage>();
        outboundInFlight = new ConcurrentHashMap<Integer, ClientMessage>();
        executor = ThreadUtils
                .getNamedSingleScheduledThreadPoolExecutor(type.name() + "ClientPublisher");
    }

    public InFlightType getType()
    {
        return type;
    }

    /**
     * Callers hold lock, so adding a message and testing or setting the queued flag happen as one
     * step.
     */
    private void addQueuedMessage(ClientMessage message)
    {
        logger.trace("[{}][CLIENT] Adding message {}", getType(), message.getMessage().getPacket().getType());
        if (InFlightType.INBOUND.equals(getType()))
        {
            inboundQueue.add(message);
        }
        else
        {
            outboundQueue.add(message);
        }
    }

    private boolean hasQueuedMessages()
    {
        return InFlightType.INBOUND.equals(getType()) ? !inboundQueue.isEmpty()
                : !outboundQueue.isEmpty();
    }

    private boolean isQueued() {
        return InFlightType.INBOUND.equals(getType()) ? inboundQueued : outboundQueued;
    }

    private void setQueued(boolean queued) {
        if (InFlightType.INBOUND.equals(getType()))
            inboundQueued = queued;
        else
            outboundQueued = queued;
    }
    
    public void setChannelAccessor(ClientChannelAccessor channelAccessor)
    {
        this.channelAccessor = channelAccessor;
    }

    /**
     * Returns null when the queue is empty.
     */
    private ClientMessage peekNextMessage()
    {
        return InFlightType.INBOUND.equals(getType()) ? inboundQueue.peek() : outboundQueue.peek();
    }

    /**
     * Queue.remove throws NoSuchElementException on an empty queue, so it is called only after the
     * head has been peeked in the same locked section.
     */
    private void removeNextMessage()
    {
        if (InFlightType.INBOUND.equals(getType()))
        {
            inboundQueue.remove();
        }
        else
            outboundQueue.remove();
    }

    private int getQueueCount()
    {
        return InFlightType.INBOUND.equals(getType()) ? inboundQueue.size() : outboundQueue.size();
    }

    /**
     * Stops the executor first, then clears both queues and the identifier pool under lock, so no
     * job can read the queue while it is cleared.
     */
    public void shutdown() {
		ThreadUtils.shutdownExecutorNow(executor);
		synchronized (lock) {
			inboundQueue.clear();
			outboundQueue.clear();
			idGenerator.clear();
		}
	}

    /**
     * Check for queued messages (can be called externally). Synchronized to
     * prevent multiple queueing jobs running
     */
    public void checkForMessages()
    {
        synchronized (lock)
        {
            boolean isConnected = clientState.isConnected();
            boolean isQueued = isQueued();
            boolean hasMessages = hasQueuedMessages();
            logger.trace("[{}][CLIENT] Is Connected: {}", getType(), isConnected);
            logger.trace("[{}][CLIENT] Is Queued:    {}", getType(), isQueued);
            logger.trace("[{}][CLIENT] Has Outbound: {}", getType(), hasMessages);
            // All three conditions must hold. If a chain is already active, its checkQueue call
            // will pick up new messages, and while disconnected, messages wait for a later call.
            if (isConnected && !isQueued && hasMessages)
            {
                setQueued(true);
                logger.debug("[{}][CLIENT] Queuing next message to be published", getType());
                executor.execute(new ClientMessageJob("CHECK_MSGS"));
            }
        }
    }

    /**
     * The message is queued even while disconnected. The returned token wraps the same WriteToken
     * later passed to the channel write for this message.
     */
    public MqttToken addMessage(InternalMessage message)
    {
    	MqttToken token;
        synchronized (lock)
        {
            ControlPacketType packetType = message.getPacket().getType();
            WriteToken writeToken = new WriteToken(packetType);
            addQueuedMessage(new ClientMessage(message, writeToken));
            // No queue check is needed here, because a message was just added.
            if (clientState.isConnected() && !isQueued())
            {
                setQueued(true);
                logger.debug("[{}][CLIENT] Queuing {} message to be published", getType(), packetType);
                executor.execute(new ClientMessageJob("ADD"));
            }
            else if (logger.isTraceEnabled())
            {
                logger.trace(
                         "[{}] Added {} (topic: {}) message to queue of {} to be written",
                         getType(),
                         type,
                         message.getTopic(),
                         getQueueCount());
            }
            token = new MqttToken(writeToken);
        }
        return token;
    }

    /**
     * The type parameter hides the field of the same name and selects the map. A type that is
     * neither INBOUND nor OUTBOUND stores nothing.
     */
    public void storeInFlightMessage(InFlightType type, int id, ClientMessage message)
    {
        synchronized (inFlightLock)
        {
            logger.debug("[{}][CLIENT] Storing {} in-flight {} message ID {}", 
                    getType(),
                    type, 
                    message.getMessage().getPacket().getType(),
                    id);
            if (InFlightType.INBOUND.equals(type))
            {
                inboundInFlight.put(id, message);
            }
            else if (InFlightType.OUTBOUND.equals(type))
            {
                outboundInFlight.put(id, message);
            }
        }
    }

    /**
     * Discard an in-flight message. Outbound packet IDs have to be freed when
     * we discard them.
     */
    public void discardInFlightMessage(InFlightType inFlightType, int packetIdentifier)
    {
        synchronized (inFlightLock)
        {
            ClientMessage discardedMessage = null;
            if (InFlightType.INBOUND.equals(inFlightType))
            {
                discardedMessage = inboundInFlight.remove(packetIdentifier);
            }
            else if (InFlightType.OUTBOUND.equals(inFlightType))
            {
                discardedMessage = outboundInFlight.remove(packetIdentifier);
                // Freed whether or not an entry was found for this identifier.
                freePacketIdentifier(packetIdentifier);
            }
            else
            {
                logger.error("[CLIENT] Unknown in-flight type {}", inFlightType);
            }
            // The type is only for the log message and is null when nothing was stored under the
            // identifier.
            ControlPacketType type = discardedMessage == null ? null
                    : discardedMessage.getMessage().getPacket().getType();
            logger.debug("[CLIENT] Discarded {} in-flight {} message ID {}", inFlightType, type, packetIdentifier);
        }
    }

    /**
     * Returns null for an unknown identifier or an in-flight type other than INBOUND or OUTBOUND.
     */
    public ClientMessage getInFlightMessage(InFlightType inFlightType, int id)
    {
        synchronized (inFlightLock)
        {
            logger.debug("[CLIENT] Getting {} in-flight message with ID {}", inFlightType, id);
            switch (inFlightType)
            {
                case INBOUND:
                    return inboundInFlight.get(id);
                case OUTBOUND:
                    return outboundInFlight.get(id);
                default:
                    logger.error("[CLIENT] Unknown in-flight type {}", inFlightType);
                    break;
            }
            return null;
        }
    }

    public void updateInFlightMessage(InFlightType inFlightType, int id, ControlPacket packet)
    {
        synchronized (inFlightLock)
        {
            logger.debug("[CLIENT] Updating {} in-flight message with ID {}", inFlightType, id);
            // Reenters inFlightLock through getInFlightMessage on the same thread.
            ClientMessage message = getInFlightMessage(inFlightType, id);
            if (message != null)
            {
                // The packet is replaced inside the shared ClientMessage, which is still the queue
                // head. For example, when a PUBREC arrives for an outbound PUBLISH with ID 7, the
                // next job finds a PUBREL for ID 7 at the head and writes that instead.
                message.getMessage().refreshPacket(packet);
            }
            else
            {
                logger.error("[CLIENT] Error updating message: Cannot find {} in-flight message with ID {}", inFlightType,
                        id);
            }
        }
    }

    /**
     * Clear the in-flight entry of a message, according to its in-flight type.
     */
    private void removeInFlightMessage(InternalMessage message)
    {
        // Uses the message's own in-flight type, so a message typed NONE leaves both maps
        // untouched.
        if (InFlightType.INBOUND.equals(message.getInFlightType())) {
            discardInFlightMessage(
                InFlightType.INBOUND,
                ControlPacketUtils.getPacketIdentifier(message.getPacket())
            );
        } else if (InFlightType.OUTBOUND.equals(message.getInFlightType())) {
            discardInFlightMessage(
                InFlightType.OUTBOUND,
                ControlPacketUtils.getPacketIdentifier(message.getPacket())
            );
        }
    }

    /**
     * Schedule another job if messages are queued, otherwise clear the queued flag
     */
    private void checkQueue()
    {
        synchronized (lock)
        {
            // When more messages remain, the queued flag stays set so that addMessage and
            // checkForMessages do not submit a parallel job.
            if (hasQueuedMessages())
            {
                logger.debug("[CLIENT] Client has more outbound messages, adding another job");
                executor.execute(new ClientMessageJob("CHECK_QUEUE"));
            }
            else
            {
                setQueued(false);
                logger.debug("[CLIENT] No more outbound messages");
            }
        }
    }

    /**
     * Encapsulates publishing (and re-publishing) of queued messages.
     *
     */
    class ClientMessageJob implements Runnable
    {
        final Logger logger = LoggerFactory.getLogger(ClientMessageJob.class);
        private String source;

        public ClientMessageJob(String source)
        {
            this.source = source;
        }

        @Override
        public void run()
        {
            synchronized (lock)
            {
                // The head is only peeked here. It is removed later, once it is complete, once a
                // non-in-flight packet has been written, or once a successful write ends the
                // handshake.
                ClientMessage clientMessage = peekNextMessage();
                InternalMessage message = clientMessage.getMessage();
                ControlPacket packet = message.getPacket();
                ControlPacketType type = packet.getType();
                int qos = packet.getFlags().getQos();
                // A handshake finished from outside, for example a PUBACK marking an outbound
                // PUBLISH complete. The head is dropped, its in-flight entry is discarded (freeing
                // an outbound identifier) and the chain moves on.
                if (message.isComplete())
                {
                    logger.trace("[CLIENT] Not sending COMPLETE {} message with flags {}", type, packet.getFlags().toString());
                    removeNextMessage();
                    removeInFlightMessage(message);
                    checkQueue();
                }
                else
                {
                    if (!clientState.isConnected())
                    {
                        // The queued flag is cleared and no new job is scheduled, so this message
                        // waits at the head until a later checkForMessages or addMessage submits a job.
                        logger.warn("[CLIENT] Client not connected, [{}], [{}]", source, message.debugInfo());
                        setQueued(false);
                    }
                    else
                    {
                        if (message.isInFlight()) 
                        {
                            if (message.isSent())
                            {
                                long now = System.currentTimeMillis();
                                long messageSentTimestamp = message.getSentTimestamp();

                                // Re-send only once the republish delay has passed
                                if (now - messageSentTimestamp < REPUBLISH_DELAY)
                                {
                                    logger.trace("[CLIENT] Not sending SENT {} message with flags {}", type, packet.getFlags().toString());
                                    // Stops the chain without scheduling another job. The message
                                    // stays at the head until a later addMessage or
                                    // checkForMessages submits one.
                                    setQueued(false);
                                    return;
                                }
                                logger.trace("[CLIENT] Re-sending SENT {} message with flags {}", type, packet.getFlags().toString());
                                // Rewritten packets carry the dup flag, and isDup below then reads
                                // it back for logging.
                                packet.setDup(true);
                            }
                            String isDup = packet.getFlags().isDup() ? " (dup)" : "";

                            // PUBACK and PUBCOMP end a handshake and are never stored.
                            // handleWriteResult discards and dequeues them after a successful
                            // write.
                            if (!isEndOfHandshake(type))
                            {
                                // Track the message until its handshake completes
                                int id = ControlPacketUtils.getPacketIdentifier(message.getPacket());
                                storeInFlightMessage(message.getInFlightType(), id, clientMessage);
                            }
                            logger.debug("[CLIENT] Attempting to send {}{} message with QoS {}", type, isDup, qos);
                            // The result is handled when the write completes. Until then the
                            // message stays at the head and this job submits no successor.
                            channelAccessor
                                .write(packet, false, clientMessage.getToken())
                                .handle((s, t) -> handleWriteResult(s, t, clientMessage, packet, type, isDup, qos));
                            // The timestamp is recorded after the write is issued, and the next
                            // job compares it against REPUBLISH_DELAY.
                            message.markSent(System.currentTimeMillis());
                        }
                        else 
                        {
                            // Not an in-flight message, send & discard packet
                            logger.debug("[CLIENT] Attempting to send {}", type);
                            // The write result is not examined here. The packet is dequeued at
                            // once and the chain continues.
                            channelAccessor.write(packet, false, clientMessage.getToken());
                            logger.trace("[CLIENT] Removing next outbound message of type {}", type);
                            removeNextMessage();
                            checkQueue();
                        }
                    }
                }
            }
        }

        /**
         * A null result counts as failure. On success, a packet that ends the handshake or a
         * message already complete is discarded and dequeued. Any other success leaves the message
         * at the head, clears the flag and returns, waiting for the peer's reply to call
         * checkForMessages. On failure the channel is closed and checkQueue runs with the message
         * still at the head.
         */
        private Boolean handleWriteResult(Boolean s, Throwable t,
                ClientMessage clientMessage, ControlPacket packet,
                ControlPacketType type, String isDup, int qos)
        {
            synchronized (lock)
            {
                boolean success = s != null ? s.booleanValue() : false;
                if (t != null)
                {
                    logger.error("[CLIENT] Write failed for {}{} with QoS {}", type, isDup, qos, t);
                }
                if (success)
                {
                    logger.trace("[CLIENT] Successfully sent {}{} message with QoS {}", type, isDup, qos);
                    InternalMessage message = clientMessage.getMessage();
                    int id = ControlPacketUtils.getPacketIdentifier(message.getPacket());
                    if (isEndOfHandshake(type) || message.isComplete())
                    {
                        // For an outbound message this also frees its packet identifier.
                        discardInFlightMessage(message.getInFlightType(), id);
                        removeNextMessage();
                    }
                    else
                    {
                        // Returning here skips checkQueue, so nothing is rescheduled until an
                        // incoming acknowledgement triggers checkForMessages. An outbound QoS 1
                        // PUBLISH then waits for PUBACK, which marks it complete so that the next
                        // job removes it.
                        setQueued(false);
                        return s;
                    }
                }
                else
                {
                    logger.warn("[CLIENT] Failed to publish message to server, disconnecting client");
                    try
                    {
                        channelAccessor.close();
                    }
                    catch (IOException e)
                    {
                        logger.error("Error closing channel after failed write", e);
                    }
                }
                checkQueue();
                return s;
            }
        }

        /**
         * Only PUBACK and PUBCOMP count here, so PUBLISH, PUBREC and PUBREL are stored in flight
         * when written.
         */
        private boolean isEndOfHandshake(ControlPacketType type)
        {
            return ControlPacketType.PUBCOMP.equals(type) || ControlPacketType.PUBACK.equals(type);
        }
    }
    
    public int nextPacketIdentifier()
    {
        // Identifiers obtained here are returned through freePacketIdentifier, which
        // discardInFlightMessage calls for outbound entries.
        return idGenerator.getId();
    }

    public void freePacketIdentifier(int packetIdentifier)
    {
        idGenerator.freeId(packetIdentifier);
    }
} // end class ClientMessageWriter
