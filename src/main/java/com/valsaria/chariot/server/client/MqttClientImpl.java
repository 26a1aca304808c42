/*
 * MQTT client that keeps one broker connection per instance and drives it from both the caller's
 * thread and the connection's callbacks. connectAsync builds fresh inbound and outbound
 * ClientMessageWriters, a ClientPacketHandler and a plain or TLS connection. It opens the socket,
 * writes CONNECT and returns a ConnectToken that connectComplete later completes when the CONNACK
 * is reported. Publish, subscribe and unsubscribe queue packets on the outbound writer, and
 * SUBACKs are matched back to pendingSubscriptions by packet identifier. Connection state lives in
 * a shared ClientState whose transitions in connect, disconnect and connectComplete are serialized
 * on stateLock, and close tears everything down once per connect attempt.
 */
package com.valsaria.chariot.server.client;

import com.valsaria.chariot.common.model.ConnectionState;
import com.valsaria.chariot.mqtt.control.Connect;
import com.valsaria.chariot.mqtt.control.ConnectReturnCode;
import com.valsaria.chariot.mqtt.control.ControlPacket;
import com.valsaria.chariot.mqtt.control.ControlPacketException;
import com.valsaria.chariot.mqtt.control.ControlPacketTypeFlags;
import com.valsaria.chariot.mqtt.control.Disconnect;
import com.valsaria.chariot.mqtt.control.ProtocolLevel;
import com.valsaria.chariot.mqtt.control.Publish;
import com.valsaria.chariot.mqtt.control.Suback;
import com.valsaria.chariot.mqtt.control.Subscribe;
import com.valsaria.chariot.mqtt.control.SubscribeReturnCode;
import com.valsaria.chariot.mqtt.control.SubscribeTopicFilter;
import com.valsaria.chariot.mqtt.control.Unsuback;
import com.valsaria.chariot.mqtt.control.Unsubscribe;
import com.valsaria.chariot.mqtt.model.InFlightType;
import com.valsaria.chariot.mqtt.model.InternalMessage;
import com.valsaria.chariot.server.core.ChannelAccessor;
import com.valsaria.chariot.server.core.DisconnectReason;
import com.valsaria.chariot.server.core.QueueManager;
import com.valsaria.chariot.server.core.io.ReceivedPacket;
import com.valsaria.chariot.server.service.IClientManager;
import com.valsaria.common.util.StringUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements AutoCloseable, so try-with-resources ends in close(), which shuts down the
 * connection, both writers and the keep-alive monitor.
 */
public class MqttClientImpl implements IClientManager, AutoCloseable {

    static final Logger logger = LoggerFactory.getLogger(MqttClientImpl.class);

    /**
     * Fixed at construction; serverUrl and serverPort are what the connection opens, while
     * serverName is only handed to callbacks and its getter.
     */
    private final String clientId;
    private final String serverName;
    private final String serverUrl;
    private final int serverPort;

    /**
     * Read when CONNECT is built; a non-null username sets the username flag, and the password
     * flag is set only when the username is also present.
     */
    private String username;
    private String password;
    /**
     * Both go into CONNECT, and keepAlive also configures the ClientKeepAliveMonitor, so changes
     * through the setters take effect on the next connectAsync.
     */
    private boolean cleanSession;
    private int keepAlive;

    /**
     * Last-will settings copied unchanged into CONNECT; the first constructor leaves them at their
     * defaults (false, null, 0) until setLwt is called.
     */
    private boolean lwtFlag;
    private String lwtTopic;
    private byte[] lwtPayload;
    private boolean lwtRetain;
    private int lwtQos;

    /**
     * Receives connect, connect-failure, connection-lost, subscribe and message notifications;
     * setCallback can replace it at any time.
     */
    private MqttClientCallback callback;

    // Currently hardcoded to 10 seconds, this is the timeout the
    // KeepAliveMonitor will use when waiting for the PINGRESP response to the PINGREQ
    private long pingResponseTimeout = 10000;

    // Currently hardcoded to 1 second, this is the interval at which KeepAliveMonitor
    // checks are run.
    private long keepAliveCheckInterval = 1000;

    /**
     * Both constructors set MQTT 3.1.1, which supplies the protocol name and the level value
     * written into CONNECT.
     */
    private ProtocolLevel protocolLevel;

