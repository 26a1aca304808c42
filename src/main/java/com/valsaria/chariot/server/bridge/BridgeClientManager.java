/*
 * Runs the outbound bridge MQTT clients and moves messages both ways between them and the local
 * broker. Local publishes go to each enabled bridge client through publish. Messages arriving from
 * a remote broker are queued under the client's server name, and a handler thread republishes them
 * to local subscribers. Create, update and delete events become per-name operations run on the
 * executor made in activate. At most one operation per name is in flight and at most one waits
 * behind it. The operations, publish and the handler thread all share clientsMap.
 */
package com.valsaria.chariot.server.bridge;

import com.valsaria.chariot.api.event.ChariotResourceEvent;
import com.valsaria.chariot.api.model.BridgeClientConfig;
import com.valsaria.chariot.api.service.IBridgeClientService;
import com.valsaria.chariot.mqtt.control.ControlPacketTypeFlags;
import com.valsaria.chariot.mqtt.control.Publish;
import com.valsaria.chariot.mqtt.control.SubscribeReturnCode;
import com.valsaria.chariot.mqtt.control.SubscribeTopicFilter;
import com.valsaria.chariot.mqtt.model.InternalMessage;
import com.valsaria.chariot.mqtt.model.MessageContext;
import com.valsaria.chariot.mqtt.model.PublishContext;
import com.valsaria.chariot.server.client.MqttClientCallback;
import com.valsaria.chariot.server.client.MqttMessage;
import com.valsaria.chariot.server.core.PublishHandler;
import com.valsaria.chariot.server.core.QueueManager;
import com.valsaria.chariot.server.core.io.HandlerThread;
import com.valsaria.chariot.server.impl.ServerListenerManager;
import com.valsaria.chariot.server.service.IBridgeClientManager;
import com.valsaria.chariot.server.service.ISubscriptionManager;
import com.valsaria.common.util.ThreadUtils;
import com.valsaria.common.util.exception.CirrusException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.tuple.Pair;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered both as the manager service and as an event handler for the three bridgeclient
 * topics, and activated as soon as its references are satisfied.
 */
@Component(
        immediate = true,
        service = {IBridgeClientManager.class, EventHandler.class},
        property = {
                "type=default",
                "event.topics=bridgeclient/create",
                "event.topics=bridgeclient/delete",
                "event.topics=bridgeclient/update"
        }
)
public class BridgeClientManager implements IBridgeClientManager, EventHandler {
    // Package-visible and static so the inner classes log through the same logger.
    static final Logger logger = LoggerFactory.getLogger(BridgeClientManager.class);

    private PublishHandler publishHandler;
    // Keyed by server name. It is read by publish callers and the handler thread and changed by
    // operations on the executor, which is why it is a concurrent map.
    private Map<String, BridgeClient> clientsMap = new ConcurrentHashMap<>();
    // Per-name operation state, guarded by opLock. Entries are added on a name's first operation
    // and are only reset afterwards, never removed.
    private Map<String, BridgeClientOpStatus> bridgeClientOpMap;
    // Carries arrived messages keyed by server name. Each take by a handler thread is matched by a
    // done call for the same name.
    private QueueManager<String, MqttMessage> queueManager = new QueueManager<>();
    private List<ClientHandlerThread> messageHandlerThreads = new ArrayList<>();
    // Nothing here changes this value, so startup starts exactly one ClientHandlerThread.
    private int messageThreads = 1;
    // Handed to each client when create builds it, so it must be set before startup for the
    // startup clients to use it.
    private SSLContext sslContext;
    // Built in activate, so addOp can only run after activation.
    private ThreadPoolExecutor opExecutor;
    // Makes the check-and-set of running and nextOp in addOp and completeOp atomic.
    private final Object opLock = new Object();
    private boolean running = false;
    
    // The handler thread dereferences this for every republished message, so it must be set before
    // messages arrive.
    private ServerListenerManager serverListenerManager = null;

    @Reference(name = "bridgeClientService", bind = "bindIBridgeClientService")
    public IBridgeClientService bridgeClientService;

    @Reference(name = "subscriptionManager", bind = "bindISubscriptionManager")
    public ISubscriptionManager subscriptionManager;

