/*
 * Opens a non-blocking TLS client connection over a SocketChannel and encrypts all traffic through
 * an SSLEngineHandler. start() opens and connects the channel, registers it with a
 * ClientSelectorWorker on its own thread, and returns a future. When the connect event arrives,
 * handleConnect finishes the connect, builds a client-mode SSLEngine, runs the initial handshake,
 * creates the channel accessor and completes that future. engineHandler and channelAccessor stay
 * null until then, so read, write and getReadBufferCapacity assume handleConnect has already
 * succeeded, while close and forceClose do nothing before it.
 */
package com.valsaria.chariot.server.client;

import ch.qos.logback.classic.Level;

import com.valsaria.chariot.common.model.ConnectionType;
import com.valsaria.chariot.mqtt.control.ControlPacket;
import com.valsaria.chariot.server.core.ChannelAccessor;
import com.valsaria.chariot.server.core.ChannelReadResult;
import com.valsaria.chariot.server.core.ChannelWriteResult;
import com.valsaria.chariot.server.core.QueueManager;
import com.valsaria.chariot.server.core.SSLEngineHandler;
import com.valsaria.chariot.server.core.io.PacketContext;
import com.valsaria.chariot.server.core.io.ReceivedPacket;
import com.valsaria.chariot.server.core.io.WriteTracker;
import com.valsaria.chariot.server.service.IClientManager;
import com.valsaria.chariot.server.util.ConnectionUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureClientConnection extends AbstractClientConnection {

	static final Logger logger = LoggerFactory.getLogger(SecureClientConnection.class);
	
	private SocketChannel channel;
	private SSLContext sslContext;
	private SSLEngineHandler engineHandler;
	private ClientSelectorWorker selectorWorker;
	private ClientChannelAccessor channelAccessor;
	/**
	 * A new future is made on each start(). It completes with true after the handshake, or
	 * exceptionally with whatever handleConnect threw.
	 */
	private CompletableFuture<Boolean> intitalConnectionFuture;
	private long handshakeTimeout;
	/**
	 * Both handshake settings are passed unchanged to the SSLEngineHandler in handleConnect.
	 */
	private long handshakeReadDelay;
	
	public SecureClientConnection(String host, int port, QueueManager<UUID, ReceivedPacket> receivedPacketManager, ClientPacketHandler packetHandler, IClientManager clientManager, SSLContext sslContext, long handshakeTimeout, long handshakeReadDelay){
		super(host, port, receivedPacketManager, packetHandler, clientManager);
		this.sslContext = sslContext;
		this.handshakeTimeout = handshakeTimeout;
		this.handshakeReadDelay = handshakeReadDelay;
	}

	@Override
	public Future<Boolean> start() throws IOException {
		
		intitalConnectionFuture = new CompletableFuture<Boolean>();
		
		channel = SocketChannel.open();
		channel.configureBlocking(false);
		// On a non-blocking channel connect may return before the socket is connected, so the
		// handshake waits for the selector's connect event rather than running here.
		channel.connect(new InetSocketAddress(getHostname(), getPort()));
		selectorWorker = new ClientSelectorWorker("SECURE", this);
		selectorWorker.registerChannel(channel, null);
		new Thread(null, selectorWorker, "Client-Selector").start();
		
		init();
		
		// Returned before the connection exists; callers learn the outcome only through this
		// future.
		return intitalConnectionFuture;
	}

	@Override
	public void shutdown() {
		// The selector worker is stopped before the TLS session is closed. A close failure is only
		// logged, so stop() still runs.
		selectorWorker.shutdown();
		try {
			close();
		} catch (IOException e) {
			logger.warn("Error while closing client connection", e);
		}
		stop();
	}
	
	@Override
	protected void handleConnect(SelectionKey key) throws IOException{
		// One id per connect attempt, shared by the engine handler and the channel accessor so
		// both refer to the same connection.
		UUID id = UUID.randomUUID();
		long startTimestamp = System.currentTimeMillis();
		SocketChannel channel = (SocketChannel)key.channel();
		
		try{
			boolean connected = channel.finishConnect();
			logger.debug("Client socket channel finished connect - connected: {}", connected);
			
			SSLEngine engine = sslContext.createSSLEngine(getHostname(), getPort());
			engine.setUseClientMode(true);
			// This executor runs each task inline, so any delegated SSLEngine work happens
			// synchronously on the selector thread during the handshake.
			engineHandler = new SSLEngineHandler(id, channel, engine, handshakeTimeout, handshakeReadDelay, new Executor(){
				@Override
				public void execute(Runnable command) {
					command.run();
				}
				
			}, startTimestamp);
			engineHandler.handleInitialHandshake();
			
			// Read interest is set only when finishConnect reported success; otherwise the key's
			// interest ops are left as they were.
			if(connected){
				key.interestOps(SelectionKey.OP_READ);
			}
			
			channelAccessor = new ClientChannelAccessor(id, key, this, System.currentTimeMillis());
			intitalConnectionFuture.complete(true);
		}catch(IOException e){
			intitalConnectionFuture.completeExceptionally(e);
			logger.debug("Error handling connect", e);
			throw e;
		}catch(Throwable t){
			intitalConnectionFuture.completeExceptionally(t);
			logger.debug("Unexpected Error handling connect", t);
			throw t;
		}
	}
	
	@Override
	protected int getReadBufferCapacity(){
		SSLEngine engine = engineHandler.getSSLEngine();
		// Sizing the read buffer to the session's application buffer size lets one unwrapped TLS
		// record's plaintext fit.
		return engine.getSession().getApplicationBufferSize();
	}
	
	@Override
	public ChannelWriteResult write(SocketChannel channel, ControlPacket packet, WriteTracker tracker)
			throws IOException {
		return ConnectionUtils.secureWrite(channel, engineHandler, packet, tracker);
	}

	@Override
	public ChannelReadResult read(ByteBuffer buffer, PacketContext context) throws IOException {
		return ConnectionUtils.secureRead(buffer, engineHandler);
	}

	@Override
	public void forceClose() throws IOException {
		if(engineHandler != null){
			UUID id = engineHandler.getId();
			// Holding the engine lock keeps the close from interleaving with other code that
			// synchronizes on the same lock.
			synchronized(engineHandler.getEngineLock()){
				log(Level.DEBUG, "Forcefully closing SSL connection with ID {}", id);
				engineHandler.forceClose();
			}
		}
	}
	
	@Override
	public void close() throws IOException {
		if(engineHandler != null){
			UUID id = engineHandler.getId();
			synchronized(engineHandler.getEngineLock()){
				log(Level.DEBUG, "Closing SSL connection with ID {}", id);
				engineHandler.close();
			}
		}
	}
	
	@Override
	public ChannelAccessor getChannelAccessor() {
		return channelAccessor;
	}
	
	@Override
	public ConnectionType getConnectionType() {
		return ConnectionType.MQTTS;
	}
}