    // Client state and synchronization
    private ClientState clientState;
    /**
     * Guards connection-state transitions in connectAsync, disconnect and connectComplete, so a
     * CONNACK reported while connectAsync still holds it waits until connectToken is assigned.
     */
    private Object stateLock = new Object();

    // Current implementation only supports one connection per client instance
    private AbstractClientConnection clientConnection;
    /**
     * These four components are recreated on every connectAsync and dropped by shutdown, so none
     * of them outlives one connection attempt.
     */
    private ClientPacketHandler packetHandler;
    private ClientMessageWriter outboundMessageWriter;
    private ClientMessageWriter inboundMessageWriter;
    private ClientKeepAliveMonitor keepAliveMonitor;

    /**
     * Keyed by SUBSCRIBE packet identifier; an entry lives from subscribeAsync until
     * subscribeComplete removes it on the matching SUBACK.
     */
    private final Map<Integer, PendingSubscription> pendingSubscriptions;
    /**
     * Pairs a subscribe token with the filters it asked for, so SUBACK return codes can be
     * reported next to the filters they answer.
     */
    public class PendingSubscription {
        private SubscribeToken token;
        private List<SubscribeTopicFilter> topicFilters;

        public PendingSubscription(SubscribeToken token, List<SubscribeTopicFilter> topicFilters) {
            this.token = token;
            this.topicFilters = topicFilters;
        }
        public SubscribeToken getToken() {
            return token;
        }
        public List<SubscribeTopicFilter> getTopicFilters() {
            return topicFilters;
        }
    }

    /**
     * Used only when useTls is set; without it connectAsync refuses to build a secure connection.
     */
    private SSLContext sslContext;
    /**
     * Kept across calls so the next connectAsync can cancel it, close can cancel it while
     * connecting, and connectComplete and connectFailed can complete it.
     */
    private ConnectToken connectToken;
    /**
     * In milliseconds and applied separately to each wait: socket start, CONNECT write, CONNACK,
     * publish and subscribe, so one connect() can take up to three times this value.
     */
    private long clientTimeout = 10000; // timeout for starting client

    private boolean useTls = false;

    // Client is closed when connect is called but fails or completes disconnect
    private boolean isClosed = false;

    private boolean tryPrivate = false; // When set, CONNECT carries the protocol level masked with 128

    // Only set while disconnect(long, boolean) is running. This is volatile because
    // it is read from other threads that report a lost connection.
    private volatile boolean isDisconnecting = false;

    /**
     * Builds a client without a last will; it starts DISCONNECTED and opens nothing until connect
     * or connectAsync.
     */
    public MqttClientImpl(
            String clientId,
            String serverName,
            String serverUrl,
            int serverPort,
            String username,
            String password,
            boolean cleanSession,
            int keepAlive,
            MqttClientCallback callback
    ) {
        this.clientId = clientId;
        this.serverName = serverName;
        this.serverUrl = serverUrl;
        this.serverPort = serverPort;
        this.username = username;
        this.password = password;
        this.cleanSession = cleanSession;
        this.keepAlive = keepAlive;
        this.callback = callback;
        this.pendingSubscriptions = new ConcurrentHashMap<>();

        this.protocolLevel = ProtocolLevel.MQTT_v3_1_1;
        this.clientState = new ClientState(ConnectionState.DISCONNECTED);
    }

    /**
     * Same as the other constructor but also sets the last-will fields, which are sent with every
     * CONNECT this instance makes.
     */
    public MqttClientImpl(
            String clientId,
            String serverName,
            String serverUrl,
            int serverPort,
            String username,
            String password,
            boolean cleanSession,
            int keepAlive,
            MqttClientCallback callback,
            boolean lwtFlag,
            String lwtTopic,
            byte[] lwtPayload,
            int lwtQos,
            boolean lwtRetain
    ) {
        this.clientId = clientId;
        this.serverName = serverName;
        this.serverUrl = serverUrl;
        this.serverPort = serverPort;
        this.username = username;
        this.password = password;
        this.cleanSession = cleanSession;
        this.keepAlive = keepAlive;
        this.callback = callback;

        this.lwtFlag = lwtFlag;
        this.lwtRetain = lwtRetain;
        this.lwtTopic = lwtTopic;
        this.lwtPayload = lwtPayload;
        this.lwtQos = lwtQos;

        this.pendingSubscriptions = new ConcurrentHashMap<>();

        this.protocolLevel = ProtocolLevel.MQTT_v3_1_1;
        this.clientState = new ClientState(ConnectionState.DISCONNECTED);
    }