    @SuppressWarnings("unused")
    public void bindIBridgeClientService(IBridgeClientService service) {
        logger.debug("Binding Bridge Client Service {}", service.getClass());
        this.bridgeClientService = service;
    }
    @SuppressWarnings("unused")
    public void bindISubscriptionManager(ISubscriptionManager service) {
        logger.debug("Binding Subscription Manager {}", service.getClass());
        this.subscriptionManager = service;
    }

    // Creates the executor that every BridgeClientOpRunnable is submitted to.
    @Activate
    void activate(ComponentContext context) throws Exception {
        logger.debug("Chariot Bridge Client Manager ACTIVATED");
        opExecutor = ThreadUtils.getNamedSingleScheduledThreadPoolExecutor("BridgeClientOp");
    }

    @Modified
    void modified(Map<String, Object> config) throws Exception {
        logger.debug("Chariot Bridge Client Manager MODIFIED");
    }

    // Stops the operation executor. Client connections are closed by shutdown, not here.
    @Deactivate
    void deactivate() {
        logger.debug("Chariot Bridge Client Manager DEACTIVATED");
        ThreadUtils.shutdownExecutorNow(opExecutor);

    }

    public BridgeClientManager() {
        bridgeClientOpMap = new ConcurrentHashMap<>();
    }

    @Override
    public void setSslContext(SSLContext sslContext) {
        this.sslContext = sslContext;
    }
    public ServerListenerManager getServerListenerManager() { return this.serverListenerManager; }
    @Override
    public void setServerListenerManager(ServerListenerManager serverListenerManager) {
        this.serverListenerManager = serverListenerManager;
    }

    // Sets running first so that operations and connectionLost see the manager as live. It then
    // reloads the clients from stored configs and connects them before starting the handler
    // threads. Messages that arrive before the threads start are only queued.
    @Override
    public void startup() {
        this.running = true;
        initClients();
        connectAll();

        for (int i = 0; i < this.messageThreads; ++i) {
            ClientHandlerThread messageHandlerThread = new ClientHandlerThread(i, this.queueManager);
            this.messageHandlerThreads.add(messageHandlerThread);
            messageHandlerThread.start();
        }
    }

    // Stops the handler threads before disconnecting, so nothing is republished during teardown.
    // Clearing running also keeps connectionLost from reconnecting.
    @Override
    public void shutdown() {
        this.running = false;
        this.messageHandlerThreads.stream().forEach(handler -> handler.stopRunning());
        this.messageHandlerThreads.clear();
        disconnectAll();
    }

    public boolean isRunning() {
        return this.running;
    }

    // Sends the message to every enabled client except the bridge it came from. The retain flag
    // survives only if that client allows retained messages. For example, retained=true with
    // allowRetained=false is sent as not retained.
    @Override
    public void publish(String topic, int qos, byte[] payload, boolean retained, PublishContext context) {
        for (String name : this.clientsMap.keySet()) {
            BridgeClient client = clientsMap.get(name);
            // The key set of a concurrent map can still list a name that an operation removed
            // before get, so a null client is skipped.
            if (client == null) {
                logger.debug("Not publishing received message to Bridge Client: {}, not found", name);
                continue;
            }
            if (!client.isEnabled()) {
                logger.debug("[{}, {}] Not publishing received message to disabled Bridge Client",
                        name, client.getClientId());
                continue;
            }
            
            // If this message was from a bridge, check if it should be sent back to the same bridge
            if (context.isFromBridge() && client.getClientId().equals(context.getSourceClientId())) {
                logger.debug("[{}, {}] Not publishing received message back to Bridge Client",
                        client.getServerName(), client.getClientId());
                continue;
            }

            client.publish(new MqttMessage(topic, qos, retained && client.isAllowRetained(), payload));
        }
    }

    public PublishHandler getPublishHandler() {
        return publishHandler;
    }

    /**
     * Sets the publish handler
     */
    @Override
    public void setPublishHandler(PublishHandler publishHandler) {
        this.publishHandler = publishHandler;
    }

    // A snapshot built while the map may be changing, so a client added or removed during the call
    // may or may not appear.
    @Override
    public List<BridgeClientStatus> getAllClientStatus() {
        List<BridgeClientStatus> statusList = new ArrayList<>();
        this.clientsMap.forEach(
                (name, client) -> statusList.add(
                        new BridgeClientStatus.BridgeClientStatusBuilder(name)
                                .enabled(client.isEnabled())
                                .connected(client.isConnected())
                                .build()
                )
        );
        return statusList;
    }

