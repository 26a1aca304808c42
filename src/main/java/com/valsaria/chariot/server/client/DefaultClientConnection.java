/*
 * Opens a non-blocking socket to the configured host and port and runs its events on a dedicated
 * selector thread. start begins the connect and returns a future that handleConnect completes on
 * that thread. handleConnect then switches the key to reading and creates the channel accessor.
 * Reads fill the caller's buffer once per call, and writes block in a loop until the whole packet
 * is sent.
 */
package com.valsaria.chariot.server.client;

import com.valsaria.chariot.common.model.ConnectionType;
import com.valsaria.chariot.mqtt.control.ControlPacket;
import com.valsaria.chariot.server.core.ChannelAccessor;
import com.valsaria.chariot.server.core.ChannelReadResult;
import com.valsaria.chariot.server.core.ChannelWriteResult;
import com.valsaria.chariot.server.core.QueueManager;
import com.valsaria.chariot.server.core.SocketChannelPacketContext;
import com.valsaria.chariot.server.core.io.PacketContext;
import com.valsaria.chariot.server.core.io.ReceivedPacket;
import com.valsaria.chariot.server.core.io.WriteTracker;
import com.valsaria.chariot.server.service.IClientManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultClientConnection extends AbstractClientConnection {
	static final Logger logger = LoggerFactory.getLogger(DefaultClientConnection.class);
	/**
	 * Capacity in bytes that getReadBufferCapacity reports for read buffers.
	 */
	static final int READ_BUFFER_SIZE = 1024;

	private SocketChannel channel;
	private ClientSelectorWorker selectorWorker;
	private ClientChannelAccessor channelAccessor;
	/**
	 * Created fresh by each start call and completed only by handleConnect.
	 */
	private CompletableFuture<Boolean> intitalConnectionFuture;
	
	public DefaultClientConnection(String hostname, int port, QueueManager<UUID, ReceivedPacket> receivedPacketManager,
			ClientPacketHandler packetHandler,IClientManager clientManager) {
		super(hostname, port, receivedPacketManager, packetHandler,clientManager);

	}

	

	@Override
	public Future<Boolean> start() throws IOException {
		this.selectorWorker = new ClientSelectorWorker("DEFAULT", this);
		// The future exists before the channel is registered, so handleConnect on the selector
		// thread always finds it.
		intitalConnectionFuture=new CompletableFuture<Boolean>();
		this.channel = SocketChannel.open();
		this.channel.configureBlocking(false);
		// On a non-blocking channel this usually returns before the connect is done; finishConnect
		// in handleConnect completes it.
		this.channel.connect(new InetSocketAddress(getHostname(), getPort()));

		this.selectorWorker.registerChannel(channel, null);

		Thread selectorWorkerTread = new Thread(null, this.selectorWorker, "Client-Selector");
		selectorWorkerTread.start();
		init();
		
		return intitalConnectionFuture;

	}

	@Override
	public void shutdown() {

		// The selector loop is stopped before the channel is closed, and stop runs even if closing
		// fails.
		this.selectorWorker.shutdown();
		try {
			forceClose();
		} catch (IOException e) {
			logger.error("Error during shutdown", e);
		}
		stop();

	}

	@Override
	protected int getReadBufferCapacity() {
		return READ_BUFFER_SIZE;
	}

	@Override
	public void handleConnect(SelectionKey key) throws IOException {
		
		try {
			SocketChannel channel = (SocketChannel) key.channel();
			// Only a finished connect switches interest from OP_CONNECT to OP_READ.
			boolean connected = channel.finishConnect();
			logger.debug("Client finished connect - connected: {}", connected);
			if (connected) {
				key.interestOps(SelectionKey.OP_READ);
			}

			this.channelAccessor = new ClientChannelAccessor(key, this,System.currentTimeMillis());
		} catch (Exception e) {
			logger.error("Error handling connect: {} ",e.getMessage());
			this.intitalConnectionFuture.completeExceptionally(e);
			return;
		}
		this.intitalConnectionFuture.complete(true);
	}

	@Override
	public ChannelReadResult read(ByteBuffer readBuffer, PacketContext context) throws IOException {
		SocketChannel channel = ((SocketChannelPacketContext) context).getChannel();
		int bytesRead = channel.read(readBuffer);

		// A read of 5 bytes gives data=true, eof=false; a read of -1 gives data=false, eof=true; a
		// read of 0 gives false for both.
		return new ChannelReadResult(readBuffer, bytesRead, bytesRead > 0, bytesRead < 0);
	}

	@Override
	protected ChannelWriteResult write(SocketChannel channel, ControlPacket packet, WriteTracker writeTracker)
			throws IOException {
		byte[] bytes = packet.getBytes();
		ByteBuffer buf = ByteBuffer.allocate(bytes.length);
		buf.clear();
		buf.put(packet.getBytes());
		buf.flip();
		// Non-blocking writes may send only part of the buffer, so the loop repeats until it is
		// empty and returns complete only then.
		while (buf.hasRemaining()) {
			channel.write(buf);
		}

		return ChannelWriteResult.complete();
	}

	@Override
	protected void forceClose() throws IOException {
		logger.info("Forcefully closing SocketChannel");

		// Both close paths simply close the socket channel.
		this.channel.close();

	}

	@Override
	protected void close() throws IOException {
		logger.info("Closing SocketChannel");
		this.channel.close();

	}

	@Override
	public ChannelAccessor getChannelAccessor() {
		return this.channelAccessor;
	}

	@Override
	public ConnectionType getConnectionType() {
		return ConnectionType.MQTT;
	}

}
