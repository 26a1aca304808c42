/*
 * Accepts TCP connections for one connection type using non-blocking NIO, and moves their traffic
 * through shared job queues. start() launches a read worker thread, a set of write worker threads,
 * a pool of selector workers and an accept selector that owns the bound server socket.
 * stopRunning() shuts these down and then polls until the read worker thread has exited. Selector
 * callbacks turn key events into ReadJob and WriteJob entries, and outgoing packets enter through
 * SocketChannelAccessor, which keeps at most one pending WriteJob per connection. Subclasses
 * supply the transport-specific accept, buffer sizing, write and close steps.
 */
package com.valsaria.chariot.server.core;

import ch.qos.logback.classic.Level;

import com.valsaria.chariot.common.model.ConnectionType;
import com.valsaria.chariot.mqtt.control.ControlPacket;
import com.valsaria.chariot.mqtt.control.ControlPacketException;
import com.valsaria.chariot.mqtt.control.ControlPacketType;
import com.valsaria.chariot.server.core.io.AbstractSelectorWorker;
import com.valsaria.chariot.server.core.io.AcceptSelectorWorker;
import com.valsaria.chariot.server.core.io.ISelectedOpHandler;
import com.valsaria.chariot.server.core.io.PacketContext;
import com.valsaria.chariot.server.core.io.PacketJob;
import com.valsaria.chariot.server.core.io.ReadJob;
import com.valsaria.chariot.server.core.io.ReceivedPacket;
import com.valsaria.chariot.server.core.io.SelectorPool;
import com.valsaria.chariot.server.core.io.ServerReadWorker;
import com.valsaria.chariot.server.core.io.WriteHandler;
import com.valsaria.chariot.server.core.io.WriteJob;
import com.valsaria.chariot.server.core.io.WriteJobPacket;
import com.valsaria.chariot.server.core.io.WriteToken;
import com.valsaria.chariot.server.core.io.WriteTracker;
import com.valsaria.chariot.server.core.io.WriteWorker;
import com.valsaria.chariot.server.impl.ServerStatsTracker;
import com.valsaria.common.util.StringUtils;

import java.io.Closeable;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The listener itself is the op handler for its selector workers and the write handler for its
 * write workers, so every callback below runs on one of those threads.
 */
public abstract class AbstractConnectionListener extends ServerPacketListener implements ISelectedOpHandler, WriteHandler {

    static final Logger logger = LoggerFactory.getLogger(AbstractConnectionListener.class);

    /**
     * These defaults are always replaced by the constructor; start() binds to this hostname and
     * port.
     */
    private String hostname = "0.0.0.0";
    private int port = 1883;

    private Thread readWorkerThread;
    private ServerReadWorker readWorker;
    /**
     * Filled by start(), with one entry per worker thread; stopRunning() asks each of them to
     * stop.
     */
    private List<WriteWorker> writeWorkers = new ArrayList<WriteWorker>();
    /**
     * Filled from selector threads with ReadJobs, including close requests that carry a failed
     * flag, and exposed to the read worker through getReadJobQueue.
     */
    private ConcurrentLinkedQueue<ReadJob> readJobQueue = new ConcurrentLinkedQueue<ReadJob>();
    /**
     * Fed by SocketChannelAccessor.write and shared by all write workers.
     */
    private ConcurrentLinkedQueue<WriteJob> writeJobQueue = new ConcurrentLinkedQueue<WriteJob>();
    /**
     * Fed by handleWriteOp when a socket becomes writable again, and handed to every write worker.
     */
    private ConcurrentLinkedQueue<WriteJob> writeJobRetryQueue = new ConcurrentLinkedQueue<WriteJob>();
    private int jobWorkerCount = 2;
    private long readQueueInfoTimestamp = 0L;
    private long infoInterval = 30 * 1000L;

    /**
     * Watches only the server socket; each accepted connection is placed on a worker from
     * selectorPool.
     */
    private AbstractSelectorWorker mainSelectorWorker;
    private SelectorPool selectorPool;
    private int selectorPoolSize = 10;
    private ServerSocketChannel serverSocketChannel;

    /**
     * Per-connection limit on queued outbound packets, checked in SocketChannelAccessor.write and
     * also passed to each write worker.
     */
    private int maxOutboundQueueSize;
    /**
     * Milliseconds a client may take before markConnected is called; handleReadOp checks it on
     * every read pass.
     */
    private long connectTimeout;

