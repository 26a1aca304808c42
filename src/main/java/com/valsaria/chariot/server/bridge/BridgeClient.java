/*
 * Keeps one outbound MQTT connection from this server to a remote server, forwarding local
 * messages whose topic matches a configured publish filter and passing the remote side's events on
 * to the manager's callback. createClient builds an instance from a BridgeClientConfig. connect or
 * reconnect starts a ConnectRunnable thread, which drops any old MqttClientImpl, builds a new one
 * and tries to connect, either once or in a timed retry loop. When the underlying client reports
 * connectComplete, the bridge subscribes to its subscribe topics and pushes local retained
 * messages that match its publish topics. disconnect stops the connect thread, then disconnects,
 * closes and clears the client.
 */
package com.valsaria.chariot.server.bridge;

import com.valsaria.chariot.api.model.BridgeClientConfig;
import com.valsaria.chariot.common.model.ConnectionState;
import com.valsaria.chariot.common.model.ConnectionType;
import com.valsaria.chariot.mqtt.control.Publish;
import com.valsaria.chariot.mqtt.control.SubscribeReturnCode;
import com.valsaria.chariot.mqtt.control.SubscribeTopicFilter;
import com.valsaria.chariot.mqtt.model.InternalMessage;
import com.valsaria.chariot.server.ClientInfo;
import com.valsaria.chariot.server.client.MqttClientCallback;
import com.valsaria.chariot.server.client.MqttClientImpl;
import com.valsaria.chariot.server.client.MqttException;
import com.valsaria.chariot.server.client.MqttMessage;
import com.valsaria.chariot.server.service.ISubscriptionManager;
import com.valsaria.common.mqtt.util.TopicUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MQTT bridge to one remote server. clientLock guards the client field, connect start and
 * disconnect; the connect thread takes the lock to replace the client and around each attempt.
 */
public class BridgeClient implements MqttClientCallback {
    static final Logger logger = LoggerFactory.getLogger(BridgeClient.class);

    // Default topic lists
    private static final List<String> DEFAULT_TOPICS = Collections.emptyList();
    // Default subscription QoS
    private static final int DEFAULT_SUB_QOS = 2;
    /**
     * Pause in milliseconds between connect attempts, and before the retry that follows a failure
     * to create the client; the constructor applies it.
     */
    private static final long DEFAULT_CONNECT_RETRY_INTERVAL = 1000;
    private static final long DEFAULT_CONNECT_MONITOR_INTERVAL = 5000;

    /**
     * The in-progress flag is set by connect before it starts a thread. It is cleared by the
     * connect future's handler, by an IOException from connectAsync, by every exit from the retry
     * loop, by the runnable's outer catch, and by disconnect.
     */
    private ConnectingState state = new ConnectingState();

    /**
     * Thread and runnable from the latest connect; disconnect uses both of them to stop further
     * attempts.
     */
    private Thread connectRunnableThread;
    private ConnectRunnable connectRunnable;

    private long connectRetryInterval;

    /**
     * True only while disconnect holds clientLock; both exits of disconnect reset it.
     */
    private boolean disconnectInProgress = false;

    /**
     * Subscribe entries may end in ":<qos>", which connectComplete reads. Publish entries are the
     * filters that publish and the retained push on connect match against.
     */
    private List<String> subTopics, pubTopics;
    /**
     * autoReconnect is false after construction, set true by connect() and set false by
     * disconnect. The runnable reads it to choose between one attempt and the retry loop.
     */
    private boolean allowRetained, autoReconnect;
    /**
     * Null until a ConnectRunnable builds a client. It is replaced on every connect and set back
     * to null by disconnect.
     */
    private MqttClientImpl client;
    private final Object clientLock = new Object();

    private SSLContext sslContext;

