/*
 * Runs an MQTT-over-WebSocket server on the Java-WebSocket library and links its connection events
 * to the packet pipeline. Binary messages go straight to a WebSocketPacketListener, which owns the
 * read and write job queues used by one read-worker thread and several WriteWorker threads.
 * Outbound packets are buffered on each connection's KeyAttachment, and at most one WriteJob per
 * connection is waiting at a time. Close events become session disconnects with a reason chosen
 * from the close code. start must run before stopRunning, because the worker fields are only set
 * in start.
 */
package com.valsaria.chariot.server.core;

import com.valsaria.chariot.common.model.ConnectionType;
import com.valsaria.chariot.mqtt.control.ControlPacket;
import com.valsaria.chariot.server.core.io.PacketContext;
import com.valsaria.chariot.server.core.io.PacketJobWorker;
import com.valsaria.chariot.server.core.io.ReadJob;
import com.valsaria.chariot.server.core.io.ReceivedPacket;
import com.valsaria.chariot.server.core.io.ServerReadWorker;
import com.valsaria.chariot.server.core.io.WriteJob;
import com.valsaria.chariot.server.core.io.WriteJobPacket;
import com.valsaria.chariot.server.core.io.WriteToken;
import com.valsaria.chariot.server.impl.ServerStatsTracker;
import com.valsaria.common.util.StringUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.enums.Opcode;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.extensions.DefaultExtension;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A WebSocket connection listener
 */
public class WebSocketConnectionListener extends WebSocketServer {

	final static Logger logger = LoggerFactory.getLogger(WebSocketConnectionListener.class);
	static final String TYPE_SSL = "SECURE";
	static final String TYPE_NON_SSL = "NON-SECURE";
	/**
	 * Sub-protocol offered in the handshake; CustomDraft is built with it both here and in
	 * copyInstance.
	 */
	static final String PROTOCOL = "mqtt";

	private Thread readWorkerThread;
	private ServerReadWorker readWorker;
	/**
	 * Filled in start, one entry per started thread; stopRunning signals each one.
	 */
	private List<WriteWorker> writeWorkers = new ArrayList<>();
	/**
	 * Number of WriteWorker threads start launches; no setter is shown, so it stays 2.
	 */
	private int jobWorkerCount = 2;
	private String hostname = "0.0.0.0";
	private int port = 8090;
	private ServerPacketListener packetListener;
	private PacketHandler packetHandler;
	private ConnectionType type;
	private ServerStatsTracker serverStatsTracker;
	private WebSocketConnectionListenerCallback webSocketConnectionListenerCallback;

	/**
	 * Shared setup for both public constructors. The server gets a single CustomDraft with no
	 * extensions, the mqtt protocol and connectTimeout, which the draft checks on every incoming
	 * frame.
	 */
	private WebSocketConnectionListener(PacketHandler packetHandler, String hostname,
										int port, QueueManager<UUID, ReceivedPacket> receivedPacketManager,
										int maxMessageSize, int maxConnectSize, ConnectionType type, long connectTimeout,
										ServerStatsTracker serverStatsTracker,
										WebSocketConnectionListenerCallback webSocketConnectionListenerCallback) {
		super(new InetSocketAddress(hostname, port), Arrays.asList(new Draft[]{new CustomDraft(Collections.emptyList(), Arrays.asList(new IProtocol[]{new Protocol(PROTOCOL)}), connectTimeout)}));
		this.packetHandler = packetHandler;
		this.hostname = hostname;
		this.port = port;
		this.type = type;
		packetListener = new WebSocketPacketListener(packetHandler, receivedPacketManager, maxMessageSize, maxConnectSize, type, serverStatsTracker);
		// Address reuse lets a restarted listener bind the same port while old sockets are still
		// in TIME_WAIT.
		setReuseAddr(true);
		// A value of 0 turns off the library's periodic lost-connection (ping) check.
		this.setConnectionLostTimeout(0);
		this.serverStatsTracker = serverStatsTracker;
		this.webSocketConnectionListenerCallback = webSocketConnectionListenerCallback;
	}

	public WebSocketConnectionListener(PacketHandler packetHandler, String hostname,
									   int port, QueueManager<UUID, ReceivedPacket> receivedPacketManager,
									   int maxMessageSize, int maxConnectSize, long connectTimeout,
									   ServerStatsTracker serverStatsTracker,
									   WebSocketConnectionListenerCallback webSocketConnectionListenerCallback) {
		// Plain, unencrypted WebSocket variant.
		this(packetHandler, hostname, port, receivedPacketManager, maxMessageSize, maxConnectSize, ConnectionType.WS, connectTimeout, serverStatsTracker, webSocketConnectionListenerCallback);
	}