    /**
     * Moves from STOPPED through STARTING to RUNNING in start(), and through STOPPING back to
     * STOPPED in stopRunning(), which a failed start also calls.
     */
    private ConnectionListenerState state = ConnectionListenerState.STOPPED;

    protected AbstractConnectionListener(PacketHandler handler,
                                  String hostname, int port,
                                  QueueManager<UUID, ReceivedPacket> receivedPacketManager,
                                  int maxMessageSize, int maxConnectSize, int maxOutboundQueueSize,
                                  long connectTimeout, ConnectionType type, ServerStatsTracker statsTracker) {
        super(handler, receivedPacketManager, maxMessageSize, maxConnectSize, type, statsTracker);
        this.hostname = hostname;
        this.port = port;
        this.maxOutboundQueueSize = maxOutboundQueueSize;
        this.connectTimeout = connectTimeout;
    }

    /**
     * Type description used as the prefix of thread names and as the tag in log lines.
     */
    private String getTypeString() {
    	return this.getConnectionType().getDescription();
    }

    public abstract ConnectionType getConnectionType();
    /**
     * Registers an accepted connection with the given pooled selector worker; it is called on the
     * accept selector thread.
     */
    protected abstract void handleAccept(AbstractSelectorWorker selectorWorker, SelectionKey key) throws IOException;
    /**
     * Size of the fresh buffer that handleReadOp allocates for each read pass.
     */
    protected abstract int getReadBufferCapacity(ConnectionAttachment attachment);
    /**
     * Returns either a complete result or an incomplete one that carries a tracker for resuming
     * the write.
     */
    protected abstract ChannelWriteResult write(SocketChannel channel, ConnectionAttachment attachment, ControlPacket packet, WriteTracker tracker) throws IOException;
    /**
     * Used when a connect times out, when a CONNECT packet fails to parse, and when a read fails
     * before the connect has finished.
     */
    protected abstract void forceClose(SocketChannel channel, ConnectionAttachment attachment) throws IOException;
    protected abstract void close(SocketChannel channel, ConnectionAttachment attachment) throws IOException;

    protected ServerReadWorker getReadWorker() {
        return readWorker;
    }

    @Override
    public ConcurrentLinkedQueue<ReadJob> getReadJobQueue() {
        return readJobQueue;
    }

    @Override
    public ConcurrentLinkedQueue<WriteJob> getWriteJobQueue() {
        return writeJobQueue;
    }

    /**
     * The context must be a SocketChannelPacketContext, or the cast throws ClassCastException. The
     * accessor is bound to the selection key, so later writes and closes made through the context
     * go back through this listener.
     */
    @Override
    public ChannelContext createChannelContext(PacketContext context) {

        SocketChannelPacketContext socketChannelPacketContext = (SocketChannelPacketContext) context;
        SocketChannel channel = socketChannelPacketContext.getChannel();
        ConnectionAttachment attachment = socketChannelPacketContext.getAttachment();

        return new ChannelContext(
                attachment.getId(),
                channel.socket().getInetAddress(),
                new SocketChannelAccessor(socketChannelPacketContext.getKey()),
                attachment.getConnectTimestamp(),
                getConnectionType()
        );
    }


    /**
     * The id is removed from the received-packet manager even if close throws, and the exception
     * still propagates to the caller.
     */
    protected void close(UUID id, Closeable closeable) throws IOException {
        try {
            closeable.close();
        } finally {
            getReceivedPacketManager().remove(id);
        }
    }

    /**
     * Only TRACE and DEBUG messages are written, and only while debug mode is on; any other level
     * is dropped.
     */
    @Override
    protected void log(Level level, String format, Object...arguments) {
        if (ServerSettings.getInstance().isDebugModeEnabled()) {
            if (Level.TRACE.equals(level)) {
                logger.trace(format, arguments);
            }
            else if (Level.DEBUG.equals(level)) {
                logger.debug(format, arguments);
            }
        }
    }