    // Builds the client on the event thread. The queued operation connects it and puts it in the
    // map under its server name, which create generates when the config has no name.
    public void handleCreate(BridgeClientConfig config) {
        BridgeClient client = create(config);
        BridgeClientOp op = new BridgeClientOp(client.getServerName(), BridgeClientOpType.CREATE);
        op.setBridgeClient(client);
        addOp(op);
    }

    // The replacement client is built now. The operation removes and disconnects the client under
    // the same name before inserting this one. If the config has no name, create generates a fresh
    // one, so the operation will not find the earlier client.
    public void handleUpdate(BridgeClientConfig config) {
        BridgeClient client = create(config);
        BridgeClientOp op = new BridgeClientOp(client.getServerName(), BridgeClientOpType.UPDATE);
        op.setBridgeClient(client);
        addOp(op);
    }

    // Keyed by the event's id, which must equal the server name used as the map key for delete to
    // find the client.
    public void handleDelete(String name) {
        addOp(new BridgeClientOp(name, BridgeClientOpType.DELETE));
    }

    // If the configs cannot be read, the manager starts with no clients rather than failing
    // startup.
    private void initClients() {
        List<BridgeClientConfig> bridgeConfigurations = null;
        try {
            bridgeConfigurations = bridgeClientService.trustedRead().getResults();
        } catch (CirrusException e) {
            logger.error("Error reading bridge client configurations",e);
            bridgeConfigurations = new ArrayList<>();
        }
    	this.clientsMap.clear();
    	// Keyed by the client's server name, which create generates when the config has none; two
    	// configs with the same name leave only the later client in the map.
    	for (BridgeClientConfig config : bridgeConfigurations) {
    	    BridgeClient client = create(config);
    	    this.clientsMap.put(client.getServerName(), client);
    	}
    }

    // Only enabled clients are connected. connect logs failures, so one bad client does not stop
    // the rest.
    private void connectAll() {
        for (String name : this.clientsMap.keySet()) {
            BridgeClient client = clientsMap.get(name);
            if (client == null) {
                logger.debug("Not connecting disabled bridge client {}, not found", name);
                continue;
            }
            if (client.isEnabled()) {
                connect(client);
            } else {
                logger.debug("Not connecting disabled bridge client {}", name);
            }
        }
    }

    // Disabled clients are skipped because they were never connected by connectAll or a create
    // operation.
    private void disconnectAll() {
        for (String name : this.clientsMap.keySet()) {
            BridgeClient client = clientsMap.get(name);
            if (client == null) {
                logger.debug("Not disconnecting disabled bridge client {}, not found", name);
                continue;
            }
            if (client.isEnabled()) {
                disconnect(client);
            } else {
                logger.debug("Not disconnecting disabled bridge client {}", name);
            }
        }
    }

    /**
     * Adds an operation to the current operation objects for the corresponding client
     * @param bridgeClientOp
     */
    private void addOp(BridgeClientOp bridgeClientOp) {
        synchronized (this.opLock) {
            String name = bridgeClientOp.getName();
            if (this.bridgeClientOpMap.containsKey(name)) {
                BridgeClientOpStatus status = bridgeClientOpMap.get(name);
                if (status.isRunning()) {
                    logger.trace("[{}] ADD - Setting NEXT operation ({})", name, bridgeClientOp.getType());
                    status.setNextOp(bridgeClientOp);
                } else {
                    logger.trace("[{}] ADD - Executing NEW operation ({})", name, bridgeClientOp.getType());
                    status.setRunning(true);
                    this.opExecutor.execute(new BridgeClientOpRunnable(bridgeClientOp));
                }
            } else {
                logger.trace("[{}] ADD - Executing FIRST operation ({})", name, bridgeClientOp.getType());
                BridgeClientOpStatus status = new BridgeClientOpStatus();
                this.bridgeClientOpMap.put(name, status);
                status.setRunning(true);
                this.opExecutor.execute(new BridgeClientOpRunnable(bridgeClientOp));
            }
        }
    }