	public WebSocketConnectionListener(PacketHandler packetHandler, String hostname,
									   int port, SSLContext sslContext,
									   QueueManager<UUID, ReceivedPacket> receivedPacketManager,
									   int maxMessageSize, int maxConnectSize, long connectTimeout,
									   ServerStatsTracker serverStatsTracker,
									   WebSocketConnectionListenerCallback webSocketConnectionListenerCallback) {
		// TLS variant; the SSL socket factory can only be set after this() has run the superclass
		// constructor.
		this(packetHandler, hostname, port, receivedPacketManager, maxMessageSize, maxConnectSize, ConnectionType.WSS, connectTimeout, serverStatsTracker, webSocketConnectionListenerCallback);
		setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext));
	}

	private String getTypeString() {
		return type.getDescription();
	}

	/**
	 * Order matters: the read worker and write workers must be running before super.start begins
	 * accepting connections and queueing jobs. If startup throws, stopRunning tears down the
	 * threads that were already started.
	 */
	@Override
	public void start() {
		logger.debug("Starting a {} WebSocket connection listener on hostname: {}, port: {}", type, hostname, port);

		readWorker = new ServerReadWorker(packetListener);
		readWorkerThread = new Thread(readWorker, StringUtils.join(new String[]{getTypeString(), "-WebSocket-ReadWorker"}));
		readWorkerThread.start();

		// Every worker polls the same shared write queue, so any worker may serve any connection.
		// Per-connection order still holds, because write queues a job only while none is queued
		// for that connection.
		for (int i = 0; i < jobWorkerCount; i++) {
			WriteWorker writeWorker = new WriteWorker(serverStatsTracker);
			writeWorkers.add(writeWorker);
			(new Thread(writeWorker, StringUtils.join(new Object[]{getTypeString(), "-WebSocket-WriteWorker-", i}))).start();
		}

		try {
			super.start();
		} catch (Exception ex) {
			logger.error("[{}] Error starting WebSocket connection listener", getTypeString(), ex);
			stopRunning();
		}
	}

	/**
	 * Stops the server with a 1000 ms timeout, then signals and interrupts the read worker and
	 * signals each write worker. It then polls every 50 ms until the read-worker thread exits.
	 * Write-worker threads are not waited for.
	 */
	public void stopRunning() {
		logger.debug("Stopping the {} WebSocket connection listener", getTypeString());

		try {
			super.stop(1000);
		} catch (InterruptedException ex) {
			logger.error("[{}] Error stopping WebSocket connection listener", getTypeString(), ex);
		}

		readWorker.stopRunning();
		readWorkerThread.interrupt();

		for (WriteWorker writeWorker : writeWorkers) {
			writeWorker.stopRunning();
		}

		int logCounter = 0;
		// Ends only when the thread dies; an interrupt is logged and the wait continues. A debug
		// line appears every 20 polls, roughly once per second.
		while (readWorkerThread.isAlive()) {
			try {
				Thread.sleep(50L);
				logCounter++;

				if (logCounter % 20 == 0) {
					logger.debug("[{}] Waiting for the WebSocket connection listener to shutdown", getTypeString());
				}
			} catch (InterruptedException ex) {
				logger.warn("[{}] Failed to wait for WebSocket connection listener shutdown", getTypeString(), ex);
			}
		}
	}

	/**
	 * A random UUID per connection, stored as the attachment, becomes the id used by all later
	 * callbacks, channel contexts and received-packet cleanup.
	 */
	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {

		UUID id = UUID.randomUUID();

		KeyAttachment attachment = new KeyAttachment(id);

		logger.info("[id: {}, address: {}] Opened WebSocket connection", id, getAddress(conn));

		conn.setAttachment(attachment);
	}

	/**
	 * If a DISCONNECT packet was already received, no further disconnect is raised. Otherwise
	 * close code 1000 gives CLEAN_DISCONNECT, and any other code gives CONNECTION_LOST when the
	 * peer closed or FORCED_INTERNAL when this side closed. For example, the 1011 close from
	 * onMessage's error path is local, so it maps to FORCED_INTERNAL. Close codes remapped by
	 * CustomWebSocketExtension arrive here as NORMAL.
	 */
	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {

		KeyAttachment attachment = conn.getAttachment();
		UUID id = attachment == null ? null : attachment.getId();

		logger.trace("onClose() - attachement: {}", attachment);

		if (attachment.isDisconnectPacketReceived()) {
			logger.info("[id: {}] Closed WebSocket connection by client after sending DISCONNECT", id);
			return;
		}

		logger.info("[id: {}] Closed WebSocket connection, code: {}, reason: {}, remote: {}", id, code, reason, remote);

		switch (code) {
			case CloseFrame.NORMAL:
				logger.info("[id: {}] Disconnecting client session with CLEAN_DISCONNECT", id);
				packetHandler.disconnectClientSession(id, DisconnectReason.CLEAN_DISCONNECT);
				break;
			default:
				if (remote) {
					logger.info("[id: {}] Disconnecting client session with CONNECTION_LOST", id);
					packetHandler.disconnectClientSession(id, DisconnectReason.CONNECTION_LOST);
				} else {
					logger.info("[id: {}] Disconnecting client session with FORCED_INTERNAL", id);
					packetHandler.disconnectClientSession(id, DisconnectReason.FORCED_INTERNAL);
				}
				break;
		}
	}

	/**
	 * Text frames are only logged; packets are read solely from binary frames.
	 */
	@Override
	public void onMessage(WebSocket conn, String message) {
		logger.warn("Received unexpected UTF8 message {}", message);
	}

	@Override
	public void onMessage(WebSocket conn, ByteBuffer buffer) {
		KeyAttachment attachment = conn.getAttachment();
		// The length is taken before readPacket can move the buffer's position.
		int bytesRead = buffer.remaining();
		UUID id = attachment == null ? null : attachment.getId();
		InetAddress inet = getAddress(conn);

		logger.debug("[id: {}, address: {}] Received WebSocket message of length {}", id, inet, bytesRead);

		try {
			// Each call gets a new context wrapping this connection and its attachment;
			// createChannelContext casts it back to reach the socket.
			packetListener.readPacket(new WebSocketPacketContext(conn, attachment), buffer, bytesRead);
		} catch (Exception ex) {
			logger.error("Error reading packet data from received message from WebSocket connection {}", id, ex);

			// Any read failure drops the connection with code 1011, which onClose handles as a
			// locally started close.
			conn.closeConnection(CloseFrame.UNEXPECTED_CONDITION, "Force close");
		}
	}

	/**
	 * conn is null for server-level errors, and the callback is notified in both cases.
	 */
	@Override
	public void onError(WebSocket conn, Exception ex) {
		if (conn != null) {
			KeyAttachment attachment = conn.getAttachment();
			UUID id = attachment == null ? null : attachment.getId();
			logger.error("WebSocket Server Error from WebSocket connection {}", id, ex);
		} else {
			logger.error("WebSocket Server Error", ex);
		}
		webSocketConnectionListenerCallback.onError(conn, ex);
	}

	/**
	 * Called by the library once the server is listening; it only logs and notifies the callback.
	 */
	@Override
	public void onStart() {
		logger.info("Started {} WebSocket Server on hostname: {}, port: {}", type, hostname, port);
		webSocketConnectionListenerCallback.onStart();
	}

	/**
	 * Returns null when the socket or its remote address is missing, or when the lookup throws.
	 */
	private InetAddress getAddress(WebSocket webSocket) {
		try {
			return webSocket != null && webSocket.getRemoteSocketAddress() != null ? webSocket.getRemoteSocketAddress().getAddress() : null;
		} catch (Exception ex) {
			logger.error("Error getting IP address from websocket", ex);
			return null;
		}
	}

	/**
	 * Pairs the socket with its attachment. createChannelContext and WriteWorker cast job contexts
	 * to this type, so every context built here must be one.
	 */
	public class WebSocketPacketContext extends PacketContext {

		private WebSocket webSocket;

		public WebSocketPacketContext(WebSocket webSocket, KeyAttachment attachment) {
			super(attachment);
			this.webSocket = webSocket;
		}

		public WebSocket getWebSocket() {
			return webSocket;
		}
	}

	public class WebSocketPacketListener extends ServerPacketListener {

		private ConcurrentLinkedQueue<ReadJob> readJobQueue = new ConcurrentLinkedQueue<>();
		private ConcurrentLinkedQueue<WriteJob> writeJobQueue = new ConcurrentLinkedQueue<>();
		private ConnectionType type;

		protected WebSocketPacketListener(PacketHandler packetHandler,
										  QueueManager<UUID, ReceivedPacket> receivedPacketManager,
										  int maxMessageSize, int maxConnectSize, ConnectionType type, ServerStatsTracker serverStatsTracker) {
			super(packetHandler, receivedPacketManager, maxMessageSize, maxConnectSize, type, serverStatsTracker);
			this.type = type;
		}

		/**
		 * Bytes arrive already framed through onMessage, so there is no channel to read. The
		 * buffer comes back untouched with a zero count and both flags false.
		 */
		@Override
		public ChannelReadResult read(ByteBuffer buffer, PacketContext packetContext) throws IOException {
			return new ChannelReadResult(buffer, 0, false, false);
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
		 * The ChannelContext records the connection id, remote address, an accessor for writing
		 * and closing, the creation time in milliseconds, and the connection type.
		 */
		@Override
		public ChannelContext createChannelContext(PacketContext packetContext) {

			WebSocketPacketContext webSocketPacketContext = (WebSocketPacketContext) packetContext;
			WebSocket webSocket = webSocketPacketContext.getWebSocket();
			UUID id = webSocketPacketContext.getAttachment() == null ? null : webSocketPacketContext.getAttachment().getId();

			return new ChannelContext(id, getAddress(webSocket), new WebSocketChannelAccessor(webSocket), System.currentTimeMillis(), type);
		}
	}

	protected class WebSocketChannelAccessor implements ChannelAccessor {

		private WebSocket webSocket;

		protected WebSocketChannelAccessor(WebSocket webSocket) {
			this.webSocket = webSocket;
		}

		/**
		 * Under the attachment's jobLock, the packet is appended and a WriteJob is queued only if
		 * none is pending. This lock is shared with getNextPacket, so a packet added while a
		 * worker drains is either picked up by that worker or triggers a new job. The returned
		 * token is completed by WriteWorker, with true after sending or exceptionally on failure.
		 */
		@Override
		public WriteToken write(ControlPacket packet, boolean closeChannel) {

			KeyAttachment attachment = webSocket.getAttachment();

			synchronized (attachment.getJobLock()) {
				WriteJobPacket jobPacket = new WriteJobPacket(packet, closeChannel);
				attachment.addPacket(jobPacket);

				if (!attachment.isJobQueued()) {
					packetListener.getWriteJobQueue().offer(new WriteJob(new WebSocketPacketContext(webSocket, attachment)));
					attachment.setJobQueued(true);
				}

				return jobPacket.getToken();
			}
		}

		/**
		 * Starts the closing handshake. The finally block removes this id's received-packet entry
		 * even if close throws.
		 */
		@Override
		public void close() throws IOException {
			try {
				webSocket.close();
			} finally {
				packetListener.getReceivedPacketManager().remove(((KeyAttachment) webSocket.getAttachment()).getId());
			}
		}

		/**
		 * Drops the connection with code 1011 and runs the same received-packet cleanup as close.
		 */
		@Override
		public void forceClose() throws IOException {
			try {
				webSocket.closeConnection(CloseFrame.UNEXPECTED_CONDITION, "Force close");
			} finally {
				packetListener.getReceivedPacketManager().remove(((KeyAttachment) webSocket.getAttachment()).getId());
			}
		}

		/**
		 * Once marked, CustomDraft stops applying the connect timeout to this connection.
		 */
		@Override
		public void markConnected() {
			((KeyAttachment) webSocket.getAttachment()).finishConnecting();
		}

		/**
		 * Returns null on any failure, including a missing attachment.
		 */
		@Override
		public Integer getPacketWriteQueueSize() {
			try {
				return ((KeyAttachment) webSocket.getAttachment()).getQueueSize();
			} catch (Throwable e) {
				logger.error("Error getting packet write queue size", e);
				return null;
			}
		}
	}

	protected class WriteWorker extends PacketJobWorker<WriteJob> {

		final Logger logger = LoggerFactory.getLogger(WriteWorker.class);
		private ServerStatsTracker serverStatsTracker;

		public WriteWorker(ServerStatsTracker serverStatsTracker) {
			super("Write");
			this.serverStatsTracker = serverStatsTracker;
		}

		@Override
		public WriteJob getJob() {
			// Returns null when the shared queue is empty.
			return packetListener.getWriteJobQueue().poll();
		}

		/**
		 * Sends the attachment's queued packets in order and records each packet's byte count in
		 * the stats. Each packet's token is completed after its send. On a send failure, it
		 * completes the token exceptionally and queues a ReadJob with null data and the flag true,
		 * so the read worker handles close and cleanup. It then stops draining.
		 */
		@Override
		public void handleJob(WriteJob job) {

			WebSocket webSocket = ((WebSocketPacketContext) job.getContext()).getWebSocket();
			ConnectionAttachment attachment = ((WebSocketPacketContext) job.getContext()).getAttachment();
			UUID id = attachment.getId();
			WriteJobPacket writeJobPacket = getNextPacket(attachment);

			// The loop ends when getNextPacket finds no packet, which also clears jobQueued.
			while (writeJobPacket != null && writeJobPacket.getPacket() != null) {

				ControlPacket packet = writeJobPacket.getPacket();

				try {
					logger.debug("Sending {} packet", packet.getType());
					webSocket.send(packet.getBytes());
					serverStatsTracker.onBytesOut(packet.getBytes().length);

					writeJobPacket.getToken().complete(true);

					// isCloseChannel is set by getNextPacket when the packet just sent was marked
					// close. The socket then closes right after those bytes, and any later queued
					// packets are not sent.
					if (!attachment.isCloseChannel()) {
						writeJobPacket = getNextPacket(attachment);
					} else {
						logger.info("[{}] Closing WebSocket after write [{}]", getTypeString(), id);
						webSocket.close();
						return;
					}
				} catch (Exception ex) {
					writeJobPacket.getToken().completeExceptionally(ex);
					logger.error("[{}] Error sending ({}) to WebSocket [{}]", getTypeString(), packet.getType(), id, ex);

					// will force the ReadWorker to handle close and cleanup
					packetListener.getReadJobQueue().offer(new ReadJob(job.getContext(), null, true));
					break;
				}
			}
		}

		/**
		 * The jobLock makes taking a packet and clearing jobQueued one step with respect to write.
		 * A packet added right after the queue empties therefore sees jobQueued false and queues a
		 * fresh job.
		 */
		private WriteJobPacket getNextPacket(ConnectionAttachment attachment) {
			synchronized (attachment.getJobLock()) {
				ControlPacket packet = null;
				WriteJobPacket writeJobPacket = attachment.getPacket();

				if (writeJobPacket != null) {
					packet = writeJobPacket.getPacket();

					if (writeJobPacket.isClose()) {
						attachment.setCloseChannel(true);
					}
				}

				if (packet == null) {
					logger.debug("[{}] Write job complete to WebSocket [{}]", getTypeString(), attachment.getId());
					attachment.setJobQueued(false);
				}

				return writeJobPacket;
			}
		}
	}

	/**
	 * An RFC 6455 draft fixed to the mqtt sub-protocol that also enforces a connect timeout per
	 * incoming frame.
	 */
	public static class CustomDraft extends Draft_6455 {

		final static Logger logger = LoggerFactory.getLogger(CustomDraft.class);

		private CustomWebSocketExtension customExtension = new CustomWebSocketExtension();
		private long connectTimeout;

		public CustomDraft(List<IExtension> extensions, List<IProtocol> protocols, long connectTimeout) {
			super(extensions, protocols);
			this.connectTimeout = connectTimeout;
		}

		/**
		 * Returned in place of a negotiated extension, so CustomWebSocketExtension.decodeFrame
		 * runs on incoming frames.
		 */
		public IExtension getExtension() {
			return customExtension;
		}

		/**
		 * The library copies the draft per connection, so each copy is rebuilt with the same
		 * protocol and timeout.
		 */
		public Draft copyInstance() {
			return new CustomDraft(Collections.emptyList(), Arrays.asList(new IProtocol[]{new Protocol(PROTOCOL)}), connectTimeout);
		}

		/**
		 * The timeout is checked only when a frame arrives, so a silent connection is not closed
		 * here. The frame is still passed to super after a forced close.
		 */
		@Override
		public void processFrame(WebSocketImpl webSocketImpl, Framedata frame) throws InvalidDataException {

			KeyAttachment attachment = webSocketImpl.getAttachment();

			if (attachment != null && !attachment.hasFinishedConnecting() && attachment.hasConnectingTimedOut(connectTimeout)) {
				logger.error("WebSocket connection {} timed out before finishing connecting", attachment.getId());
				webSocketImpl.closeConnection(CloseFrame.UNEXPECTED_CONDITION, "Force close");
			}

			super.processFrame(webSocketImpl, frame);
		}
	}

	/**
	 * Only close frames are changed; the remapped code makes onClose treat them as a clean
	 * disconnect.
	 */
	public static class CustomWebSocketExtension extends DefaultExtension {

		@Override
		public void decodeFrame(Framedata inputFrame) throws InvalidDataException {
			logger.trace("Decoding {} frame", inputFrame.getOpcode());

			if (Opcode.CLOSING.equals(inputFrame.getOpcode())) {

				int closeCode = ((CloseFrame) inputFrame).getCloseCode();
				logger.trace("Closing frame code: {}", closeCode);

				// treat close code 12592 as a normal closure
				if (closeCode == 12592) {
					((CloseFrame) inputFrame).setCode(CloseFrame.NORMAL);
				}
			}
		}
	}
}