    /**
     * STOPPING is set first. Accepting stops next, then the pooled selectors, then the server
     * socket is closed, and only after that are the workers stopped.
     */
    public void stopRunning() {
        logger.debug("Stopping the {} connection listener", getTypeString());

        this.state = ConnectionListenerState.STOPPING;
        if (mainSelectorWorker != null) {
            mainSelectorWorker.shutdown();
        }
        if (selectorPool != null) {
            selectorPool.stop();
        }
        // Close the server socket channel
        if (serverSocketChannel != null) {
            if (serverSocketChannel.isOpen()) {
                try {
                    serverSocketChannel.close();
                } catch (IOException e) {
                    logger.error("Error closing server socket channel", e);
                }
            }
        }
        if (readWorker != null) {
            readWorker.stopRunning();
        }
        if (readWorkerThread != null) {
            // The thread is interrupted as well as asked to stop.
            readWorkerThread.interrupt();
        }
        for (WriteWorker writeWorker : writeWorkers) {
            writeWorker.stopRunning();
        }

        // Wait for shutdown
        int logCounter = 0;
        // Only the read worker thread is waited for. It is polled every 50 ms, and every 20th poll
        // (about once a second) logs a debug line. An interrupt is logged and the wait continues.
        while (readWorkerThread != null && readWorkerThread.isAlive()) {
            try {

                Thread.sleep(50);
                logCounter++;

                if (logCounter % 20 == 0) {
                    logger.debug("[{}] Waiting for the MQTT Server to shutdown",getTypeString());
                }
            } catch (InterruptedException e) {
                logger.warn("[{}] Failed to wait for shutdown", getTypeString(), e);
            }
        }

        this.state = ConnectionListenerState.STOPPED;
    }

    /**
     * Returns true only after the socket is bound and registered with the accept selector. Worker
     * threads start before the bind, so on any failure stopRunning() stops them again and false is
     * returned.
     */
    public boolean start() {
        logger.debug("Starting the {} connection listener on hostname: {}, port: {}", getTypeString(), this.hostname, this.port);

        this.state = ConnectionListenerState.STARTING;
        readWorker = new ServerReadWorker(this);
        readWorkerThread = new Thread(readWorker, StringUtils.join(new String[]{getTypeString(),"-ServerReadWorker"}));
        readWorkerThread.start();

        for(int i = 0; i < jobWorkerCount; i++) {
            WriteWorker worker = new WriteWorker(this, writeJobQueue, writeJobRetryQueue, maxOutboundQueueSize,getTypeString());
            writeWorkers.add(worker);
            // The loop index is appended to the name, so the second worker's name ends in
            // "-WriteWorker-1".
            new Thread(worker, StringUtils.join(new Object[]{getTypeString(),"-WriteWorker-", i})).start();
        }

        try {
            // The pool is running before the server socket is registered at the end, so the first
            // accept already finds a worker available.
            selectorPool = new SelectorPool(getTypeString(),selectorPoolSize, this);
            selectorPool.initialize();
            selectorPool.start();

            mainSelectorWorker = new AcceptSelectorWorker(StringUtils.join(new String[]{getTypeString(),"-MainSelectorWorker"}), this);
            new Thread(mainSelectorWorker, StringUtils.join(new String[]{getTypeString(),"-MainSelectorThread"})).start();

            serverSocketChannel = ServerSocketChannel.open();

            InetSocketAddress hostAddress = new InetSocketAddress(hostname, port);
            // SO_REUSEADDR must be set before bind to take effect on it.
            serverSocketChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
            serverSocketChannel.socket().bind(hostAddress);
            // Selectors accept only non-blocking channels, so this must come before addChannel.
            serverSocketChannel.configureBlocking(false);

            // The server socket carries no connection attachment, which is why null is passed.
            mainSelectorWorker.addChannel(serverSocketChannel, null);
            this.state = ConnectionListenerState.RUNNING;
            return true;
        } catch (BindException e) {
            logger.error("[{}] Error binding connection listener on [{}, {}]: {}", getTypeString(), hostname, port, e.getMessage());
        }
        catch (Exception e) {
        	logger.error("[{}] Error starting connection listener", getTypeString(), e);
        }
        stopRunning();
        return false;
    }

    /**
     * Logs a ByteBuffer's position, limit, capacity and remaining bytes
     * @param logger A pre configured logger
     * @param bufferName
     * @param buffer
     */
    protected void logByteBuffer(Logger logger, String bufferName, ByteBuffer buffer) {
        logger.info("ByteBuffer {} - pos: {}, lim: {}, cap: {}, re: {}", new Object[] {bufferName, buffer.position(), buffer.limit(), buffer.capacity(), buffer.remaining()});
    }