    private String clientId, serverName, serverUrl, username, password;
    private int serverPort;
    private boolean cleanSession;
    private int keepAlive;
    /**
     * Gets every forwarded event and supplies the subscription manager used for the retained push.
     */
    private BridgeClientManager.BridgeClientCallback callback;
    /**
     * createClient passes false, null, null, 0 and false for these will settings, so clients built
     * that way carry no will message.
     */
    private boolean lwtFlag;
    private String lwtTopic;
    private byte[] lwtPayload;
    private int lwtQos;
    private boolean lwtRetain;
    private boolean tryPrivate;
    private boolean useTls;
    private boolean enabled;
    private boolean sendRetainedOnConnect;

    /**
     * Holds a single flag with no locking of its own. It is written both under clientLock and from
     * the connect future's completion handler.
     */
    private class ConnectingState {
        private boolean inProgress = false;

        protected void setInProgress(boolean inProgress) {
            this.inProgress = inProgress;
        }

        protected boolean inProgress() {
            return inProgress;
        }
    }

    /**
     * Private: instances come only from createClient. autoReconnect starts false, so nothing
     * connects until connect or reconnect is called.
     */
    private BridgeClient(String clientId, String serverName, String serverUrl, int serverPort, String username, String password,
            boolean cleanSession, int keepAlive, BridgeClientManager.BridgeClientCallback callback, boolean lwtFlag, String lwtTopic,
            byte[] lwtPayload, int lwtQos, boolean lwtRetain, boolean allowRetained, boolean tryPrivate, boolean enabled) {
        super();
        this.allowRetained = allowRetained;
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
        this.lwtTopic = lwtTopic;
        this.lwtPayload = lwtPayload;
        this.lwtQos = lwtQos;
        this.lwtRetain = lwtRetain;
        this.tryPrivate = tryPrivate;
        autoReconnect = false;
        this.setEnabled(enabled);
        this.setConnectRetryInterval(DEFAULT_CONNECT_RETRY_INTERVAL);
        sendRetainedOnConnect = true;
    }