    /**
     * Completes an operation and will execute the next if present
     * @param name
     */
    private void completeOp(String name) {
        synchronized (this.opLock) {
            if (this.bridgeClientOpMap.containsKey(name)) {
                BridgeClientOpStatus status = this.bridgeClientOpMap.get(name);
                BridgeClientOp nextOp = status.getNextOp();
                if (nextOp != null) {
                    logger.trace("[{}] COMPLETE - Executing NEW operation ({})", name, nextOp.getType());
                    status.setNextOp(null);
                    this.opExecutor.execute(new BridgeClientOpRunnable(nextOp));
                } else {
                    logger.trace("[{}] COMPLETE - Setting running FALSE", name);
                    status.setRunning(false);
                }
            } else {
                logger.trace("[{}] COMPLETE - No client op map entry", name);
            }
        }
    }

    // Missing ids and names are filled with a prefix plus the first 16 characters of a random UUID
    // string. Those 16 characters include the UUID's first two hyphens. A new value is generated
    // on every call.
    private BridgeClient create(BridgeClientConfig config) {
        String clientId = config.getClientId() != null ? config.getClientId() : "BC_" + UUID.randomUUID().toString().subSequence(0,16);
        String serverName = config.getName() != null ? config.getName() : "Server_" + UUID.randomUUID().toString().subSequence(0,16);
        logger.info("[{}, {}] Creating Bridge Client", serverName, clientId);
        BridgeClientCallback callback = new BridgeClientCallback(clientId, serverName);
        BridgeClient client = BridgeClient.createClient(clientId, serverName, config, callback, this.sslContext);
        // The callback needs the client for reconnect and its id tag, but createClient takes the
        // callback before the client exists, so the client is wired in afterwards.
        callback.setClient(client); //ugly
        return client;
    }

    // Catches Throwable so that a failing connect is only logged and never aborts startup or an
    // operation.
    private void connect(BridgeClient client) {
        logger.info("[{}, {}] Connecting Bridge Client", client.getServerName(), client.getClientId());
        try {
            client.connect();
        } catch (Throwable e) {
            logger.error("[{}, {}] Error connecting Bridge Client", client.getServerName(), client.getClientId(), e);
        }
    }

    private void disconnect(BridgeClient client) {
        logger.info("[{}, {}] Disconnecting Bridge Client", client.getServerName(), client.getClientId());
        try {
        	// Turning auto-reconnect off first makes the connectionLost that this disconnect may
        	// trigger skip its reconnect.
        	client.setAutoReconnect(false);
            client.disconnect(5000L, true);
        } catch (Throwable e) {
            logger.error("[{}, {}] Error disconnecting Bridge Client", client.getServerName(), client.getClientId(), e);
        }
    }

    public enum BridgeClientOpType {
        CREATE, UPDATE, DELETE
    }

    // One queued action for a named client. bridgeClient is set only by handleCreate and
    // handleUpdate and stays null for DELETE.
    public class BridgeClientOp {
        private BridgeClientOpType type;
        private String name;
        private BridgeClient bridgeClient;

        public BridgeClientOp(String name, BridgeClientOpType type) {
            this.name = name;
            this.type = type;
        }

        public BridgeClientOpType getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public BridgeClient getBridgeClient() {
            return bridgeClient;
        }

        public void setBridgeClient(BridgeClient bridgeClient) {
            this.bridgeClient = bridgeClient;
        }
    }

    // running is true while an operation for the name is queued or executing. nextOp holds at most
    // one pending operation, and a newer one replaces it.
    public class BridgeClientOpStatus {
        private boolean running = false;
        private BridgeClientOp nextOp;

        public boolean isRunning() {
            return running;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

        public BridgeClientOp getNextOp() {
            return nextOp;
        }

        public void setNextOp(BridgeClientOp nextOp) {
            this.nextOp = nextOp;
        }
    }

    // Calls completeOp in finally, so a throwing operation still frees its name for the next one.
    public class BridgeClientOpRunnable implements Runnable {
        private BridgeClientOp bridgeClientOp;

        public BridgeClientOpRunnable(BridgeClientOp bridgeClientOp) {
            this.bridgeClientOp = bridgeClientOp;
        }