    public ConnectionListenerState getState() {
        return this.state;
    }

    @Override
    public void handleConnectOp(SelectionKey key) throws IOException {

    }

    @Override
    public void handleAcceptOp(SelectionKey key) throws IOException {
        // Each accept asks the pool for a worker, so connections are spread across the pool's
        // selectors.
        AbstractSelectorWorker selectorWorker = this.selectorPool.getWorker();
        logger.debug("[{}] Handling accept from channel, using selector worker {}", getTypeString(), selectorWorker.getName());
        handleAccept(selectorWorker, key);
    }

    /**
     * OP_WRITE is cleared because the selector keeps reporting a writable socket for as long as
     * the interest is set, which would queue duplicate retry jobs; a write worker picks the work
     * up from the retry queue instead.
     */
    @Override
    public void handleWriteOp(SelectionKey key) {
        KeyAttachment attachment = (KeyAttachment) key.attachment();
        // Remove write interest bit
        key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);

        logger.debug("[{}] Offering a new WriteJob to the retry queue for: {}", getTypeString(), attachment.getId());
        // Queue the write operation
        writeJobRetryQueue.offer(new WriteJob(new SocketChannelPacketContext(key)));
    }

    @Override
    public void failedReadOp(SelectionKey key, Throwable x) {
        // Complete failure of read operation from selector thread so cancel key and tell server to close socket channel
        // Queue read operation so the server can close the channel, then cancel key
        readJobQueue.offer(new ReadJob(new SocketChannelPacketContext(key), null, true));
        // Cancel Key after queuing job to close so we don't lose state / attachment
        logger.debug("[{}] Canceling Key for: {}",getTypeString());
        key.cancel();
    }

    /**
     * Reads in passes while the result reports more data. Each pass checks the connect timeout,
     * reads into a fresh buffer, parses any bytes, and stops on a close. force lets a caller
     * process a key that the selector has not marked readable.
     */
    @Override
    public void handleReadOp(SelectionKey key, boolean force) throws IOException {
        // Obtain channel from key
        SocketChannelPacketContext context = new SocketChannelPacketContext(key);
        SocketChannel channel = context.getChannel();
        // A blocking read here would stall the selector thread that serves the other keys.
        channel.configureBlocking (false);
        // Check if key is readable?
        if(!key.isReadable() && !force) {
            logger.warn("SelectionKey is not readable");
            return;
        }

        KeyAttachment keyAttachment = (KeyAttachment) key.attachment();
        UUID id = keyAttachment.getId();

        if(force) {
            log(Level.DEBUG, "[{}] Handling (forced) read event for key: {}",getTypeString(),id);
        } else {
            log(Level.DEBUG, "[{}] Handling read event for key: {}",getTypeString(),id);
        }

        int capacity = getReadBufferCapacity(keyAttachment);
        int bytesRead = 0;
        ByteBuffer buffer = null;
        ChannelReadResult readResult = null;

        boolean continueReading = true;
        while(continueReading) {
            // Checked before every pass, so a client that keeps sending without finishing its
            // connect is still closed once connectTimeout ms have passed.
            if(!keyAttachment.hasFinishedConnecting() && keyAttachment.hasConnectingTimedOut(this.connectTimeout)) {
                logger.error("[{}] Connecting client timed out ({}ms)for: [{}, {}]", getTypeString(), this.connectTimeout, id, channel.socket().getInetAddress());
                forceClose(channel, keyAttachment);
                return;
            }

            // Read from the channel
            try {
                log(Level.TRACE, "Allocating new buffer with capacity {}", capacity);
                buffer = ByteBuffer.allocate(capacity);
                readResult = read(buffer, context);

            } catch(ChannelClosedException cce) {
                // Means that the channel has already been closed such as from an
                // unexpected forced close on the server, just cancel the key
                log(Level.DEBUG, "Channel is already closed, cancelling key");
                key.cancel();
                return;
            }

            // The buffer from the result is used rather than the one just allocated, since read
            // may return a different buffer.
            buffer = readResult.getBuffer();
            bytesRead = readResult.getBytesRead();

            log(Level.TRACE, "Buffer: {} bytes read", bytesRead);

            // flip sets the limit to the current position and the position to 0. For example, 300
            // bytes in a 1024-byte buffer become pos 0 and lim 300 for the parser.
            if(bytesRead > 0) {
                try {
                    // Valid bytes from read operation so process
                    buffer.flip();
                    readPacket(context, buffer, bytesRead);

                } catch (ControlPacketException e) {
                    // Packet Exception so close channel and cancel key
                    logger.error("Error parsing incoming packet from [{}, {}]: {}", new Object[] {id, channel.socket().getInetAddress(), e.getMessage(), e});

                    // A bad CONNECT is force-closed right away, while a bad packet of any other
                    // type goes through the read queue as a failed close job.
                    if (ControlPacketType.CONNECT.equals(e.getType())) {
                        forceClose(channel, keyAttachment);
                    } else {
                        // Queue read operation so the server can close the channel, then cancel key
                        readJobQueue.offer(new ReadJob(new SocketChannelPacketContext(key), null, true));
                        //Cancel Key after queueing job to close

                        log(Level.DEBUG, "Cancelling Key");
                        key.cancel();
                    }
                    return;
                }
            }

            // Break out of the loop and close down the socket
            if(readResult.isClosed()) {
                log(Level.TRACE, "Channel is closed for {}", id);
                // Queue read operation so the server can close the channel, then cancel key
                boolean failed = bytesRead == -1;

                // If the client has not finished connecting, the socket is force-closed here as
                // well, and the close job is still queued.
                if (!keyAttachment.hasFinishedConnecting() && failed) {
                    logger.debug("[{}] Read on SocketChannel failed before connected for: [{}, {}], closing socket", getTypeString(), id, channel.socket().getInetAddress());
                    forceClose(channel, keyAttachment);
                }

                readJobQueue.offer(new ReadJob(new SocketChannelPacketContext(key), null, failed));

                // Cancel Key
                log(Level.DEBUG, "Cancelling Key");
                key.cancel();
                return;
            }

            // Reading stops once the result reports no more data.
            continueReading = readResult.hasMore();

            log(Level.TRACE, "Read result: {}", readResult);
        }
    }

    @Override
    public void handleClose(SelectionKey key) throws IOException {
        // The key is cancelled before the channel is closed.
        ConnectionAttachment attachment = (ConnectionAttachment) key.attachment();
        logger.debug("[{}] Closing socket channel after write [{}]", getTypeString(), attachment.getId());
        // Cancel key
        key.cancel();
        // Close the channel
        close((SocketChannel) key.channel(), attachment);
    }

    @Override
    public void handleDisconnect(ConnectionAttachment attachment) {
        // Forwards the disconnect to the packet handler as FORCED_INTERNAL.
        getPacketHandler().disconnectClientSession(attachment.getId(), DisconnectReason.FORCED_INTERNAL);
    }

    /**
     * The context comes from the caller rather than being built from the key.
     */
    @Override
    public void handleWriteError(SelectionKey key, PacketContext context, Throwable t) {
        // Failure of write operation so cancel key and tell server to close socket channel
        // Queue read operation so the server can close the channel, then cancel key
        readJobQueue.offer(new ReadJob(context, null, true));
        log(Level.DEBUG, "[{}] Canceling Key", getTypeString());
        key.cancel();
    }

    @Override
    public ChannelWriteResult handleWrite(SocketChannel channel, ConnectionAttachment attachment, ControlPacket packet, WriteTracker tracker) throws IOException {
        return write(channel, attachment, packet, tracker);
    }

    /*
     * Concrete Classes
     */

    protected class SocketChannelAccessor implements ChannelAccessor {

        /**
         * The accessor holds only the key; each method reads the channel and attachment from it at
         * call time.
         */
        private SelectionKey key;

        protected SocketChannelAccessor(SelectionKey key) {
            this.key = key;
        }

        /**
         * The size check and the append run under the attachment's job lock. The check is strictly
         * greater: with a limit of 100, a queue of 100 still accepts a packet and grows to 101,
         * and only the next one is rejected. The jobQueued flag keeps at most one WriteJob queued
         * per connection.
         */
        @Override
        public WriteToken write(ControlPacket packet, boolean close) throws OutboundQueueOverflowException {
            ConnectionAttachment attachment = (ConnectionAttachment) key.attachment();
            WriteToken token;
            synchronized (attachment.getJobLock()) {
                // Reject the packet once the outbound queue exceeds its maximum size
                if (attachment.getQueueSize() > maxOutboundQueueSize) {
                    throw new OutboundQueueOverflowException("Error: Maximum outbound queue size " + AbstractConnectionListener.this.maxOutboundQueueSize + " reached");
                }
                // Add the packet to the end of the queue to keep order for reliability
                WriteJobPacket jobPacket = new WriteJobPacket(packet, close);
                attachment.addPacket(jobPacket);
                // Queue a write job if none is pending
                if (!attachment.isJobQueued()) {
                    writeJobQueue.offer(new WriteJob(new SocketChannelPacketContext(key)));
                    attachment.setJobQueued(true);
                }

                token = jobPacket.getToken();
            }
            return token;
        }

        @Override
        public void close() throws IOException {
            // The listener closes the channel first, and then the key is cancelled.
            AbstractConnectionListener.this.close((SocketChannel) key.channel(), (KeyAttachment) key.attachment());
            key.cancel();
        }

        @Override
        public void forceClose() throws IOException {
            AbstractConnectionListener.this.forceClose((SocketChannel) key.channel(), (KeyAttachment) key.attachment());
            key.cancel();
        }

        /**
         * After this call, handleReadOp no longer applies the connect timeout to this connection.
         */
        @Override
        public void markConnected() {
            ((KeyAttachment) key.attachment()).finishConnecting();
        }

		@Override
		public Integer getPacketWriteQueueSize() {
			try {
				return ((ConnectionAttachment) key.attachment()).getQueueSize();
			}
			catch (Throwable t) {
				logger.error("Error getting packet write queue size", t);
			}
			return null;
		}
    }

    /**
     * Pairs a packet context with a selector. The constructor is private, so only the enclosing
     * listener can create one.
     */
    protected class AcceptJob extends PacketJob {

        private Selector selector;

        private AcceptJob(Selector selector, PacketContext context) {
            super(context);
            this.selector = selector;
        }

        protected Selector getSelector() {
            return selector;
        }
    }

    /*
     * Helper Classes
     */

    public static class OpMonitor implements Runnable {

        /**
         * Milliseconds between the log-and-reset cycles in run().
         */
        private static final long DELAY = 30 * 1000L;

        /**
         * These four counters are updated under lock and cover only the time since the last reset.
         */
        private long totalOpTime = 0L;
        private long maxOpTime = 0L;
        private long minOpTime = 0L;
        private int opCount = 0;

        private final Object lock = new Object();

        /**
         * Volatile, so a stop() call from another thread is seen by the run loop.
         */
        private volatile boolean running = true;

        private OpMonitor() {

        }

        public void stop() {
            running = false;
        }

        /**
         * Example: times of 5, 2 and 9 give count 3, total 16, max 9 and min 2.
         */
        public void addOpTime(long opTime) {

            synchronized (lock) {
                opCount++;
                totalOpTime += opTime;
                if(opTime > maxOpTime) {
                    maxOpTime = opTime;
                }
                // The first time after a reset sets the minimum
                if(opCount == 1 || opTime < minOpTime) {
                    minOpTime = opTime;
                }
            }
        }

        public void reset() {
            synchronized (lock) {
                totalOpTime = 0L;
                maxOpTime = 0L;
                minOpTime = 0L;
                opCount = 0;
            }
        }

        public void logTimes() {
            synchronized (lock) {
                // Integer division, so a total of 16 over 3 ops logs an average of 5; with no ops
                // the average is 0.
                long opTimeAvg = opCount != 0 ? totalOpTime / opCount : 0;
                logger.info("OpMonitor - count: {}, max: {}, min: {}, avg: {}",
                        new Object[] {opCount, maxOpTime, minOpTime, opTimeAvg});
            }
        }

        public long getTotalOpTime() {
            return totalOpTime;
        }

        public long getMaxOpTime() {
            return maxOpTime;
        }

        public long getMinOpTime() {
            return minOpTime;
        }

        public int getOpCount() {
            return opCount;
        }

        /**
         * Each cycle logs and then resets, so every log line covers roughly the previous 30 s. An
         * interrupt does not end the loop; only stop() does, once the current sleep finishes.
         */
        @Override
        public void run() {

            while(running) {
                logTimes();
                reset();
                try {
                    Thread.sleep(DELAY);
                } catch (InterruptedException e) {
                    logger.warn("OpMonitor Thread interrupted");
                }
            }
        }
    }
}
