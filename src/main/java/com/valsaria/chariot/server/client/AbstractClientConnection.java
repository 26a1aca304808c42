/*
 * Base for client-side socket connections: init() starts a read worker thread, a write worker
 * thread and a packet handler thread, and selector events then arrive through the
 * ISelectedOpHandler methods. handleReadOp parses incoming bytes into control packets through
 * readPacket, while outgoing work goes onto writeJobQueue and, once the socket reports it is
 * writable again, onto writeJobRetryQueue. Failures end in failedOp, which offers a closing
 * ReadJob to readJobQueue and cancels the selection key; failedReadOp force-closes the connection
 * before doing the same. Subclasses supply the transport details: read buffer capacity, connect
 * handling, packet writing, both close modes and the channel accessor.
 */
package com.valsaria.chariot.server.client;

import ch.qos.logback.classic.Level;

import com.valsaria.chariot.common.model.ConnectionType;
import com.valsaria.chariot.mqtt.control.ControlPacket;
import com.valsaria.chariot.mqtt.control.ControlPacketException;
import com.valsaria.chariot.mqtt.control.ControlPacketType;
import com.valsaria.chariot.server.core.ChannelAccessor;
import com.valsaria.chariot.server.core.ChannelClosedException;
import com.valsaria.chariot.server.core.ChannelContext;
import com.valsaria.chariot.server.core.ChannelReadResult;
import com.valsaria.chariot.server.core.ChannelWriteResult;
import com.valsaria.chariot.server.core.ConnectionAttachment;
import com.valsaria.chariot.server.core.DisconnectReason;
import com.valsaria.chariot.server.core.QueueManager;
import com.valsaria.chariot.server.core.SocketChannelPacketContext;
import com.valsaria.chariot.server.core.io.HandlerThread;
import com.valsaria.chariot.server.core.io.ISelectedOpHandler;
import com.valsaria.chariot.server.core.io.PacketContext;
import com.valsaria.chariot.server.core.io.ReadJob;
import com.valsaria.chariot.server.core.io.ReceivedPacket;
import com.valsaria.chariot.server.core.io.WriteHandler;
import com.valsaria.chariot.server.core.io.WriteJob;
import com.valsaria.chariot.server.core.io.WriteTracker;
import com.valsaria.chariot.server.core.io.WriteWorker;
import com.valsaria.chariot.server.service.IClientManager;
import com.valsaria.common.util.StringUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractClientConnection extends ClientPacketListener
	implements ISelectedOpHandler, WriteHandler, IClientConnection {

	static final Logger logger = LoggerFactory.getLogger(AbstractClientConnection.class);
	
	/**
	 * readJobQueue receives the closing jobs from failedOp, writeJobQueue receives the jobs
	 * offered by ClientChannelAccessor.write, and writeJobRetryQueue receives the jobs from
	 * handleWriteOp; the two write queues are handed to the WriteWorker in init().
	 */
	private ConcurrentLinkedQueue<ReadJob> readJobQueue = new ConcurrentLinkedQueue<ReadJob>();
	private ConcurrentLinkedQueue<WriteJob> writeJobQueue = new ConcurrentLinkedQueue<WriteJob>();
	private ConcurrentLinkedQueue<WriteJob> writeJobRetryQueue = new ConcurrentLinkedQueue<WriteJob>();
	private ClientReadWorker readWorker;
	private Thread readWorkerThread;
	private WriteWorker writeWorker;
	private Thread writeWorkerThread;
	private ClientPacketHandler packetHandler;
	private int maxOutboundQueueSize;
	private HandlerThread messageHandlerThread;
	private String hostname;
	private int port;

	public AbstractClientConnection(String hostname, int port, QueueManager<UUID, ReceivedPacket> queueManager, 
			ClientPacketHandler handler, IClientManager clientManager) {
		super(queueManager, clientManager);
		this.hostname = hostname;
		this.port = port;
		// The outbound queue has no practical limit unless this is changed; the value is passed to
		// the WriteWorker in init().
		this.maxOutboundQueueSize = Integer.MAX_VALUE;
		this.packetHandler = handler;

	}

	protected abstract int getReadBufferCapacity();

	protected abstract void handleConnect(SelectionKey key)
			throws IOException;

	protected abstract ChannelWriteResult write(SocketChannel socketChannel,
			ControlPacket controlPacket, WriteTracker tracker)
					throws IOException;

	protected abstract void forceClose()
			throws IOException;

	protected abstract void close()
			throws IOException;
	
	public abstract ChannelAccessor getChannelAccessor();
	
	public abstract Future<Boolean> start() throws IOException;
    
    public abstract void shutdown();
	
	public abstract ConnectionType getConnectionType();
    
    private String getTypeString() {
    	return getConnectionType().getDescription();
    }
    
    public String getHostname() {
    	return hostname;
    }
    
    public int getPort() {
    	return port;
    }

    /**
     * Each worker thread is named after the connection type description; a type described as X
     * gives threads named X-ClientReadWorker and X-ClientWriteWorker.
     */
    public void init() {

        logger.debug("Starting the {} client connection on hostname: {}, port: {}", 
        		getTypeString(), this.hostname, this.port);

       	readWorker = new ClientReadWorker(this);
    	readWorkerThread = new Thread(readWorker, StringUtils.join(new String[] { getTypeString(), "-ClientReadWorker" }));
    	readWorkerThread.start();

       	writeWorker = new WriteWorker(this, writeJobQueue, 
       			writeJobRetryQueue, maxOutboundQueueSize, getTypeString());
    	writeWorkerThread = new Thread(writeWorker, StringUtils.join(new String[] { getTypeString(), "-ClientWriteWorker" }));
    	writeWorkerThread.start();
    	
        messageHandlerThread = new HandlerThread("ClientHandlerThread", 0,
        		packetHandler, getReceivedPacketManager());
        messageHandlerThread.start();

    }
    
    /**
     * The null checks let stop() run before init() without failing; it only signals the three
     * workers to stop and neither joins their threads nor closes the socket.
     */
    protected void stop() {
    	if (messageHandlerThread != null) {
    		messageHandlerThread.stopRunning();
    	}
    	if (readWorker != null) {
    		logger.debug("Stopping readWorker");
    		readWorker.stopRunning();
    	}
    	if (writeWorker != null) {
    		logger.debug("Stopping writeWorker");
    		writeWorker.stopRunning();
    	}
    }

    @Override
    public void failedOp(SelectionKey key, Throwable cause) {
        
    	// Offer the failed socket back to the main socket reader thread to be closed:
        readJobQueue.offer(new ReadJob(new SocketChannelPacketContext(key), null, true));
        logger.debug("[{}] Canceling Key for: {}", getTypeString());
        
        // Cancelling the key deregisters the channel from its selector, so no further operations
        // are selected for it.
        key.cancel();

    }
    
    @Override
    public ChannelContext createChannelContext(PacketContext context) {
    	// The casts assume the context was built from this connection's selection key and that the
    	// subclass's accessor is a ClientChannelAccessor; the id and connect timestamp come from
    	// the accessor, and the address comes from the channel's socket.
    	SocketChannelPacketContext socketChannelContext = (SocketChannelPacketContext) context;
    	SocketChannel channel = socketChannelContext.getChannel();
        ClientChannelAccessor socketAttachment = (ClientChannelAccessor) getChannelAccessor();
        return new ChannelContext(socketAttachment.getId(), 
        		channel.socket().getInetAddress(), socketAttachment, 
        		socketAttachment.getConnectTimestamp(),
        		getConnectionType());
    }
    
	@Override
	public ConcurrentLinkedQueue<ReadJob> getReadJobQueue() {
		return readJobQueue;
	}

	@Override
	public ConcurrentLinkedQueue<WriteJob> getWriteJobQueue() {
		return writeJobQueue;
	}
	
	/** ISelectedOpHandler **/

	@Override
	public void handleConnectOp(SelectionKey key) throws IOException {
		try {
			// A failed connect is reported to the client manager instead of being thrown back to
			// the selector loop.
			handleConnect(key);
		} catch (IOException e) {
			getClientManager().connectFailed(e);
		}
	}

	@Override
	public void handleAcceptOp(SelectionKey key) throws IOException {
		// The client should not be accepting connections
	}

	@Override
	public void handleWriteOp(SelectionKey key) {
		// Clears OP_WRITE interest so the selector stops reporting writability while the retry job
		// waits in the queue that the WriteWorker was given.
		key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
		logger.debug("[{}] Offering a new WriteJob to the retry queue", getTypeString());
		writeJobRetryQueue.offer(new WriteJob(new SocketChannelPacketContext(key)));
	}

	@Override
	public void handleReadOp(SelectionKey key, boolean force) throws IOException {
		
    	SocketChannelPacketContext context = new SocketChannelPacketContext(key);
    	SocketChannel channel = context.getChannel();    
        // Non-blocking mode makes each read return only what is already available instead of
        // waiting for more data.
        channel.configureBlocking(false);
           	        	
        // Check for the selection key being directly readable to prevent unnecessary Exceptions being thrown:

        if (!key.isReadable() && !force) {
                
        	// Early abort for non-readable key should never really happen:
        	logger.warn("SelectionKey is not readable");

        } else {
        	
            if (force) {
            	log(logger, Level.DEBUG, "[{}] Handling (forced) read event", getTypeString());
            } else {  
            	log(logger, Level.DEBUG, "[{}] Handling read event", getTypeString());
            }

        	// The loop allocates a fresh buffer on every pass and continues while
        	// readResult.hasMore(); packet types from all passes collect in readPackets, so the
        	// closed-channel check below can see a CONNACK read earlier in the same event.
        	int capacity = getReadBufferCapacity();
        	ByteBuffer buffer = null;
        	ChannelReadResult readResult = null;
        	int bytesRead = 0;
        	Collection<ControlPacketType> readPackets = new ArrayList<ControlPacketType>();
        	boolean continueReading = true;
        	
        	while (continueReading) {
        	
	            try {
	        		log(logger, Level.TRACE, "Allocating new buffer with capacity {}", capacity);
		            buffer = ByteBuffer.allocate(capacity);
		            readResult = read(buffer, context);
	            } catch (ChannelClosedException e) {
	            	// The channel has (unexpectedly) been closed
	            	log(logger, Level.DEBUG, "Channel is already closed, cancelling key");
		            failedReadOp(key, e);
		            return;
	            }

	        	buffer = readResult.getBuffer();
	        	bytesRead = readResult.getBytesRead();
	            
	            log(logger, Level.DEBUG, "Buffer: {} bytes read", bytesRead);
	        	            
	            if (bytesRead > 0) {
	            	// Parse the data into ControlPackets and set up the valid packets for further processing:
	        		try {
	        			// Flipping switches the buffer from filling to draining, so parsing starts
	        			// at position 0 and stops after the bytes just read.
	        			buffer.flip();
	        			readPackets.addAll(readPacket(context, buffer, bytesRead));
	        		} catch (ControlPacketException e) {
	                    // An invalid message means we can't be sure where one message ends
	        			// and the next one begins, so the connection is dropped.
	        			logger.error("Error parsing incoming packet from [{}]: {}", 
	        					channel.socket().getInetAddress(), e.getMessage());
	        			
	        			// An invalid CONNECT is only force-closed, so no closing ReadJob is queued
	        			// and the key is not cancelled here; any other parse error goes through
	        			// failedReadOp.
	        			if (ControlPacketType.CONNECT.equals(e.getType())) {
	        				// For an invalid CONNECT, just close the connection without further processing
	                		forceClose();
	        			} else {
	        				failedReadOp(key, e);
	        			}
	                	return;
	        		}
	        	}
	        	
	        	if (readResult.isClosed()) {

	        		// Channel has been closed either by the remote side or due to an error
	        		log(logger, Level.TRACE, "Channel is closed - {} read packets", 
	        				readPackets.size());

	        		// If this event delivered a CONNACK while the client is still connecting, only
	        		// the key is cancelled and the connection is not failed; any other close
	        		// counts as a failed read.
	        		if (!readPackets.isEmpty() && getClientManager().getClientState().isConnecting() 
	        				&& readPackets.contains(ControlPacketType.CONNACK)) {
	        			// A CONNACK was received while connecting, so only cancel the key
	        			log(logger, Level.DEBUG, "[{}] Canceling Key (after CONNACK received)", getTypeString());
	        			key.cancel();
	        		} else {
	        			// A bytesRead of -1 means end of stream and is reported with a
	        			// ChannelClosedException; any other closed result passes no cause, which
	        			// failedReadOp logs as "Unknown".
	        			if (bytesRead == -1) {
	        				// channel reached end of stream
	        				failedReadOp(key, new ChannelClosedException("Channel closed"));
	        			} else {
	        				failedReadOp(key, null);
	        			}
	        		}
	        		return;
	        	}
	        	
	        	// When no more data is pending the loop ends and the method returns, leaving the
	        	// key registered for the next read event.
	        	continueReading = readResult.hasMore();
	        	
	        	log(logger, Level.TRACE, "Read result: {}", readResult);
        	}
		}
	}

	@Override
	public void failedReadOp(SelectionKey key, Throwable cause) {
		
        // The force-close happens first, and a close failure is only logged, so failedOp still
        // queues the closing ReadJob and cancels the key.
        logger.debug("Failed Read Op: {}", (cause != null ? cause.getMessage() : "Unknown"));

        try {

            forceClose();

        } catch (IOException e) {

            logger.warn("Error while closing on failed Read Op", e);

        }

        failedOp(key, cause);

	}

	@Override
	public void handleClose(SelectionKey key) throws IOException {
		// Uses close() rather than forceClose() and then cancels the key.
		logger.debug("[{}] Closing socket channel after write", getTypeString());
		close();
		key.cancel();
	}
	
	@Override
	public void handleDisconnect(ConnectionAttachment attachment) {
		// Every disconnect request from the I/O layer becomes FORCED_INTERNAL, whatever the
		// attachment.
		disconnect(DisconnectReason.FORCED_INTERNAL);
	}

	@Override
	public void handleWriteError(SelectionKey key, PacketContext context, Throwable cause) {
        // A null cause is logged as an empty message.
        logger.debug("Failed Write: {}", (cause != null ? cause.getMessage() : ""));
		failedOp(key, cause);
	}
	
	@Override
	public ChannelWriteResult handleWrite(SocketChannel socketChannel,
			ConnectionAttachment attachment, ControlPacket controlPacket, WriteTracker tracker)
					throws IOException {
		// Only a complete write is reported to the client manager; a partial result goes back to
		// the caller without any notification.
		ChannelWriteResult writeResult = write(socketChannel, controlPacket, tracker);
		if (writeResult.isComplete()) {
			getClientManager().writeComplete(controlPacket);
		}
		return writeResult;
	}

}