    /**
     * Turns the last will on; it applies from the next CONNECT, since a connection already open is
     * not changed.
     */
    public void setLwt(String topic, byte[] payload, int qos, boolean retained) {
        this.lwtFlag = true;
        this.lwtRetain = retained;
        this.lwtTopic = topic;
        this.lwtPayload = payload;
        this.lwtQos = qos;
    }

    /**
     * Method that returns true if {@link #connectComplete(ConnectReturnCode)} has been called, false otherwise.
     *
     * @return True if the connection to the server has been establised and CONNACK ACCEPTED received, false otherwise.
     */
    public boolean isConnected() {
        return clientState.isConnected();
    }

    /**
     * Sends a connect request and blocks on the result.
     * If the return value is true, the connection to the server has been established
     * There are two ways for this method to return false:
     * 1) No response from the server, or
     * 2) CONNACK NOT ACCEPTED received from the server
     * <p>
     * The connectComplete callback on the client is triggered when the response is received.
     *
     * @return true  The client has successfully connected and CONNACK ACCEPTED received from the server
     * false Either no server response to connect request or CONNACK NOT ACCEPTED received from the server
     */
    public boolean connect() throws IOException, MqttException {
        boolean connected = false;
        ConnectToken token = null;
        // connectAsync returns only after CONNECT is written; the token then yields true on
        // CONNACK ACCEPTED or false on a refusal, and throws TimeoutException if no CONNACK
        // arrives within the client timeout.
        try {
            token = connectAsync();
            connected = token.get(getClientTimeout(), TimeUnit.MILLISECONDS);
        } catch (IOException | MqttException e) {
            throw e;
        } catch (Exception e) {
            throw new MqttException("Error connecting client", e);
        } finally {
            // Any outcome other than success, whether thrown, refused or timed out, closes the
            // instance, and the next connectAsync resets isClosed so the client can be reused.
            if (!connected) {
                try {
                    close();
                } catch (Exception e) {
                    logger.warn("[{}] Error while cleaning up after failed connect attempt", clientId, e);
                }
            }
        }

        return connected;
    }

