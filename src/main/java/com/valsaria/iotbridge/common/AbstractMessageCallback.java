/*
 * Receives MQTT messages for a Sparkplug B host application and hands them to worker threads.
 * messageArrived drops non-Sparkplug topics and ignores STATE topics. An offline STATE message for
 * the configured primary host makes the client republish its birth. Other messages go either to a
 * sequence reorder manager or, depending on the edge node's lifecycle state in StateCache, to a
 * shared unordered pool, to a per-node ordered executor, or are dropped. setCirrusClient must be
 * called before an offline primary STATE message or a lost connection is handled, since both use
 * that client. A lock-guarded running flag, cleared by shutdown, stops both message dispatch and
 * reconnects.
 */
package com.valsaria.iotbridge.common;

import com.valsaria.common.mqtt.client.CirrusClient;
import com.valsaria.common.sparkplug.util.CirrusSparkplugUtil;
import com.valsaria.common.thread.ThreadIndexTracker;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.ThreadUtils;
import com.valsaria.iotbridge.common.cache.StateCache;
import com.valsaria.iotbridge.common.info.StatisticsTracker;
import com.valsaria.iotbridge.common.model.LifecycleState;
import com.valsaria.iotbridge.common.seq.SequenceReorderManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.tahu.host.model.HostApplicationMetricMap;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.MessageType;
import org.eclipse.tahu.message.model.StatePayload;
import org.eclipse.tahu.message.model.Topic;
import org.eclipse.tahu.mqtt.ClientCallback;
import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.eclipse.tahu.mqtt.MqttServerUrl;
import org.eclipse.tahu.util.TopicUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMessageCallback implements ClientCallback {
    private static Logger logger = LoggerFactory.getLogger(AbstractMessageCallback.class.getName());

    /**
     * Shared pool for data messages of nodes already in DATA_ARRIVED, where tasks may run in any
     * order; it is also passed to each message handler.
     */
    private final ThreadPoolExecutor unorderedExecutor;
    /**
     * Fixed set of single-thread executors. A given edge node is always mapped to the same index,
     * so that node's messages run one at a time in submission order, while different nodes run in
     * parallel.
     */
    private final ThreadPoolExecutor[] sparkplugExecutors;

    private final AbstractManager assetManager;
    private final String primaryHostId;
    private final String primaryHostTopic;
    private final boolean enableSequenceReordering;
    private final SequenceReorderManager sequenceReorderManager;
    /**
     * Built with 150, the same count as sparkplugExecutors, because the indexes it returns select
     * entries of that array directly.
     */
    private final ThreadIndexTracker threadIndexTracker;

    private CirrusClient cirrusClient;

    /**
     * Guards the running flag, which is written by the constructor and shutdown and read by
     * isRunning from MQTT callback threads.
     */
    private final Object runningLock;
    private boolean running;

    public AbstractMessageCallback(
        AbstractManager assetManager, String primaryHostId, boolean enableSequenceReordering, long sequenceReorderingTimeout) {
        // Store the asset manager and primary host details
        this.assetManager = assetManager;
        this.primaryHostId = primaryHostId;
        // For a primary host id of hostA this gives spBv1.0/STATE/hostA; messageArrived compares
        // incoming topics against it exactly.
        this.primaryHostTopic = StringUtils.join(new String[] {"spBv1.0/STATE", "/", primaryHostId});

        // Create the thread index tracker
        this.threadIndexTracker = new ThreadIndexTracker(150);

        // Create important objects
        if (enableSequenceReordering) {
            this.enableSequenceReordering = true;
            // Started immediately, because in reordering mode every Sparkplug message is passed to
            // it instead of to the message handler.
            this.sequenceReorderManager = new SequenceReorderManager(
                    assetManager, this.threadIndexTracker, sequenceReorderingTimeout);
            this.sequenceReorderManager.start();
        } else {
            this.enableSequenceReordering = false;
            this.sequenceReorderManager = null;
        }

        // Create the unordered executor
        this.unorderedExecutor = ThreadUtils.getNamedThreadPoolExecutor(
                100, "MC");

        // Create the sparkplugExecutors
        this.sparkplugExecutors = new ThreadPoolExecutor[150];
        for (int i = 0; i < 150; i++) {
            this.sparkplugExecutors[i] = ThreadUtils.getNamedSingleThreadExecutor(
                    StringUtils.join(new Object[] {"MessageCallback", i}));
        }

        // Note that we're running
        runningLock = new Object();
        synchronized (this.runningLock) {
            this.running = true;
        }
    }

    /**
     * Called again inside each queued task, so subclasses decide whether a handler instance is
     * shared or created per message.
     */
    abstract public AbstractMessageHandler getMessageHandler(
        AbstractManager assetManager, ThreadPoolExecutor executor);

    /**
     * Package-private setter; the client is not available at construction time and is needed later
     * for birth republishing and reconnects.
     */
    void setCirrusClient(CirrusClient client) {
        cirrusClient = client;
    }

    @Override
    public void shutdown() {
        logger.info("Shutdown called");
        synchronized (this.runningLock) {
            this.running = false;
        }
        // ThreadPoolExecutor.shutdown stops new submissions but lets already queued tasks finish;
        // it does not wait for them.
        this.unorderedExecutor.shutdown();
        for (ThreadPoolExecutor executor : this.sparkplugExecutors) {
            executor.shutdown();
        }
    }

    @Override
    public void messageArrived(MqttServerName mqttServerName, MqttServerUrl mqttServerUrl, MqttClientId mqttClientId,
                               String topicString, MqttMessage message) {
        // Check for shutdown
        if (!isRunning()) {
            logger.debug("Client is not running - so not processing message on {} from {}", topicString, mqttServerUrl);
            return;
        }

        // Check to see if it's a Sparkplug message or STATE message and ignore it if not
        if (!topicString.startsWith("spBv1.0")) {
            logger.trace("Ignoring non-Sparkplug message: {}", topicString);
            return;
        }

        // Handle the primary host STATE message, republishing the birth if it reports offline
        if (topicString.equals(this.primaryHostTopic)) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                StatePayload statePayload = mapper.readValue(
                        new String(message.getPayload()), StatePayload.class);

                String[] splitTopic = topicString.split("/");
                // The birth is republished only when the payload reports the primary host offline,
                // so the host re-announces itself online; an online payload returns without
                // action.
                if (this.primaryHostId != null && !this.primaryHostId.trim().isEmpty() &&
                        splitTopic[2].equals(this.primaryHostId) && !statePayload.isOnline()) {
                    logger.info("This is a offline {} message from {} - correcting with new online {} message",
                            "spBv1.0/STATE", splitTopic[2], "spBv1.0/STATE");
                    cirrusClient.publishBirthMessage();
                }
                // Returns so the primary STATE message is never parsed as a data message. If JSON
                // parsing fails, the error is logged and control falls to the generic STATE check
                // below, which also returns.
                return;
            } catch (Exception e) {
                logger.error("Failed to handle state message '{}' from MQTT Server: {}", message, mqttServerUrl, e);
            }
        }
        if (topicString.startsWith("spBv1.0/STATE")) {
            logger.debug("Ignoring {} message from {} with Message: {}", "spBv1.0/STATE", message, mqttServerUrl);
            return;
        }

        // Now handle the Sparkplug message
        try {
            // Determine the message type, topic and edge node descriptor
            final String[] splitTopic = topicString.split("/");
            // Sparkplug topics are spBv1.0/group/type/edgeNode[/device], so spBv1.0/G1/DDATA/E1/D1
            // yields group G1 and edge node E1. A topic with fewer parts throws here and is logged
            // by the outer catch.
            final EdgeNodeDescriptor edgeNodeDescriptor = new EdgeNodeDescriptor(
                    splitTopic[1], splitTopic[3]);
            final Topic topic = TopicUtil.parseTopic(splitTopic);

            // Queued up the Sparkplug messages
            if (enableSequenceReordering) {
                // Using the node's fixed executor keeps each node's messages in arrival order when
                // they reach the reorder manager.
                int index = this.threadIndexTracker.getIndex(edgeNodeDescriptor);
                logger.debug("Adding Sparkplug B message to ThreadPoolExecutor {} :: {}",
                        index, this.sparkplugExecutors[index].getQueue().size());
                this.sparkplugExecutors[index].execute(() -> {
                    try {
                        sequenceReorderManager.handlePayload(
                                mqttServerName, topicString, splitTopic, message);
                    } catch (Throwable t) {
                        logger.error("Failed to handle the incoming message on {}", topicString, t);
                    }
                });

                // Return now since the thread has been queued
                return;
            }

            // Get the lifecycle state of the edge node
            LifecycleState lifecycleState = StateCache.getInstance().getState(edgeNodeDescriptor);
            // Once an edge node has reached DATA_ARRIVED, its data messages go to the shared pool
            // with no per-node ordering. Births and deaths stay on the node's ordered executor.
            if (lifecycleState == LifecycleState.DATA_ARRIVED &&
                    (topic.isType(MessageType.NDATA) || topic.isType(MessageType.DDATA))) {
                // Decoding happens inside the task, on a pool thread, using the metric data type
                // map known for this node or device. The last argument is the node's most recent
                // bdSeq read from StateCache when the task runs.
                this.unorderedExecutor.execute(() -> {
                    try {
                        getMessageHandler(this.assetManager, this.unorderedExecutor).handleMessage(
                                mqttServerName,
                                edgeNodeDescriptor,
                                topic,
                                CirrusSparkplugUtil.decodePayload(
                                        message.getPayload(),
                                        HostApplicationMetricMap.getInstance().getMetricDataTypeMap(
                                                edgeNodeDescriptor, topic.getSparkplugDescriptor())),
                                true,
                                new Date(),
                                false,
                                StateCache.getInstance().getLastBdSeqNumber(edgeNodeDescriptor));
                    } catch (Throwable t) {
                        logger.error("Failed to handle the incoming message on {}", topicString, t);
                    }
                });
            } else if ((lifecycleState == LifecycleState.NBIRTH_PROCESSED ||
                    lifecycleState == LifecycleState.CREATING_COMPONENTS) &&
                    (topic.isType(MessageType.NDATA) || topic.isType(MessageType.DDATA)) &&
                    StateCache.getInstance().isDataMessageReceived(edgeNodeDescriptor)) {
                // Ignore the data message
                logger.warn("Dropping message while building models and assets on topic: {}", topic);
            } else {
                // Get the correct executor
                int index = this.threadIndexTracker.getIndex(edgeNodeDescriptor);
                // This path takes births, deaths and any data not caught by the two cases above,
                // including data arriving before the node reaches DATA_ARRIVED. The handler call
                // differs from the unordered one only in passing true instead of false as the
                // third-to-last argument.
                logger.debug("Adding Sparkplug B message to ThreadPoolExecutor {} :: {}", index, this.sparkplugExecutors[index].getQueue().size());
                this.sparkplugExecutors[index].execute(() -> {
                    try {
                        getMessageHandler(this.assetManager, this.unorderedExecutor).handleMessage(
                                mqttServerName,
                                edgeNodeDescriptor,
                                topic,
                                CirrusSparkplugUtil.decodePayload(
                                        message.getPayload(),
                                        HostApplicationMetricMap.getInstance().getMetricDataTypeMap(
                                                edgeNodeDescriptor, topic.getSparkplugDescriptor())),
                                true,
                                new Date(),
                                true,
                                StateCache.getInstance().getLastBdSeqNumber(edgeNodeDescriptor));
                    } catch (Throwable t) {
                        logger.error("Failed to handle the incoming message on {}", topicString, t);
                    }
                });
            }
        } catch (Exception ex) {
            // Topic parsing errors and failed submissions end up here; the message is logged and
            // dropped.
            logger.error("Failed to handle message the topic: {}", topicString, ex);
        }
    }

    @Override
    public void connectionLost(MqttServerName mqttServerName, MqttServerUrl mqttServerUrl,
                               MqttClientId mqttClientId, Throwable throwable) {
        // Check for shutdown
        if (!isRunning()) {
            // After shutdown, a lost connection is neither recorded in statistics nor reconnected.
            logger.debug("Client is shutting down - so not reconnecting to {}", mqttServerUrl);
            return;
        }

        // Handle the state changes
        StatisticsTracker.getInstance().setMqttClientConnected(mqttServerName.getMqttServerName(), false, new Date());

        // Log the lost connection
        logger.info("Connection lost to {}", mqttServerName);

        // Reconnect if auto reconnect is enabled
        if (cirrusClient.getAutoReconnect()) {
            // Reconnects only when the client has auto-reconnect enabled; otherwise the connection
            // stays down and is only recorded as disconnected.
            logger.info("Attempting reconnect to {}", mqttServerName);
            cirrusClient.connect();
        }
    }

    /**
     * Unlike connectionLost, there is no running check, so the connected state is recorded even
     * after shutdown.
     */
    @Override
    public void connectComplete(boolean reconnect, MqttServerName mqttServerName,
                                MqttServerUrl mqttServerUrl, MqttClientId mqttClientId) {
        // Handle the state change
        StatisticsTracker.getInstance().setMqttClientConnected(mqttServerName.getMqttServerName(), true, new Date());

        // Log the completed connection
        logger.info("Connection complete to {}", mqttServerName);
    }

    /**
     * Reads the flag under the same lock used for writes, so a shutdown on another thread is seen
     * by later callbacks.
     */
    private boolean isRunning() {
        boolean running;
        synchronized (this.runningLock) {
            running = this.running;
        }
        return running;
    }
}