        @Override
        public void run() {
            try {
                switch (this.bridgeClientOp.getType()) {
                    case CREATE:
                        create();
                        break;
                    case DELETE:
                        delete();
                        break;
                    case UPDATE:
                        update();
                        break;
                }
            } catch (Throwable e) {
                BridgeClientManager.logger.error("Error handling {} operation on Bridge Client {}", bridgeClientOp.getType(), bridgeClientOp.getName(), e);
            } finally {
                BridgeClientManager.this.completeOp(this.bridgeClientOp.getName());
            }
        }

        /**
         * Connects only while the manager is running and the client is enabled, and inserts the
         * client afterwards. publish therefore reaches it only once it is in the map.
         */
        private void create() {
            BridgeClient client = this.bridgeClientOp.getBridgeClient();
            if (BridgeClientManager.this.isRunning() && client.isEnabled()) {
                BridgeClientManager.this.connect(client);
            }
            BridgeClientManager.this.clientsMap.put(this.bridgeClientOp.getName(), client);
        }

        /**
         * Delete first, so the old client is removed and disconnected before the new one under the
         * same name connects.
         */
        private void update() {
            this.delete();
            this.create();
        }

        /**
         * Removing the client first means publish and the handler thread stop finding it before
         * the disconnect starts.
         */
        private void delete() {
            String name = this.bridgeClientOp.getName();
            BridgeClient client = BridgeClientManager.this.clientsMap.remove(name);
            if (client != null) {
                if (client.isEnabled()) {
                    BridgeClientManager.this.disconnect(client);
                } else {
                    BridgeClientManager.logger.debug("[{}] Not disconnecting disabled bridge client", name);
                }
            } else {
                BridgeClientManager.logger.warn("[{}] Not deleting bridge client, not found", name);
            }
        }
    }

    // Bound to one client. Its server name is the queue key for every message that client
    // receives.
    public class BridgeClientCallback implements MqttClientCallback {

        private final String clientId;
        private final String serverName;
        private BridgeClient client; //ugly

        public BridgeClientCallback(String clientId, String serverName) {
            this.clientId = clientId;
            this.serverName = serverName;
        }

        //ugly
        public void setClient(BridgeClient client) {
            this.client = client;
        }
        
        public ISubscriptionManager getSubscriptionManager() {
        	return subscriptionManager;
        }

        @Override
        public void connectComplete(String clientId, String serverId, boolean reconnect) {
            logger.info("[{}, {}] Connect Complete [{}]", serverId, clientId, getId());
        }

        /**
         * Reconnects only while the manager runs, the client is wired in, enabled and still set to
         * auto-reconnect. disconnect clears that last flag.
         */
        @Override
        public void connectionLost(Throwable cause) {
            logger.warn("[{}, {}] Connection Lost [{}]", serverName, clientId, getId(), cause);
            if (BridgeClientManager.this.isRunning() && this.client != null && this.client.isEnabled() && this.client.getAutoReconnect()) {
                logger.info("[{}, {}] Attempting reconnect [{}]", serverName, clientId, getId());
                this.client.reconnect();
            }
        }

        /**
         * Only queues the message. The republishing is done by ClientHandlerThread.
         */
        @Override
        public void messageArrived(MqttMessage message) throws Exception {
            logger.debug("[{}, {}] Message arrived on '{}' with ID: {}, QoS: {}, Is Dup: {}, Payload Size: {}",
                    this.serverName,
                    this.clientId,
                    message.getTopic(),
                    message.getId(),
                    message.getQos(),
                    message.isDup(),
                    message.getPayload().length);
            BridgeClientManager.this.queueManager.add(this.serverName, message);
        }

        @Override
        public void connectFailed(String clientId, String serverId, String message) {
            logger.warn("[{}, {}] Connect Failed: {} [{}]", serverId, clientId, message, getId());
        }

        /**
         * Assumes returnCodes lines up with topicFilters index by index and has at least as many
         * entries.
         */
        @Override
        public void subscribeComplete(List<SubscribeTopicFilter> topicFilters, List<SubscribeReturnCode> returnCodes) {
            for (int i = 0; i < topicFilters.size(); i++) {
                logger.info("[{}, {}] Subscribe complete for topic filter {} with granted QoS {}", this.serverName, this.clientId, topicFilters.get(i), returnCodes.get(i));
            }
        }