    /**
     * Does all setup under stateLock, moves the state to CONNECTING, and returns once CONNECT is
     * written; the CONNACK is handled later by connectComplete.
     */
    public ConnectToken connectAsync() throws IOException, MqttException {
        logger.info("[{}] Connecting MQTT Client", clientId);

        ConnectToken connectToken = null;
        synchronized (stateLock) {
            if (clientState.isConnected()) {
                throw new MqttException("Client is already connected");
            }
            if (clientState.isConnecting()) {
                throw new MqttException("Client is already connecting");
            }

            // Cleanup in case of multiple connect calls on the same instance
            if (this.connectToken != null) {
                this.connectToken.cancel();
                this.connectToken = null;
            }

            // Re-arms close(), which does nothing once isClosed is set by a previous close or
            // refusal.
            isClosed = false;
            clientState.setConnectionState(ConnectionState.CONNECTING);
            // Handlers for the three ways waiting on a Future can fail; each one logs, shuts down
            // the connection and both writers, and resets the state to DISCONNECTED.
            this.connectToken = new ConnectToken(new MqttTokenCallback() {
                @Override
                public void onInterruptedException(InterruptedException e) {
                    onError(e);

                }

                @Override
                public void onExecutionException(ExecutionException e) {
                    onError(e);
                }

                @Override
                public void onTimeoutException(TimeoutException e) {
                    onError(e);
                }

                private void onError(Exception e) {
                    logger.error(
                            "[{}] Error connecting to server at {}:{}",
                            clientId,
                            serverUrl,
                            serverPort,
                            e
                    );
                    clientConnection.shutdown();
                    outboundMessageWriter.shutdown();
                    inboundMessageWriter.shutdown();
                    clientState.setConnectionState(ConnectionState.DISCONNECTED);
                }
            });

            // A fresh received-packet queue per attempt, owned by the new connection.
            QueueManager<UUID, ReceivedPacket> receivedPacketManager = new QueueManager<>();

            // Both writers share clientState, and they get a channel accessor only later, in
            // connectComplete on ACCEPTED.
            outboundMessageWriter = new ClientMessageWriter(InFlightType.OUTBOUND, clientState);
            inboundMessageWriter = new ClientMessageWriter(InFlightType.INBOUND, clientState);

            // The handler gets this client and both writers, so packets it decodes reach the
            // IClientManager methods below and the writers' in-flight tracking.
            packetHandler = new ClientPacketHandler(this, outboundMessageWriter, inboundMessageWriter);

            // The secure connection additionally receives the client timeout and its own fixed
            // value; the plain connection takes only the endpoint, queue, handler and this client.
            if (useTls) {
                if (sslContext != null) {
                    clientConnection = new SecureClientConnection(
                            serverUrl,
                            serverPort,
                            receivedPacketManager,
                            packetHandler,
                            this,
                            sslContext,
                            this.getClientTimeout(),
                            25L
                    );
                } else {
                    throw new MqttException("No SSLContext configured");

                }
            } else {
                clientConnection = new DefaultClientConnection(
                        serverUrl,
                        serverPort,
                        receivedPacketManager,
                        packetHandler,
                        this
                );
            }

            // The socket must be up within the client timeout; on any failure everything built so
            // far is torn down, the state returns to DISCONNECTED, and a timeout is reported as
            // "Attempt timed out".
            Future<Boolean> startFuture = null;
            try {
                startFuture = clientConnection.start();
                startFuture.get(getClientTimeout(), TimeUnit.MILLISECONDS);
            } catch (Throwable e) {
                String errorMsg = (e instanceof TimeoutException) ? "Attempt timed out" : e.getMessage();
                logger.error(
                        "[{}] Error establishing socket connection to server at {}:{}, {}",
                        clientId,
                        serverUrl,
                        serverPort,
                        errorMsg,
                        e
                );
                clientConnection.shutdown();
                outboundMessageWriter.shutdown();
                inboundMessageWriter.shutdown();
                clientState.setConnectionState(ConnectionState.DISCONNECTED);
                throw new MqttException(errorMsg, e);
            }

            // TODO: Determine if username/password flags need to use AND or OR logic
            boolean usernameFlag = this.username != null;
            // Example: username null and password "x" gives false for both flags, while username
            // "u" and password null gives true and false.
            boolean passwordFlag = usernameFlag && password != null;

            int protocolInt = tryPrivate ? protocolLevel.toMaskedInt(128) : protocolLevel.toInt();
            // The password is encoded as UTF-8 bytes, and the will and session settings are taken
            // from the fields as they stand at this call.
            Connect connectPacket = new Connect(
                    protocolLevel.getName(),
                    protocolInt,
                    usernameFlag,
                    passwordFlag,
                    lwtRetain,
                    lwtFlag,
                    cleanSession,
                    lwtQos,
                    lwtTopic,
                    lwtPayload,
                    keepAlive,
                    clientId,
                    username,
                    password != null ? password.getBytes(StandardCharsets.UTF_8) : null
            );

            // Waits only for CONNECT to be written, not for the CONNACK; a write that fails or
            // times out tears down the attempt just like a failed socket start.
            try {
                Future<Boolean> future = clientConnection.getChannelAccessor().write(connectPacket, false);
                future.get(getClientTimeout(), TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                logger.error(
                        "[{}] Error writing CONNECT to server at {}:{}",
                        clientId,
                        serverUrl,
                        serverPort,
                        e
                );
                clientConnection.shutdown();
                outboundMessageWriter.shutdown();
                inboundMessageWriter.shutdown();
                clientState.setConnectionState(ConnectionState.DISCONNECTED);
                throw new MqttException("Error connecting client", e);
            }

            // Copies the token while still holding the lock so the value returned is the one
            // connectComplete will complete.
            connectToken = this.connectToken;
        }

        return connectToken;
    }

    /**
     * Graceful form that sends DISCONNECT and waits up to timeout milliseconds for the write.
     */
    public void disconnect(long timeout) throws IOException, MqttException {
        disconnect(timeout, true);
    }

    /**
     * Sends no packet; the token is already completed with false, so waiting on it returns at once
     * and no warning is logged.
     */
    public void disconnectNow() throws IOException, MqttException {
        disconnect(0, false);
    }

    public void disconnect(long timeout, boolean sendDisconnect) throws IOException, MqttException {
        // Set first so that disconnect(Throwable), called when the connection drops as a result of
        // this shutdown, does not report connectionLost to the callback.
        isDisconnecting = true;

        MqttToken disconnectToken = null;
        boolean disconnectSent = false;
        try {
            logger.info("[{}] Disconnecting", clientId);
        	synchronized (stateLock) {
	            // When already DISCONNECTED this returns early, but the finally block still runs,
	            // so close() and the state reset happen anyway.
	            switch (clientState.getConnectionState()) {
	                case DISCONNECTED:
	                    logger.info("[{}] Not disconnecting (not connected)", clientId);
	                    return;
	                default:
	                    // set the wait flag so the caller knows we are shutting down
	                    clientState.setConnectionState(ConnectionState.DISCONNECTING);

	                    // Since clean up needs to occur, send the DISCONNECT packet async so
	                    // the caller can wait on the Future for the write to complete, then
	                    // shutdown all the things and untangle the weirdness
	                    disconnectToken = sendDisconnect && clientConnection != null ?
	                            new MqttToken(clientConnection.getChannelAccessor().write(new Disconnect(), true)) :
	                            new MqttToken(CompletableFuture.completedFuture(false));

	                    break;
	            }
	    	}

            // Outside the lock, so threads reporting events are not blocked while the write
            // completes; a write still pending after the timeout throws, and the finally block
            // still closes.
            disconnectSent = disconnectToken.get(timeout, TimeUnit.MILLISECONDS);
            if (sendDisconnect && !disconnectSent) {
                logger.warn("Unable to send DISCONNECT packet when disconnecting client");
            }

        } catch (Throwable e) {
            throw new MqttException("Error disconnecting client", e);
        } finally {
            // Always runs: the client is closed and left DISCONNECTED whether the DISCONNECT was
            // sent, failed or timed out.
            try {
                close();
            } catch (Exception e) {
                logger.error(
                        "[{}] Error closing client after disconnected",
                        clientId,
                        e
                );
            }

            synchronized (stateLock) {
                clientState.setConnectionState(ConnectionState.DISCONNECTED);
            }

            isDisconnecting = false;
        }
    }

    /**
     * Blocks until the writer completes the token or the client timeout expires; any failure,
     * including not being connected, is rethrown as an MqttException naming the topic.
     */
    public void publish(MqttMessage message) throws MqttException {
        try {
            publishAsync(message).get(getClientTimeout(), TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
            throw new MqttException(StringUtils.join("Error publishing message on topic ", message.getTopic()), t);
        }
    }
    
    /**
     * Rejects the call unless the state is CONNECTED; otherwise it builds a PUBLISH and hands it
     * to the outbound writer, whose token reports completion.
     */
    public MqttToken publishAsync(MqttMessage message) throws MqttException {
        if (!clientState.isConnected()) {
            throw new MqttException("Not connected");
        }

        MqttToken token;
        try {
            ControlPacketTypeFlags flags = new ControlPacketTypeFlags(
                    false,
                    message.isRetained(),
                    message.getQos()
            );

            // Only QoS 1 and 2 use a packet identifier; for example QoS 0 sends id 0 and takes no
            // identifier from the writer.
            int id = message.getQos() > 0 ? outboundMessageWriter.nextPacketIdentifier() : 0;
            logger.debug("Adding PUBLISH - ID: {}, Topic: {}, QoS: {}, Client: {}", id, message.getTopic(), message.getQos(), this.getClientId());
            InternalMessage internalMessage = new InternalMessage(
                    new Publish(flags, message.getTopic(), message.getPayload(), id),
                    null
            );

            token = outboundMessageWriter.addMessage(internalMessage);
        } catch (ControlPacketException e) {
            throw new MqttException("Error publishing message", e);
        }

        return token;
    }

    /**
     * Blocks for the SUBACK and then checks only the first return code, which matches the single
     * filter subscribeAsync sends; for example a SUBACK of [Failure] raises an MqttException
     * carrying Failure's integer code.
     */
    public void subscribe(String topic, int qos) throws MqttException {
        SubscribeToken token = subscribeAsync(topic, qos);
        try {
            token.get(getClientTimeout(), TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
            throw new MqttException(StringUtils.join("Error subscribing on topic {}", topic), t);
        }
        List<SubscribeReturnCode> returnCodes = token.getReturnCodes();
        if (returnCodes == null || returnCodes.isEmpty() || token.getReturnCodes().get(0).equals(SubscribeReturnCode.Failure)) {
            throw new MqttException(StringUtils.join("Failed subscribing on topic {}", topic), SubscribeReturnCode.Failure.toInt());
        }
    }

    /**
     * Sends one filter per SUBSCRIBE under a fresh packet identifier; the token completes in
     * subscribeComplete when a SUBACK with the same identifier is reported.
     */
    public SubscribeToken subscribeAsync(String topic, int qos) throws MqttException {
        SubscribeTopicFilter topicFilter = new SubscribeTopicFilter(topic, qos);

        int id = outboundMessageWriter.nextPacketIdentifier();
        logger.debug("Adding SUBSCRIBE - ID: {}", id);
        List<SubscribeTopicFilter> topicFilters = Arrays.asList(topicFilter);

        InternalMessage internalMessage = new InternalMessage(
                new Subscribe(topicFilters, id),
                InFlightType.OUTBOUND,
                null
        );

        SubscribeToken subscribeToken = new SubscribeToken();
        // The pending entry is registered before the message is queued so that even a very fast
        // SUBACK finds it.
        pendingSubscriptions.put(id, new PendingSubscription(subscribeToken, topicFilters));
        outboundMessageWriter.addMessage(internalMessage);

        return subscribeToken;
    }

    /**
     * Queues the UNSUBSCRIBE without returning a token; unsubscribeComplete only logs the
     * UNSUBACK, so callers get no confirmation.
     */
    public void unsubscribe(String topic) throws MqttException {
        int id = outboundMessageWriter.nextPacketIdentifier();
        logger.debug("Adding UNSUBSCRIBE - ID: {}", id);
        InternalMessage internalMessage = new InternalMessage(
                new Unsubscribe(Arrays.asList(topic), id),
                InFlightType.OUTBOUND,
                null
        );

        outboundMessageWriter.addMessage(internalMessage);
    }

    public String getClientId() {
        return clientId;
    }

    public String getServerName() {
        return serverName;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public int getServerPort() {
        return serverPort;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Changes only what the next CONNECT carries.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public boolean isCleanSession() {
        return cleanSession;
    }

    public int getKeepAlive() {
        return keepAlive;
    }

    public String getLwtTopic() {
        return lwtTopic;
    }

    public byte[] getLwtPayload() {
        return lwtPayload;
    }

    public boolean isLwtRetain() {
        return lwtRetain;
    }

    public void setCallback(MqttClientCallback callback) {
        this.callback = callback;
    }

    public MqttClientCallback getCallback() {
        return callback;
    }

    public void setCleanSession(boolean cleanSession) {
        this.cleanSession = cleanSession;
    }

    public void setSSLContext(SSLContext context) {
        this.sslContext = context;
    }

    public void setUseTls(boolean useTls) {
        this.useTls = useTls;
    }

    /**
     * Read at the next connect for both the CONNECT packet and the keep-alive monitor.
     */
    public void setKeepAlive(int keepAlive) {
        this.keepAlive = keepAlive;
    }

    public long getClientTimeout() {
        return clientTimeout;
    }

    /**
     * In milliseconds, and applied to each blocking wait separately.
     */
    public void setClientTimeout(long clientTimeout) {
        this.clientTimeout = clientTimeout;
    }

    /**
     * Read only when CONNECT is built, so it affects the next connect attempt.
     */
    public void setTryPrivate(boolean tryPrivate) {
        this.tryPrivate = tryPrivate;
    }

    public boolean getTryPrivate() {
        return tryPrivate;
    }

    @Override
    public void close() throws Exception {
        if (!isClosed) {
            logger.debug("[{}] Closing client", clientId);
            // Read before teardown, because the state is forced to DISCONNECTED below.
            boolean isConnecting = clientState.isConnecting();

            if (keepAliveMonitor != null) {
                logger.trace("[{}] Stopping keepAliveMonitor", clientId);
                keepAliveMonitor.stopRunning();
            }
            
            shutdown();

            // Cancels the token only during a connect attempt, so a thread blocked in connect() is
            // woken; a token that has already completed is left alone.
            if (isConnecting && connectToken != null) {
                logger.trace("[{}] Canceling connect token", clientId);
                connectToken.cancel();
            }

            clientState.setConnectionState(ConnectionState.DISCONNECTED);
            isClosed = true;
        } else {
            logger.debug("[{}] Not closing client, already closed", clientId);
        }
    }

    /**
     * Each component is null-checked because close can run before any connectAsync has created
     * them; the keep-alive monitor and state are handled by the callers.
     */
    private void shutdown() {
        if (clientConnection != null) {
            logger.trace("[{}] Shutting down clientConnection", clientId);
            clientConnection.shutdown();
        }

        if (outboundMessageWriter != null) {
            logger.trace("[{}] Shutting down outboundMessageWriter", clientId);
            outboundMessageWriter.shutdown();
        }

        if (inboundMessageWriter != null) {
            logger.trace("[{}] Shutting down inboundMessageWriter", clientId);
            inboundMessageWriter.shutdown();
        }
    }

    @Override
    public ClientState getClientState() {
        return clientState;
    }

    /*********************************************************************************************
     * Inbound Packet Handling
     *********************************************************************************************/
    @Override
    public void connectComplete(ConnectReturnCode code) {
        boolean returnFailed = false;
        synchronized(stateLock) {
	        connectToken.setConnectReturnCode(code);
	        switch (code) {
	            case ACCEPTED:
	                logger.debug("[{}] Client successfully connected!", clientId);
	                // On ACCEPTED both writers receive the connection's channel accessor, which is
	                // cast to ClientChannelAccessor, before the accessor is marked connected and
	                // the state becomes CONNECTED.
	                ChannelAccessor accessor = this.clientConnection.getChannelAccessor();
	                this.outboundMessageWriter.setChannelAccessor((ClientChannelAccessor) accessor);
	                this.inboundMessageWriter.setChannelAccessor((ClientChannelAccessor) accessor);
	                this.clientConnection.getChannelAccessor().markConnected();
	                clientState.setConnectionState(ConnectionState.CONNECTED);
	                break;
	
	            // Any refusal tears down the connection and writers, marks the client closed, and
	            // completes the token with false so connect() returns false.
	            case REFUSED_BAD_USERNAME_PASSWORD:
	            case REFUSED_ID_REJECTED:
	            case REFUSED_NOT_AUTHORIZED:
	            case REFUSED_PROTOCOL_VERSION:
	            case REFUSED_UNAVAILABLE:
	                shutdown();
	                clientState.setConnectionState(ConnectionState.DISCONNECTED);
	                isClosed = true;
	                returnFailed = true;
	                logger.debug("[{}] Client connection refused: {}", this.clientId, code);
	                connectToken.complete(false);
	        }
        }

        if (returnFailed) {
            if (callback != null) {
                callback.connectFailed(clientId, serverName, code.toString());
            }

            return;
        }

        // Replaces any previous monitor, stopping it first so that only one keeps pinging this
        // connection.
        if (keepAliveMonitor != null) {
            keepAliveMonitor.stopRunning();
        }
        keepAliveMonitor = new ClientKeepAliveMonitor(
                this,
                clientConnection.getChannelAccessor(),
                keepAlive,
                keepAliveCheckInterval,
                pingResponseTimeout
        );
        keepAliveMonitor.start();

        // Completed only after the monitor has started, so a caller released from connect()
        // already has keep-alive running.
        connectToken.complete(true);

        if (callback != null) {
            callback.connectComplete(clientId, serverName, cleanSession);
        }
    }

    @Override
    public void packetReceived(ControlPacket packet) {
        // Since we receive nearly all packet types here, update
        // received on the keepAliveMonitor here
        if (keepAliveMonitor != null) {
            keepAliveMonitor.updateReceived();
        }

        switch (packet.getType()) {
            // TODO: Handle all packet types
            case CONNACK:
            case PUBLISH:
            case PUBACK:
            case PUBCOMP:
            case PUBREC:
            case PUBREL:
            case SUBACK:
            case UNSUBACK:
            	break;
                
            case PINGRESP:
                if (keepAliveMonitor != null) {
                    keepAliveMonitor.pingResponseReceived();
                }
                break;
                
            case CONNECT:
            case DISCONNECT:
            case PINGREQ:
            case SUBSCRIBE:
            case UNSUBSCRIBE:
            default:
                logger.warn("Received unexpected packet of type {}", packet.getType());
                break;
        }
    }

    @Override
    public void writeComplete(ControlPacket packet) {
        logger.trace("[{}] Write complete of control packet {}", clientId, packet.getType());
        if (keepAliveMonitor != null) {
            keepAliveMonitor.updateSent();
        }
    }

    @Override
    public void disconnect(DisconnectReason reason) {
        logger.debug("[{}] DISCONNECT - With reason: {}", clientId, reason);
        disconnect(new MqttException(reason.name()));
    }

    @Override
    public void connectFailed(Throwable cause) {
        logger.debug("[{}] Client failed to connect: {}", this.clientId, cause.getMessage());

        clientState.setConnectionState(ConnectionState.DISCONNECTED);
        if (connectToken != null) {
            connectToken.completeExceptionally(cause);
        }

        if (callback != null) {
            callback.connectFailed(this.clientId, this.serverName, cause.getMessage());
        }
    }

    @Override
    public void disconnect(Throwable cause) {
        boolean notifyCallback = !isDisconnecting && !clientState.isDisconnected();

        // While connecting, a non-null cause is reported through connectFailed and the method
        // returns without closing or calling connectionLost; a null cause is only logged.
        if (clientState.isConnecting()) {
        	logger.info("[{}] DISCONNECT - Client is currently connecting, not closing", this.clientId);

        	if (cause != null) {
	            logger.trace("[{}] DISCONNECT - Cause of disconnect: {}", this.clientId, cause.getMessage(), cause);
	            connectFailed(cause);
            } else {
            	logger.trace("[{}] DISCONNECT - Cause of disconnect: null", this.clientId);
            }

            return;

        } else if (clientState.isConnected()) {
        	try {
        		logger.trace("[{}] DISCONNECT - Client is connected, closing", this.clientId);
                close();
            } catch (Exception e) {
                logger.error(
                        "[{}] Error closing client after disconnected",
                        clientId,
                        e
                );
            }
        } else {
        	logger.debug("[{}] DISCONNECT - Client is NOT currently connected or connecting, not closing", this.clientId);
        }
        
        if (notifyCallback && callback != null) {
            callback.connectionLost(cause);
        }
    }

    @Override
    public void publishReceived(Publish publish) {
        if (logger.isTraceEnabled()) {
            logger.debug(
                    "[{}] Received publish on topic {}:{} with payload size: {}",
                    this.clientId,
                    publish.getTopicName(),
                    publish.getFlags().getQos(),
                    publish.getPayload() != null ? publish.getPayload().length : null
            );
        } else {
            logger.debug(
                    "[{}] Received publish on topic {}:{}",
                    this.clientId,
                    publish.getTopicName(),
                    publish.getFlags().getQos()
            );
        }

        // Exceptions from the callback are logged and swallowed so that a failing handler does not
        // disrupt inbound packet handling.
        try {
            this.callback.messageArrived(new MqttMessage(publish));
        } catch (Exception e) {
            logger.error("Error notifying message arrived", e);
        }
    }

    @Override
    public void subscribeComplete(Suback suback) {
        int id = suback.getPacketIdentifier();
        logger.debug(
                "[{}] Subscribe complete for ID {} with granted QoS levels: {}",
                this.clientId,
                id,
                suback.getReturnCodes()
        );
        if (pendingSubscriptions.containsKey(id)) {
            PendingSubscription pending = pendingSubscriptions.remove(id);
            SubscribeToken subscribeToken = pending.getToken();

            subscribeToken.setTopicFilters(pending.getTopicFilters());
            subscribeToken.setReturnCodes(suback.getReturnCodes());
            subscribeToken.complete(true);

            if (callback != null) {
                callback.subscribeComplete(pending.getTopicFilters(), suback.getReturnCodes());
            }
        } else {
            logger.warn(
                    "[{}] No MqttToken found for SUBACK with ID {}",
                    this.clientId,
                    id
            );
        }
    }

    @Override
    public void unsubscribeComplete(Unsuback suback) {
        logger.debug("[{}] Unsubscribe complete for ID {}", this.clientId, suback.getPacketIdentifier());
    }
}
