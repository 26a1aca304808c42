/*
 * Accepts TLS client connections for the MQTTS listener and, once each handshake completes, hands
 * the connection to a selector worker. Each accepted channel is first recorded in pendingChannels
 * under channelLock. An SSLEngine is then built from the peer address and the client auth policy,
 * and the handshake runs on the accept executor, with engine tasks run on the task executor or
 * inline. Reads, writes and the read buffer size all go through the SSLEngineHandler kept as the
 * connection attachment. Stopping shuts both executors and closes any channel still pending, and
 * the shared lock keeps that sweep from racing an accept that sits between its state check and its
 * map insert.
 */
package com.valsaria.chariot.server.core;

import ch.qos.logback.classic.Level;

import com.valsaria.chariot.common.model.ConnectionType;
import com.valsaria.chariot.mqtt.control.ControlPacket;
import com.valsaria.chariot.server.core.io.AbstractSelectorWorker;
import com.valsaria.chariot.server.core.io.PacketContext;
import com.valsaria.chariot.server.core.io.ReceivedPacket;
import com.valsaria.chariot.server.core.io.WriteTracker;
import com.valsaria.chariot.server.impl.ServerStatsTracker;
import com.valsaria.chariot.server.util.ConnectionUtils;
import com.valsaria.common.util.ThreadUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureConnectionListener extends AbstractConnectionListener
{
    final static Logger logger = LoggerFactory.getLogger(SecureConnectionListener.class);
    
    final static int BUFFER_SIZE_MULTIPLIER = 2;
    
    /**
     * Builds one SSLEngine for each accepted connection and is shared by all handshakes.
     */
    private SSLContext sslContext;
    /**
     * Decides which client auth flags each new engine gets; a value outside the three handled
     * cases only logs an error and leaves the engine's defaults in place.
     */
    private ClientAuthPolicy clientAuthPolicy;
    /**
     * Both handshake values are passed unchanged to each SSLEngineHandler built in handleAccept.
     */
    private long handshakeTimeout;
    private long handshakeReadDelay;
    
    /**
     * Zero or less means no task executor is built, and delegated engine tasks then run inline on
     * the accepting thread.
     */
    private final int taskThreads;
    private final int acceptThreads;
    
    /**
     * Stays null when taskThreads is below one, which is why stopRunning checks it before shutting
     * it down.
     */
    private ThreadPoolExecutor taskExecutor;
    /**
     * Runs handshakes away from the selector worker thread; it is built whatever acceptThreads is.
     */
    private ThreadPoolExecutor acceptExecutor;
    
    /**
     * Holds channels that are accepted but not yet handed to a worker or closed, keyed by the UUID
     * attached to the server key; the handshake task's finally block removes each entry.
     */
    private Map<UUID, SocketChannel> pendingChannels = new ConcurrentHashMap<UUID, SocketChannel>();
    /**
     * Guards the state check and insert in handleAccept and the close-and-clear sweep in
     * stopRunning, so neither can run in the middle of the other.
     */
    private Object channelLock = new Object();
    
    public SecureConnectionListener(PacketHandler handler, SecureConfiguration sslConfig, SSLContext sslContext, QueueManager<UUID, ReceivedPacket> queue, int maxMessageSize, int maxConnectSize,
        int maxOutboundQueueSize, long connectTimeout, ServerStatsTracker tracker) throws Exception
    {
        // The base listener is bound to the address and port from the secure configuration and
        // tagged as MQTTS.
        super(handler, sslConfig.getBindAddress(), sslConfig.getPort(), queue, maxMessageSize, maxConnectSize, maxOutboundQueueSize, connectTimeout, ConnectionType.MQTTS, tracker);
        log(Level.DEBUG, "Creating SSLClientConnectionListener");
        
        this.clientAuthPolicy = sslConfig.getClientAuthPolicy();
        this.handshakeTimeout = sslConfig.getHandshakeTimeout();
        this.handshakeReadDelay = sslConfig.getHandshakeReadDelay();
        
        this.sslContext = sslContext;
        
        // Create SSL task executors
        taskThreads = sslConfig.getSslTaskThreads();
        // One thread gets a named single-thread scheduled pool; a larger count gets a pool whose
        // core threads are started at once, so the first handshakes do not wait for thread
        // start-up.
        if (taskThreads == 1)
        {
            taskExecutor = ThreadUtils.getNamedSingleScheduledThreadPoolExecutor("SSLTask");
        }
        else if (taskThreads > 1)
        {
            taskExecutor = ThreadUtils.getNamedThreadPoolExecutor(taskThreads, "SSLTask");
            taskExecutor.prestartAllCoreThreads();
        }

        acceptThreads = sslConfig.getSslAcceptThreads();
        // The accept pool's core threads are also started at once.
        acceptExecutor = ThreadUtils.getNamedThreadPoolExecutor(acceptThreads, "SSLAccept");
        acceptExecutor.prestartAllCoreThreads();
    }
    /**
     * {@inheritDoc}
     */
    @Override
    protected void log(Level level, String format, Object... arguments)
    {
        // Output appears only when the global debug flag is on, and only for TRACE and DEBUG; any
        // other level passed here is dropped even in debug mode.
        if (ServerSettings.getInstance().isDebugModeEnabled())
        {
            if ( Level.TRACE.equals(level) )
            {
                logger.trace(format, arguments);
            }
            else if ( Level.DEBUG.equals(level) )
            {
                logger.debug(format, arguments);
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void stopRunning()
    {
        // The base listener is stopped before either executor is shut down.
        super.stopRunning();

        // Stop the accept executor
        ThreadUtils.shutdownExecutorNow(acceptExecutor);
        
        // Shutdown the task executor
        if (taskExecutor != null)
        {
            ThreadUtils.shutdownExecutorNow(taskExecutor);
        }
        
        // Close possibly open connections that haven't been closed yet
        synchronized (this.channelLock)
        {
            // While channelLock is held, no accept can sit between its state check and its insert,
            // so each channel here is one whose handshake task has not reached its finally block;
            // a failed close is logged and the sweep goes on to the next id.
            for (UUID id : pendingChannels.keySet())
            {
                try
                {
                    logger.warn("Closing pending connection SocketChannel with id {}", id);
                    SocketChannel channel = pendingChannels.get(id);
                    channel.close();
                }
                catch (Exception e)
                {
                    logger.error("Error closing pending connection SocketChannel with id {}", id, e);
                }
            }
            
            // Cleared after the loop, so handshake tasks that finish later find nothing left to
            // remove.
            pendingChannels.clear();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void handleAccept(AbstractSelectorWorker worker, final SelectionKey key) throws IOException 
    {
        // The UUID comes from the server socket key's attachment and identifies both the pending
        // entry and the engine handler built below.
        final UUID uuid = (UUID) key.attachment();
        // Captured before the handshake is queued and passed to the handler as its start time, so
        // any wait on the accept executor falls inside it.
        final long startTimestamp = System.currentTimeMillis();
        
        ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key.channel();
        // A non-blocking server channel returns null when no connection is waiting, and then
        // nothing is done.
        final SocketChannel channel = serverSocketChannel.accept();
        if (channel == null) {
            return;
        }
        // Non-blocking mode is required before the channel can be registered with a selector.
        channel.configureBlocking(false);
        
        // Capture a reference to the channel just in case we have to close the connection
        synchronized(this.channelLock)
        {
            // If we are no longer running, immediately clean up the channel
            if (ConnectionListenerState.STOPPING.equals(this.getState()) || ConnectionListenerState.STOPPED.equals(this.getState()))
            {
                // Gracefully close the connection
                channel.close();
                return;
            }
            else
            {
                // From here until the task's finally block, stopRunning can find and close this
                // channel.
                pendingChannels.put(uuid, channel);
            }
        }

        // Perform the handshake on the accept executor
        acceptExecutor.execute(new Runnable()
        {
            @Override
            public void run() 
            {
                log(Level.DEBUG, "Accepting an new SSL connection");
                SSLEngineHandler engineHandler = null;
                
                try 
                {
                    InetSocketAddress address = (InetSocketAddress)channel.socket().getRemoteSocketAddress();                    
                    String host = address.getHostString();
                    int port = address.getPort();
                    // Passing the peer host and port ties the engine to that peer, which JSSE uses
                    // as a hint for session reuse.
                    SSLEngine engine = sslContext.createSSLEngine(host, port);
                    
                    logger.trace("Handling client auth policy: {}", clientAuthPolicy);
                    // In JSSE, setting want clears need and setting need clears want, so each case
                    // sets only the flag it needs; NONE sets both to false.
                    switch(clientAuthPolicy)
                    {
                        case ACCEPTED: 
                            engine.setWantClientAuth(true);
                            break;
                        case REQUIRED: 
                            engine.setNeedClientAuth(true);
                            break;
                        case NONE: 
                            engine.setNeedClientAuth(false);
                            engine.setWantClientAuth(false);
                            break;
                        default: 
                            logger.error("Error configuring client authentication policy {}", clientAuthPolicy);
                            break;
                    }
                    
                    // Set the engine to server mode for the handshake
                    engine.setUseClientMode(false);
                    
                    // Create the SSL engine handler
                    engineHandler = new SSLEngineHandler(
                        uuid, 
                        channel, 
                        engine, 
                        handshakeTimeout,
                        handshakeReadDelay,
                        taskThreads > 0 ? taskExecutor : 
                            new Executor() {
                                // Used when taskThreads is below one: delegated engine tasks run
                                // on whichever thread submits them.
                                @Override
                                public void execute(Runnable command) { command.run(); }
                            },
                        startTimestamp);
                    
                    // The engine was put in server mode just above, which JSSE requires before the
                    // handshake begins; only when this returns without an exception is the channel
                    // added to the worker together with its handler.
                    engineHandler.handleInitialHandshake();
                    worker.addChannel(channel, engineHandler);
                } 
                catch (IOException ioe) 
                {
                    InetAddress address = channel.socket().getInetAddress();
                    String msg = ioe.getMessage();
                    
                    if (ioe.getClass().isAssignableFrom(ChannelClosedException.class))
                    {
                        logger.debug("Channel closed while accepting secure connection from {}: {}", address, msg);
                    }
                    else if (ioe.getClass().isAssignableFrom(SSLException.class))
                    {
                        logger.error("SSLException while accepting secure connection from {}: {}", address, msg);
                    }
                    else
                    {
                        logger.error("Error while accepting secure connection from {}: {}", address, msg);
                    }
                    
                    // Only IOExceptions are caught, and the socket and channel are both closed so
                    // that a failed handshake leaves no open connection.
                    if (channel != null && channel.isOpen())
                    {
                        log(Level.TRACE, "Closing the SocketChannel");
                        try
                        {
                            // Gracefully close the connection
                            channel.socket().close();
                            channel.close();
                        }
                        catch (IOException e)
                        {
                            logger.error("Error while closing socket from {}: {}", address, e.getMessage());
                        }
                    }
                }
                finally
                {
                    // Runs on success and on failure alike, so a channel that was handed to the
                    // worker or closed above is no longer swept by stopRunning.
                    synchronized(channelLock)
                    {
                        pendingChannels.remove(uuid);
                    }
                }
            }
        });
    }

    @Override
    protected int getReadBufferCapacity(ConnectionAttachment keyAttachment) 
    {
        // The attachment must be the SSLEngineHandler set at accept time; the capacity is the
        // session's application buffer size, the largest plaintext a single unwrap can produce.
        SSLEngineHandler engineHandler = (SSLEngineHandler)keyAttachment;
        SSLEngine engine = engineHandler.getSSLEngine();
        return engine.getSession().getApplicationBufferSize();
    }

    @Override
    public ChannelWriteResult write(SocketChannel channel, ConnectionAttachment keyAttachment, ControlPacket packet, WriteTracker oldTracker) throws IOException 
    {
        // Encryption and the resumption of a partial write are done by secureWrite, which receives
        // the tracker left by an earlier incomplete write.
        ChannelWriteResult result = ConnectionUtils.secureWrite(channel, (SSLEngineHandler)keyAttachment, packet, oldTracker);
        
        if (result.isComplete())
        {
            // Counts the packet's plaintext length, not the encrypted bytes sent, and only on a
            // call that reports the write as complete.
            getServerStatsTracker().onBytesOut(packet.getBytes().length);
        }
        
        return result;
    }

    @Override
    public ChannelReadResult read(ByteBuffer buffer, PacketContext context) throws IOException 
    {
        // Decryption is done by secureRead with the handler stored in the packet context.
        return ConnectionUtils.secureRead(buffer, (SSLEngineHandler)context.getAttachment());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void forceClose(SocketChannel channel, ConnectionAttachment keyAttachment) throws IOException 
    {
        SSLEngineHandler engineHandler = (SSLEngineHandler)keyAttachment;
        UUID id = engineHandler.getId();
        
        // Holding the engine lock keeps this close from overlapping other work that locks the same
        // object.
        synchronized (engineHandler.getEngineLock())
        {
            try
            {
                log(Level.DEBUG, "Forcefully closing SSL connection with ID {}", id);
                engineHandler.forceClose();
            }
            finally
            {
                // Kept in finally so that received packets queued for this connection are dropped
                // even when forceClose throws.
                getReceivedPacketManager().remove(id);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close(SocketChannel channel, ConnectionAttachment keyAttachment) throws IOException 
    {
        SSLEngineHandler engineHandler = (SSLEngineHandler)keyAttachment;
        UUID id = engineHandler.getId();
        
        synchronized (engineHandler.getEngineLock())
        {
            log(Level.DEBUG, "Closing SSL connection with ID {}", id);
            // Hands off to the base close with the id while still inside the engine lock.
            close(id, engineHandler);
        }
    }
    
    /**
     * Checked exception with no state of its own.
     */
    public static class SSLEngineDoneException extends Exception { private static final long serialVersionUID = 1L; }
    
    @Override
    public ConnectionType getConnectionType() {
        return ConnectionType.MQTTS;
    }
}