    public String getClientId() {
        return clientId;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getServerName() {
        return serverName;
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public boolean getAutoReconnect() {
        return autoReconnect;
    }

    public List<String> getSubTopics() {
        return subTopics;
    }

    public List<String> getPubTopics() {
        return pubTopics;
    }

    public void setSubTopics(List<String> subTopics) {
        this.subTopics = subTopics;
    }

    public void setPubTopics(List<String> pubTopics) {
        this.pubTopics = pubTopics;
    }

    public boolean isAllowRetained() {
        return allowRetained;
    }

    public boolean isTryPrivate() {
        return tryPrivate;
    }

    public void setUseTls(boolean useTls) {
        this.useTls = useTls;
    }

    public boolean isUseTls() {
        return useTls;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Reads the client field without taking clientLock. It returns false while no client exists,
     * for example before the first connect or after disconnect.
     */
    public boolean isConnected() {
        if (this.client != null) {
            return this.client.isConnected();
        }
        return false;
    }

    public void setSSLContext(SSLContext context) {
        this.sslContext = context;
    }

    public SSLContext getSSLContext() {
        return this.sslContext;
    }

    private long getConnectRetryInterval() {
        return connectRetryInterval;
    }

    public void setConnectRetryInterval(long connectRetryInterval) {
        this.connectRetryInterval = connectRetryInterval;
    }

    public boolean isAttemptingConnect() {
        return state.inProgress();
    }

    /**
     * UNKNOWN while no client exists, otherwise whatever state the current client reports.
     */
    public ConnectionState getConnectionState() {
        if (this.client != null) {
            return this.client.getClientState().getConnectionState();
        }
        return ConnectionState.UNKNOWN;
    }

    public ConnectionType getConnectionType() {
        return (isUseTls() ? ConnectionType.MQTTS : ConnectionType.MQTT);
    }

    /**
     * Leaves autoReconnect unchanged. If autoReconnect is false, connect(false) always starts a
     * new thread, even while an earlier one is still running.
     */
    public void reconnect() {
        connect(false);
    }

    /**
     * Turns autoReconnect on first, so the new thread uses the retry loop and later calls are
     * ignored while an attempt is in progress.
     */
    public void connect() {
        connect(true);
    }

    /**
     * Most connection fields are passed as null. The will settings come from the lwt fields, and
     * the record is flagged as a bridge client.
     */
    public ClientInfo getClientInfo() {
        ClientInfo clientInfo = new ClientInfo(getClientId(), null, getConnectionState(), getConnectionType(), cleanSession,
                serverName, keepAlive, username, null, null, null, null, null, null, null, null);
        // Add QoS and last will and testament configuration params
        clientInfo.setWillQoS(lwtQos);
        clientInfo.setWillTopic(lwtTopic);
        clientInfo.setWillRetained(lwtRetain);
        // Set this as an outbound bridge client
        clientInfo.setIsBridgeClient(true);
        return clientInfo;
    }

    /**
     * Under the lock: if autoReconnect is on and an attempt is in progress, it returns without
     * doing anything. Otherwise it drops the current client, marks an attempt in progress and
     * starts a new ConnectRunnable thread. Example: connect() twice in a row; the first call sets
     * the flag and starts a thread, and the second sees autoReconnect true and the flag set, so it
     * returns.
     */
    private void connect(boolean initial) {
        logger.debug("{}: Starting new connect, autoReconnect: {}", getClientId(), autoReconnect);
        synchronized (clientLock) {
            if (initial) {
                this.setAutoReconnect(true);
            }
            logger.debug("{}: Got lock for new connect", getClientId());

            try {
                if (getAutoReconnect() && this.state.inProgress()) {
                    logger.debug("{}: Connect attempt already in progress", getClientId());
                    return;
                } else {
                    if (client != null) {
                        // Drops the old connection at once, before the new thread also closes it
                        // and replaces it.
                        client.disconnectNow();
                    }
                    this.state.setInProgress(true);
                    logger.debug("{}: Starting ConnectThread", getClientId());
                    connectRunnable = new ConnectRunnable(this);
                    connectRunnableThread = new Thread(connectRunnable);
                    connectRunnableThread.start();
                }
            } catch (Throwable t) {
                // Errors are logged only; callers of connect get no exception.
                logger.error("{}: Error connectiong", getClientId(), t);
            }
        }
    }


    /**
     * Drops the message with a warning while no client exists. Otherwise it forwards the message
     * only if at least one publish filter matches its topic, and the search stops at the first
     * filter TopicUtils.matchTopic accepts. An empty filter list forwards nothing.
     */
    public void publish(MqttMessage message) {
        synchronized (clientLock) {
            if (client == null) {
                logger.warn("[{}] Error attempting to publish on topic {}: client is null", getClientId(), message.getTopic());
                return;
            }

            boolean match = false;
            for (String topicFilter : this.getPubTopics()) {
                if (TopicUtils.matchTopic(message.getTopic(), topicFilter)) {
                    logger.debug("[{}] Found publish match, topic filter \"{}\" matches \"{}\"", new Object[] { getClientId(), topicFilter, message.getTopic() });
                    match = true;
                    break;
                }
            }
            if (match) {
                try {
                    client.publishAsync(message);
                } catch (MqttException e) {
                    // A failed publishAsync is logged only when debug or trace logging is enabled;
                    // otherwise the message is dropped without a log line.
                    if (logger.isDebugEnabled()) {
                        logger.error("[{}] Error attempting to publish on topic {}: {}", new Object[] {getClientId(), message.getTopic(), e.getMessage() });
                    } else if (logger.isTraceEnabled()) {
                        logger.error("[{}] Error attempting to publish on topic {}", new Object[] {getClientId(), message.getTopic(), e });
                    }
                }
            } else {
                logger.debug("[{}] Failed to find match for topic: \"{}\"", getClientId(), message.getTopic());
            }
        }
    }

    /**
     * Splits the comma-separated topic strings without trimming. Example: "a/#,b/c:1" gives
     * ["a/#", "b/c:1"], and "a, b" gives an entry " b" with a leading space. A null string gives
     * the shared empty list.
     */
    public static BridgeClient createClient(String clientId, String serverName, BridgeClientConfig config, BridgeClientManager.BridgeClientCallback callback,
            SSLContext sslContext) {
        BridgeClient client = new BridgeClient(clientId, serverName, config.getAddress(), config.getPort(), config.getUsername(),
                config.getPassword(), config.getCleanSession(), config.getKeepAlive(), callback, false, null, null, 0, false,
                config.getAllowRetained(), config.getTryPrivate(), config.getEnabled());

        String subTopics = config.getSubTopics();
        String pubTopics = config.getPubTopics();
        client.setSubTopics(subTopics == null ? DEFAULT_TOPICS : Arrays.asList(subTopics.split(",")));
        client.setPubTopics(pubTopics == null ? DEFAULT_TOPICS : Arrays.asList(pubTopics.split(",")));

        // Configure Certificates
        if (config.getUseTls()) {
            // Set bridge client to use TLS
            client.setUseTls(true);
            // Returns null instead of a client if setting the context throws, so callers must
            // handle a null result.
            try {
                client.setSSLContext(sslContext);
            } catch (Exception e1) {
                e1.printStackTrace();
                return null;
            }
        }

        return client;
    }

    public boolean isDisconnectInProgress() {
        return disconnectInProgress;
    }

    /**
     * autoReconnect is turned off first, so the runnable's failure path does not call reconnect.
     * The connect thread is then stopped before the client is shut down. Any Throwable from
     * disconnect or close is rethrown as a CirrusException with INTERNAL_ERROR.
     */
    public void disconnect(long disconnectTimeout, boolean sendDisconnect) throws CirrusException {
        synchronized (clientLock) {
            disconnectInProgress = true;
            this.setAutoReconnect(false);

            // Shutdown connectRunnable thread if it is running
            try {
                if (connectRunnable != null) {
                    // Makes the runnable's next check of attemptConnects, each made under
                    // clientLock, return without another attempt.
                    connectRunnable.stopConnectAttempts();
                }
                if (connectRunnableThread != null) {
                    // Interrupts a Thread.sleep in the retry loop; the runnable treats the
                    // interrupt as a signal to give up.
                    connectRunnableThread.interrupt();
                }
            } catch (Exception e) {
                logger.error("Failed to shut down the connect runnable");
            }

            if (client != null) {
                try {
                    boolean clientConnected = client.isConnected();
                    logger.debug("Disconnecting... (is connected? {})", clientConnected);
                    client.disconnect(disconnectTimeout, sendDisconnect);
                    logger.debug("Done disconecting");

                    client.close();
                    logger.debug("Client closed");
                } catch (Throwable e) {
                    throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, e);
                } finally {
                    // Runs even when disconnect or close throws, so the client is dropped and the
                    // in-progress flag cleared either way.
                    client = null;
                    state.setInProgress(false);
                    disconnectInProgress = false;
                }
            } else {
                logger.debug("Disconnect: Client is already null");
            }
            // Also resets the flag on the branch where no client existed and the finally block did
            // not run.
            disconnectInProgress = false;
        }
    }

    /**
     * clientLock is reentrant, so callers that already hold it can enter. It checks isConnected,
     * which reads the client field, not the parameter; in the runnable both are the same object.
     * connectAsync starts the connection and the method returns without waiting; the handler
     * clears the in-progress flag whether the connect succeeds or fails. An IOException is logged
     * and clears the flag, while an MqttException goes back to the caller.
     */
    private void attemptConnect(MqttClientImpl client, String context) throws MqttException {
        synchronized (clientLock) {
            if (this.isConnected()) {
                logger.trace("{} is already connected - not trying again", getClientId());
                return;
            }
            logger.debug("{}: Attempting {} to {}", getClientId(), context, getServerUrl());
            logger.trace("{}: Thread {} :: {}", getClientId(), Thread.currentThread().getName(), Thread.currentThread().getId());
            try {
                client.connectAsync().getFuture().handleAsync((s, t) -> {
                    if (s) {
                        logger.debug("{}: {} succeeded", getClientId(), context);
                        state.setInProgress(false);
                    } else {
                        logger.debug("{}: {} failed due to {}", getClientId(), context, t != null ? t.getMessage() : "?", t);
                        logger.debug("MQTT Client details: {}", getCirrusClientDetails());
                        state.setInProgress(false);
                    }
                    return s;
                });

            } catch (IOException e) {
                logger.warn("{}: {} failed due to {}", getClientId(), context, e.getMessage(), e);
                logger.warn("MQTT Client details: {}", getCirrusClientDetails());
                state.setInProgress(false);
            }
        }
    }

    /**
     * Server name, URL and client id joined into one string for the failure logs.
     */
    private String getCirrusClientDetails() {
        StringBuilder sb = new StringBuilder();
        sb.append("MQTT Server Name = ").append(this.serverName).append(" :: ");
        sb.append("MQTT Server URL = ").append(this.serverUrl).append(" :: ");
        sb.append("MQTT Client ID = ").append(this.clientId).append(" :: ");
        return sb.toString();
    }

    /**
     * Runs under clientLock. The manager is notified before any subscription is made. Each
     * subscribe entry is split on ":". Example: "sensors/#:1" subscribes to "sensors/#" at QoS 1,
     * "alerts" uses QoS 2, and "a:1:x" subscribes to "a" at QoS 1. A suffix that is not a number
     * makes parseInt throw NumberFormatException, which the MqttException catch does not handle,
     * so the remaining subscriptions and the retained push are skipped.
     */
    @Override
    public void connectComplete(String clientId, String serverId, boolean reconnect) {
        synchronized (clientLock) {

            if (reconnect) {
                logger.debug("{}: SUCCESSFULLY RECONNECTED to {}", getClientId(), getServerUrl());
            }

            logger.info("{}: Connected to {}", getClientId(), getServerUrl());

            // Set connect complete event
            callback.connectComplete(getClientId(), getServerName(), reconnect);

            // Subscribe to the configured topics, each optionally suffixed with ":<qos>"
            List<String> subTopics = getSubTopics();
            for (String topicFilter : subTopics) {

                final String[] split = topicFilter.split(":");

                final int qos;
                final String topic;
                if (split.length > 1) {
                    qos = Integer.parseInt(split[1]);
                } else {
                    qos = DEFAULT_SUB_QOS;
                }
                topic = split[0];

                try {
                    client.subscribeAsync(topic, qos);
                } catch (MqttException e) {
                    logger.error("[{}] Error subscribing on topic {} QoS {}", new Object[] {client.getClientId(), topic, qos, e});
                }
            }

            // Keyed by topic, so a retained message matched by several publish filters is sent
            // only once. Example: filters "a/#" and "a/b" both return the message on "a/b", and it
            // is published one time.
            Map<String, InternalMessage> messagesToPublishMap = new HashMap<>();
            ISubscriptionManager subscriptionManager = callback.getSubscriptionManager();

            // Without a subscription manager, no retained messages are pushed.
            if (subscriptionManager != null) {
                // Bridge's job is to publish retained messages meant for the remote server
                for (String topicFilter : pubTopics) {
                    Collection<InternalMessage> publishMessagesCollection = subscriptionManager
                            .getRetainedMessages((new SubscribeTopicFilter(topicFilter, 2)));
                    for (InternalMessage message : publishMessagesCollection) {
                        messagesToPublishMap.put(message.getTopic(), message);
                    }
                }

                for (InternalMessage iMessage : messagesToPublishMap.values()) {

                    String topic = iMessage.getTopic();

                    // Casts the stored packet to Publish to get the payload. The message is
                    // re-sent as retained with the QoS it was stored with.
                    byte[] payload = ((Publish) (iMessage.getPacket())).getPayload();
                    MqttMessage message = new MqttMessage(topic, iMessage.getQos(), true, payload);
                    try {
                        logger.debug("Publishing retained message on topic {}", topic);
                        client.publishAsync(message);
                    } catch (MqttException e) {
                        if (logger.isDebugEnabled()) {
                            logger.error("[{}] Error attempting to (initially) publish retained message on topic {}: {}",
                                    new Object[] { getClientId(), topic, e.getMessage() });
                        } else if (logger.isTraceEnabled()) {
                            logger.error("[{}] Error attempting to (initially) publish retained message on topic {}: {}",
                                    new Object[] { getClientId(), topic, e.getMessage(), e });
                        }
                    }
                }
            }
        }
    }

    /**
     * Does the work for one connect call on its own thread. The callback it passes to the new
     * client is this BridgeClient, so the client's events come back through the methods below.
     */
    protected class ConnectRunnable implements Runnable {

        private MqttClientCallback callback;
        /**
         * Cleared by disconnect through stopConnectAttempts. It is checked under clientLock before
         * the client is created and before each attempt.
         */
        private boolean attemptConnects = true;

        public ConnectRunnable(MqttClientCallback callback) {
            super();
            this.callback = callback;
        }

        public void stopConnectAttempts() {
            attemptConnects = false;
        }

        @Override
        public void run() {
            // First step: shut down and clear any client left from an earlier connection.
            synchronized (clientLock) {
                if (client != null) {
                    try {
                        if (client.isConnected()) {
                            client.disconnectNow();
                        }
                        client.close();
                    } catch (Exception e) {
                        logger.error("{}: Error while disconnecting client", getClientId(), e);
                    } finally {
                        client = null;
                    }
                }
            }

            try {
                logger.info("{}: Creating the MQTT Client to {} on thread {}", getClientId(), getServerUrl(),
                        Thread.currentThread().getName());
                // Checks the stop flag again under the lock, so a disconnect that ran after the
                // first block stops the thread before a new client exists.
                synchronized (clientLock) {
                    if (!attemptConnects) {
                        logger.info("{}: No longer attempting to connect", getClientId());
                        return;
                    }
                    // Builds the new client from this bridge's settings and points its callbacks
                    // at the bridge, then applies the private, TLS and SSL settings.
                    client = new MqttClientImpl(clientId, serverName, serverUrl, serverPort, username, password, cleanSession, keepAlive,
                            callback, lwtFlag, lwtTopic, lwtPayload, lwtQos, lwtRetain);

                    client.setTryPrivate(isTryPrivate());
                    client.setUseTls(isUseTls());
                    client.setSSLContext(getSSLContext());
                }
    
                // autoReconnect is read once here to choose between the retry loop and a single
                // attempt.
                if (autoReconnect) {
                    try {
                        // Each pass makes one async attempt and then sleeps. The loop ends when
                        // isConnected turns true or attempts are stopped. Example: with the 1000
                        // ms default, an attempt at t=0 that has not finished connecting by t=1s
                        // is followed by a new attempt, and attemptConnect skips that attempt if
                        // the connection has come up by then.
                        while (!isConnected() && attemptConnects) {
                            try {
                                synchronized (clientLock) {
                                    if (!attemptConnects) {
                                        logger.info("{}: No longer attempting to connect", getClientId());
                                        return;
                                    }
                                    attemptConnect(client, "connect with retry");
                                }
                                Thread.sleep(getConnectRetryInterval());
                            } catch (InterruptedException ie) {
                                // Interrupted by disconnect while sleeping: the thread exits
                                // without another attempt.
                                logger.warn("{}: Connect thread {} interrupted - giving up",
                                        getClientId(), Thread.currentThread().getName());
                                return;
                            } catch (Exception e) {
                                // Other failures, such as an MqttException from attemptConnect,
                                // wait the same interval and then retry. An interrupt during this
                                // sleep is caught by the InterruptedException handler below the
                                // loop.
                                logger.debug("{}: Unable to connect due to {}, next connect attempt in {} ms", getClientId(),
                                        e.getMessage(), getConnectRetryInterval(), e);
                                Thread.sleep(getConnectRetryInterval());
                            }
                        }
                        logger.debug("{}: MQTT Client connected to {} on thread {}", getClientId(), getServerUrl(),
                                Thread.currentThread().getName());
                        return;
                    } catch (InterruptedException ie) {
                        logger.info("{}: Connect thread 2 interrupted - giving up", getClientId());
                        return;
                    } catch (Throwable throwable) {
                        logger.error("Error while attempting connect to {}", getServerUrl(), throwable);
                        return;
                    } finally {
                        // Runs on every exit from retry mode, including the return paths, so the
                        // in-progress flag does not stay set.
                        logger.debug("{}: Setting connectAttemptInProgress to false", getClientId());
                        state.setInProgress(false);
                    }
                } else {
                    // Single attempt: the in-progress flag is cleared later by the future's
                    // handler or the IOException path, not here.
                    try {
                        synchronized (clientLock) {
                            if (attemptConnects) {
                                attemptConnect(client, "connect");
                            } else {
                                logger.info("{}: No longer attempting to connect", getClientId());
                            }
                        }
                        return;
                    } catch (Throwable throwable) {
                        logger.error("Error while attempting connect to {}", getServerUrl(), throwable);
                        return;
                    }
                }
            } catch (Exception e) {
                // Reached when building the client fails. The flag is cleared; if autoReconnect is
                // on, the thread waits one interval and checks autoReconnect again, so a
                // disconnect during the wait cancels the retry. Otherwise reconnect starts a fresh
                // thread.
                logger.error("{}: Error while connecting client", getClientId(), e);
                state.setInProgress(false);
                if (autoReconnect) {
                    logger.warn("{}: Connect failed - retrying", getClientId());
                    try {
                        Thread.sleep(getConnectRetryInterval());
                    } catch (InterruptedException ie) {
                        logger.warn("{}: InterruptedException while preparing to reconnect", getClientId(), ie);
                        return;
                    }
                    if (autoReconnect) {
                        reconnect();
                    } else {
                        logger.warn("{}: AutoReconnect canceled - No longer going to retry", getClientId());
                    }
                }
                return;
            }
        }
    }

    /**
     * Only logs and forwards the loss; this method starts no reconnect.
     */
    @Override
    public void connectionLost(Throwable cause) {
        logger.warn("[{}] Connection Lost", clientId, cause);
        callback.connectionLost(cause);
    }

    /**
     * Messages from the remote server go straight to the manager's callback.
     */
    @Override
    public void messageArrived(MqttMessage message) throws Exception {
        callback.messageArrived(message);
    }

    @Override
    public void connectFailed(String clientId, String serverId, String message) {
        logger.trace("[Client ID: {}, Server ID: {}] Connect Failed: {}", new Object[] { clientId, serverId, message } );
        callback.connectFailed(clientId, serverId, message);
    }

    /**
     * Expects returnCodes to be index-aligned with list and at least as long. Each Failure code is
     * logged as an error before the whole result is forwarded.
     */
    @Override
    public void subscribeComplete(List<SubscribeTopicFilter> list, List<SubscribeReturnCode> returnCodes) {

        for (int i = 0; i < list.size(); i++) {
            if (SubscribeReturnCode.Failure.equals(returnCodes.get(i))) {
                logger.error("[{}] Subscribe FAILURE for topic filter {} with granted QoS {}", new Object[] {clientId, list.get(i), returnCodes.get(i) });
            } else {
                logger.debug("[{}] Subscribe complete for topic filter {} with granted QoS {}", new Object[] {clientId, list.get(i), returnCodes.get(i) });
            }
        }
        callback.subscribeComplete(list, returnCodes);
    }
}