        /**
         * The identity hash tells client instances apart when an update reuses the same names.
         * With no client wired in it yields id:0.
         */
        private String getId() {
            return "id:" + Integer.toString(System.identityHashCode(client));
        }
    }

    // Create and update read the stored config by the event's id. Delete passes the id on as the
    // client name. Any failure is logged and the event is dropped.
    @Override
    public void handleEvent(Event event) {

        String topic = event.getTopic();
        String id = ((ChariotResourceEvent) event).getId();
        if (topic.startsWith("bridgeclient")) {
            try {
                if ("bridgeclient/create".equals(topic)) {
                    handleCreate(bridgeClientService.trustedRead(id));
                } else if ("bridgeclient/update".equals(topic)) {
                    handleUpdate(bridgeClientService.trustedRead(id));
                } else if ("bridgeclient/delete".equals(topic)) {
                    handleDelete(id);
                } else {
                    logger.error("Unknown event topic {}", topic);
                }
            } catch (Exception e) {
                logger.error("Error handling Bridge Client event {}", topic, e);
            }
        }
    }
    
    // Drains the shared queue. Each message is republished locally, used to update retained state
    // when flagged retained, and reported to server listeners.
    public class ClientHandlerThread extends Thread {

        final Logger logger = LoggerFactory.getLogger(HandlerThread.class);
        private boolean running;

        private final QueueManager<String, MqttMessage> queueManager;

        public ClientHandlerThread(int index, QueueManager<String, MqttMessage> queueManager) {
            super("ClientHandlerThread-" + index);
            this.queueManager = queueManager;
            this.running = true;
        }

        /**
         * The interrupt wakes a take blocked on an empty queue so the loop can see running is
         * false.
         */
        public void stopRunning() {
            logger.debug("Stopping the ClientHandlerThread {}", this.getId());
            this.running = false;
            this.interrupt();
        }

        public void run() {
            while (this.running) {
                String name = null;
                try {
                    Pair<String, MqttMessage> pair = queueManager.take();
                    name = pair.getLeft();
                    MqttMessage message = pair.getRight();

                    // The client may have been deleted after the message was queued, so the lookup
                    // can return null and clientId is then null.
                    BridgeClient client = BridgeClientManager.this.clientsMap.get(name);
                    String clientId = client == null ? null : client.getClientId();
                    PublishHandler publishHandler = getPublishHandler();
                    if (publishHandler != null) {
                        // This call passes the receiving bridge's client id. publish skips a
                        // bridge whose id equals the source id of a context marked as from a
                        // bridge, so an arrived message is not echoed back to the bridge it came
                        // from.
                        getPublishHandler().publishToSubscribedClients(
                        		message.getTopic(), message.getQos(), message.getPayload(), message.isRetained(),
                                new PublishContext("BRIDGE_SUB", clientId, true)
                        );
                        
                        if (message.isRetained()) {
                            logger.info("[{}, {}] Updating retained publish on '{}'", name, clientId, message.getTopic());
                            MessageContext messageContext = new MessageContext("RETAINED_PUB", clientId);
                            // The rebuilt packet keeps the arrived message's dup flag, QoS and id.
                            ControlPacketTypeFlags flags = new ControlPacketTypeFlags(message.isDup(), true, message.getQos());
                            Publish publish = new Publish(flags, message.getTopic(), message.getPayload(), message.getId());
                            getPublishHandler().updateRetained(new InternalMessage(publish, messageContext));
                        }

                        BridgeClientManager.this.serverListenerManager.notifyInboundPublish(client.getClientInfo(), 
                        		message.getTopic(), message.getQos(), message.getPayload(), message.isRetained());
                    } else {
                        logger.error("[{}, {}] Error handling arrived message, PublishHandler is null", name, clientId);
                    }
                } catch (InterruptedException ie) {
                    logger.debug("ClientHandlerThread {} interrupted", this.getId());
                } catch (Exception e) {
                    logger.error("Error while handling packet", e);
                } finally {
                    // done is called only when take returned a message, and once per take, whether
                    // handling succeeded or threw.
                    if (name != null) {
                        queueManager.done(name);
                        name = null;
                    }
                }
            }
        }
    }
}
