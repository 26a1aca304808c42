/*
 * Tracks Sparkplug traffic passing through the MQTT server and serves that state through a
 * REST-style request handler. Server listener callbacks keep only publishes whose topic starts
 * with spBv1.0 or STATE. Each one is queued on a single-thread executor that parses the topic,
 * updates the shared SparkplugTracker according to the message type, and then calls onPublish for
 * per-edge statistics, sequence checks, template tracking and compression sampling, raising alerts
 * through the alert service. STATE subscriptions and connect-time will topics are checked as well.
 * The read, delete and action handlers query and prune the tracker, start timed compression
 * sampling, publish rebirth commands, and create MQTT credentials with generated ACLs. Lite mode
 * skips payload decoding and refuses the features that depend on decoded payloads.
 */
package com.valsaria.chariot.sparkplug;

import com.valsaria.chariot.api.model.Acl;
import com.valsaria.chariot.api.model.ChariotAlert;
import com.valsaria.chariot.api.model.ChariotRequest;
import com.valsaria.chariot.api.model.ChariotRequestVersion;
import com.valsaria.chariot.api.model.ChariotResponse;
import com.valsaria.chariot.api.model.ConfigPropertyType;
import com.valsaria.chariot.api.model.ResourceFilterParams;
import com.valsaria.chariot.api.model.ResourceValue;
import com.valsaria.chariot.api.service.IAlertService;
import com.valsaria.chariot.api.service.IChariotRequestHandler;
import com.valsaria.chariot.api.service.IConfigHandler;
import com.valsaria.chariot.api.service.IMqttUserService;
import com.valsaria.chariot.api.service.IPermissionService;
import com.valsaria.chariot.api.util.AuthUtils;
import com.valsaria.chariot.common.model.PermissionAction;
import com.valsaria.chariot.common.util.SystemUtils;
import com.valsaria.chariot.mqtt.control.Connect;
import com.valsaria.chariot.mqtt.control.ControlPacketException;
import com.valsaria.chariot.mqtt.control.ControlPacketTypeFlags;
import com.valsaria.chariot.mqtt.control.Publish;
import com.valsaria.chariot.mqtt.control.Subscribe;
import com.valsaria.chariot.mqtt.control.Unsubscribe;
import com.valsaria.chariot.mqtt.model.InternalMessage;
import com.valsaria.chariot.mqtt.model.PublishContext;
import com.valsaria.chariot.server.ClientInfo;
import com.valsaria.chariot.server.IServerListener;
import com.valsaria.chariot.server.ServerService;
import com.valsaria.common.sparkplug.template.TemplateGraph;
import com.valsaria.common.sparkplug.util.CirrusSparkplugUtil;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.ThreadUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.common.util.exception.InvalidArgumentCirrusException;
import com.valsaria.common.util.exception.NotFoundCirrusException;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import org.apache.shiro.SecurityUtils;
import org.eclipse.tahu.SparkplugInvalidTypeException;
import org.eclipse.tahu.SparkplugParsingException;
import org.eclipse.tahu.host.model.HostApplicationMetricMap;
import org.eclipse.tahu.message.SparkplugBPayloadEncoder;
import org.eclipse.tahu.message.model.DeviceDescriptor;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.MessageType;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.StatePayload;
import org.eclipse.tahu.message.model.Template;
import org.eclipse.tahu.message.model.Topic;
import org.eclipse.tahu.util.TopicUtil;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a request handler, config handler and OSGi event handler under one PID. Because a
 * configuration is required, the component stays inactive until a configuration for that PID
 * exists. It receives only the server/start and server/stop event topics.
 */
@Component(
        service={IChariotRequestHandler.class, IConfigHandler.class, EventHandler.class},
        name="com.valsaria.chariot.sparkplug", 
        configurationPolicy=ConfigurationPolicy.REQUIRE, 
        configurationPid="com.valsaria.chariot.sparkplug",
        immediate=true,
        property={  "event.topics=server/start",
                    "event.topics=server/stop"})
public class SparkplugManager implements IChariotRequestHandler, IServerListener, IConfigHandler, EventHandler {

    final static Logger logger = LoggerFactory.getLogger(SparkplugManager.class);
    
    // Also used as the configurationPid in the component annotation, returned by getPid, and named
    // in the activation error logs.
    final static String PID = "com.valsaria.chariot.sparkplug";
    
    // Must match the id in the @JsonFilter annotation on SparkplugConfigMap, because getFilterId
    // hands the same id to whatever serializes the configuration.
    public static final String FILTER_ID = "sparkplugFilter";
    // Identity this instance reports through getId when it registers as a server listener.
    final static String LISTENER_ID = "sparkplug-manager";
    
    private static final String DOMAIN = "sparkplug";
    
    // Each permission string is built by AuthUtils from the "sparkplug" domain and one action. The
    // five strings are checked by the REST handlers, registered in activate, and exposed through
    // permissionMap.
    private static final String PERMISSION_READ = AuthUtils.getPermissionString(DOMAIN, PermissionAction.READ);
    private static final String PERMISSION_CREATE = AuthUtils.getPermissionString(DOMAIN, PermissionAction.CREATE);
    private static final String PERMISSION_UPDATE = AuthUtils.getPermissionString(DOMAIN, PermissionAction.UPDATE);
    private static final String PERMISSION_DELETE = AuthUtils.getPermissionString(DOMAIN, PermissionAction.DELETE);
    private static final String PERMISSION_ACTION = AuthUtils.getPermissionString(DOMAIN, PermissionAction.ACTION);
    
    // Returned as-is from getPermissions; it is filled once in the static block and holds the same
    // five strings that getPermissionList registers.
    private static final Map<PermissionAction,String> permissionMap = new HashMap<>();
    static {
        permissionMap.put(PermissionAction.READ, PERMISSION_READ);
        permissionMap.put(PermissionAction.CREATE, PERMISSION_CREATE);
        permissionMap.put(PermissionAction.UPDATE, PERMISSION_UPDATE);
        permissionMap.put(PermissionAction.DELETE, PERMISSION_DELETE);
        permissionMap.put(PermissionAction.ACTION, PERMISSION_ACTION);
    }
    
    // Sparkplug Request Constants
    private static final String PATTERN = "/sparkplug/*";
    
    // These values are matched against the single path token that follows /sparkplug/; for
    // example, a read of /sparkplug/edges gives the token "edges".
    private static final String PATTERN_HOSTS = "hosts";
    private static final String PATTERN_EDGES = "edges";
    private static final String PATTERN_STATUS = "status";
    private static final String PATTERN_NBIRTH = "nbirth";
    private static final String PATTERN_DBIRTH = "dbirth";
    private static final String PATTERN_LWT = "lwt";
    
    // Any action other than delete, sampleCompression or requestRebirth falls into the credential
    // branch of action, which then accepts only these two generate actions.
    private static final String ACTION_GEN_EDGE_CREDS = "generateEdgeCreds";
    private static final String ACTION_GEN_HOST_CREDS = "generateHostCreds";
    private static final String ACTION_SAMPLE_COMPRESSION = "sampleCompression";
    private static final String ACTION_DELETE = "delete";
    private static final String ACTION_REQUEST_REBIRTH = "requestRebirth";

    // Request parameter and request body keys. The groupId and edgeNodeId keys are also read from
    // each entry of the sparkplugIds list when ACLs are generated.
    private static final String PARAM_HOST_ID = "hostId";
    private static final String PARAM_STATE_TOPIC = "stateTopic";
    private static final String PARAM_STATE_TOPICS = "stateTopics";
    private static final String PARAM_GROUP_ID = "groupId";
    private static final String PARAM_EDGE_NODE_ID = "edgeNodeId";
    private static final String PARAM_EDGE_NODE_DESCRIPTORS = "edgeNodeDescriptors";
    private static final String PARAM_DEVICE_ID = "deviceId";
    private static final String PARAM_SPARKPLUG_IDS = "sparkplugIds";
    private static final String PARAM_DURATION = "duration";
    @SuppressWarnings("unused")
    private static final String PARAM_FILTER_FIELD = "filterField";
    @SuppressWarnings("unused")
    private static final String PARAM_FILTER_VALUE = "filterValue";
    
    // Sparkplug MQTT Constants
    private static final String SPARKPLUG_B_HOST_TOPIC_PARTIAL = StringUtils.join(new String[]{"spBv1.0", "/", "STATE", "/"});
    // Joins to "spBv1.0/STATE/#". It and HOST_SUB_SINGLE ("spBv1.0/STATE/+") are the wildcard
    // filters that isValidHostSub rejects, because they do not name a single host.
    private static final String HOST_SUB_MULTI = StringUtils.join(new String[]{SPARKPLUG_B_HOST_TOPIC_PARTIAL,"#"});
    private static final String HOST_SUB_SINGLE = StringUtils.join(new String[]{SPARKPLUG_B_HOST_TOPIC_PARTIAL,"+"});
    // Legacy counterparts "STATE/#" and "STATE/+", which isValidLegacyHostSub rejects for the same
    // reason.
    private static final String LEGACY_HOST_SUB_MULTI = StringUtils.join(new String[]{"STATE", "/", "#"});
    private static final String LEGACY_HOST_SUB_SINGLE = StringUtils.join(new String[]{"STATE", "/", "+"});
    
    // Thread Pool used to process publish messages asynchronously
    private final ThreadPoolExecutor executor = ThreadUtils.getNamedSingleThreadExecutor("SparkplugMng");
    
    // Mapping for Sparkplug Devices and Nodes
    private SparkplugTracker tracker = new SparkplugTracker();

    // Sparkplug configuration
    private SparkplugManagerConfiguration config;
    
    // Timer and task map for compression sampling
    private Map<String,TimerTask> samplingMap = new HashMap<>();
    // A single Timer thread runs every CompressionTask. samplingMap keys those tasks by edge
    // descriptor string so that restarting sampling for a node can cancel the task already pending
    // for it.
    private Timer samplingTimer = new Timer();
    
    // Services
    public IMqttUserService mqttUserService; // Used for 'generateCreds'
    // Used from the executor thread, REST threads and the timer thread to raise alerts;
    // unbindIAlertService sets it back to null.
    public IAlertService alertService;
    public IPermissionService permissionService;
    public ServerService serverService;
    
    // Service binding methods
    @Reference
    public void bindIMqttUserService(IMqttUserService mqttUserService) {
        // Static mandatory references are bound before activate runs, so mqttUserService,
        // permissionService and the other services are set before activate uses them.
        logger.debug("Binding MQTT User Service");
        this.mqttUserService = mqttUserService;
    }

    @Reference
    public void bindIAlertService(IAlertService alertService) {
        logger.debug("Binding Alert Service");
        this.alertService = alertService;
        
        // Register Sparkplug-specific alert types
        for (SparkplugAlertType alertType : SparkplugAlertType.values()) {
            // Each SparkplugAlertType is registered under its enum name, path and default
            // priority. That enum name is the type string later passed to every ChariotAlert this
            // class raises.
            alertService.registerAlertType(alertType.name(), alertType.getPath(), alertType.getDefaultPriority(), false);
        }
    }
 
    public void unbindIAlertService(IAlertService alertService) {
        logger.debug("Unbinding Alert Service");
        // After this, alert-raising paths such as checkCollision or generateSeqNumAlert have no
        // service to call until a new one is bound.
        this.alertService = null;
    }
    
    @Reference
    public void bindIPermissionService(IPermissionService permissionService) {
        logger.debug("Binding Permission Service");
        this.permissionService = permissionService;
    }
    
    @Reference
    public void bindServerService(ServerService serverService) {
        logger.debug("Binding Chariot Server Service");
        this.serverService = serverService;
        // Registering this instance as a listener is what makes the server deliver the notify*
        // callbacks below.
        this.serverService.registerListener(this);
    }

    public void unbindServerService(ServerService serverService) {
        logger.debug("Unbinding Chariot Server Service");
        // Removes the listener registration so the server stops sending publish, subscribe and
        // connect callbacks to this instance.
        this.serverService.unregisterListener(this);
    }
    
    // Service activate/deactivate methods 
    @Activate
    void activate(SparkplugManagerConfiguration config) throws Exception {
        logger.debug("Sparkplug Manager ACTIVATED");
        
        // The tracker mode is applied before permissions are registered. Any exception from either
        // step stops the whole framework instead of leaving the component half-activated.
        try {
            this.config = config;
            // The mode chooses how the tracker stores data; the callbacks below also read
            // config.mode() to decide whether to decode payloads.
            tracker.setMode(config.mode());
            
            //Register Sparkplug Permissions
            permissionService.registerPermissions(DOMAIN, getPermissionList());
        } catch(Exception e) {
            logger.error("An error occured while activating component {}", PID, e);
            SystemUtils.stopFramework();
        }
    }
    
    @Modified
    void modified(SparkplugManagerConfiguration config) throws Exception {
        logger.debug("Sparkplug Manager MODIFIED");
        try {
            // Replacing config is enough for a change to take effect: every callback and handler
            // reads config.enabled() and config.mode() when it runs, including queued tasks that
            // have not yet executed.
            this.config = config;
            tracker.setMode(config.mode());
        } catch(Exception e) {
            logger.error("An error occured while modifying component {}", PID, e);
            SystemUtils.stopFramework();
        }
    }
    
    @Deactivate
    void deactivate() {
        // Only logs; the executor, the timer and the tracker state are left as they are.
        logger.debug("Sparkplug Manager DEACTIVATED");
    }
    
    @Override
    public String getId() {
        return LISTENER_ID;
    }
    
    // Handle Framework Events
    @Override
    public void handleEvent(Event event) {
        // Only server/stop changes anything; server/start events are accepted but ignored.
        if (config.enabled()) {
            try {
                logger.debug("Handling event on topic {}", event.getTopic());
                if ("server/stop".equals(event.getTopic())) {
                    logger.debug("Server stopped, setting all Edge Nodes and Hosts offline");
                    // The event's "timestamp" property is cast to Long. If it is missing or of
                    // another type, the resulting exception is caught and logged below.
                    tracker.setAllOffline((Long)event.getProperty("timestamp"));
                }
            } catch (Exception e) {
                logger.error("Error while handling Server Event", e);
            }
        }
    }
    
    // Handle Chariot Server Events
    @Override
    public void notifyInboundPublish(ClientInfo info, Publish publish) {
        // Unpacks QoS and the retain flag from the packet's flags and passes them to the overload
        // that does the actual work.
        notifyInboundPublish(info, publish.getTopicName(), publish.getFlags().getQos(), publish.getPayload(), publish.getFlags().isRetain());
    }


    @Override
    public void notifyInboundPublish(final ClientInfo info, final String topicName, int qos, byte[] payload, boolean retained) {
        // When the component is disabled, inbound publishes are dropped before any parsing or
        // queueing happens.
        if (config.enabled()) {
            // A client id is required because the tracker records each node and host against the
            // client that published its birth or state.
            if (info.getClientId() == null) {
                logger.warn("Ignoring PUBLISH from null client on topic {}", topicName);
            } else {
                logger.debug("PUBLISH from client {} on topic {}", info.toDiplayString(), topicName);
                // This is a cheap prefix filter. Topics that start with spBv1.0 or STATE are
                // queued, and the segment count is validated later on the executor thread.
                if (topicName.startsWith("spBv1.0") || topicName.startsWith("STATE")) {
                    logger.trace("Sparkplug publish on topic prefix {}", "spBv1.0");        
                
                    // Get the time this message was received
                    final Date received = new Date();
                    
                    // Handle the publish asynchronously with a queue
                    executor.execute(() -> {
                        // The lambda runs on the single executor thread, so publishes are
                        // processed one at a time in arrival order. The received time was captured
                        // on the calling thread before queueing, so it records arrival time rather
                        // than processing time.
                        Topic topic = null;
                        try {
                            // Three or more segments, such as spBv1.0/G1/NDATA/E1, are parsed as a
                            // full Sparkplug topic by TopicUtil.
                            String[] splitTopic = TopicUtil.getSplitTopic(topicName);
                            if (splitTopic.length >=3) {
                                topic = TopicUtil.parseTopic(TopicUtil.getSplitTopic(topicName));
                            } else if (splitTopic.length == 2 && "STATE".equals(splitTopic[0])) {
                                // A two-segment legacy topic such as STATE/host1 becomes a STATE
                                // Topic with a null namespace. The STATE case relies on that null
                                // namespace to choose the plain-text ONLINE/OFFLINE payload
                                // format.
                                topic = new Topic(null, splitTopic[1], MessageType.STATE);
                            } else {
                                // Anything else, for example a bare "STATE" or a two-segment
                                // spBv1.0/G1, is logged and dropped without touching the tracker.
                                logger.error("Error parsing invalid topic: {}", topicName);
                                return;
                            }
                        } catch (SparkplugParsingException e) {
                            logger.error("Error parsing topic: {}", topicName, e);
                            return;
                        }
                        
                        MessageType type = topic.getType();
        
                        logger.debug("Handling Sparkplug {} message", type);
                        
                        // Store the group/edge descriptor and look up the current edge status
                        EdgeNodeDescriptor edgeNodeDesc = new EdgeNodeDescriptor(topic.getGroupId(), topic.getEdgeNodeId());
                        // Looked up before the switch. NBIRTH and DBIRTH replace it with the
                        // status the tracker returns. The command, data and record cases require
                        // it to exist, meaning the node must have a recorded birth.
                        EdgeStatus edgeStatus = tracker.getEdgeStatus(edgeNodeDesc);
                        
                        // Grab the client id and IP address
                        String clientId = info.getClientId();
                        String ip = info.getIpAddress();
                        
                        // Holds the raw bytes; decoding is deferred so that lite mode and the
                        // cases that do not need metrics avoid the cost of decoding.
                        SparkplugPayloadContext payloadContext = new SparkplugPayloadContext(payload, config.mode());
        
                        switch(type) {
                            // The collision check runs before handleNodeBirth, so it compares the
                            // incoming client with whichever client held the node in the previous
                            // session.
                            case NBIRTH:
                                // Check if edge exists and is online
                                if (!info.getIsBridgeClient()) {
                                    checkCollision(edgeNodeDesc, info);
                                } else {
                                    logger.info("Not checking Edge Node collision for messages from Bridge Client");
                                }
                                try {
                                    // Record the node birth with the tracker
                                    edgeStatus = tracker.handleNodeBirth(edgeNodeDesc, clientId, ip, received, payloadContext);
                                } catch (Exception e) {
                                    // When the birth cannot be recorded, processing stops here: no
                                    // LWT handling and no onPublish statistics for this message.
                                    logger.warn("Error handling NBIRTH on topic {}", topic);
                                    return;
                                }               
                                try {
                                    // Handle LWT, if provided
                                    byte[] lwtBytes = serverService.getLwtPayload(clientId);
                                    if (lwtBytes != null) {
                                        tracker.handleNodeLwt(edgeNodeDesc, new SparkplugPayloadContext(lwtBytes, config.mode()));
                                    }
                                } catch (Exception e) {
                                    logger.warn("Error handling LWT for Edge Node {}", edgeNodeDesc, e);
                                }
                                break;
                            case NDEATH:
                                // Rebuilds the same group/edge descriptor as above from the topic.
                                edgeNodeDesc = new EdgeNodeDescriptor(topic.getGroupId(), topic.getEdgeNodeId());
                                // Decode the payload, unless in lite mode, and always record the node death
                                try {
                                    if (!isLiteMode()) {
                                        // The metric data type map is looked up per edge node, so
                                        // the node's descriptor is passed both as the edge and as
                                        // the target descriptor.
                                        payloadContext.decode(HostApplicationMetricMap.getInstance().getMetricDataTypeMap(edgeNodeDesc, edgeNodeDesc));
                                    }
                                } catch (Exception e) {
                                    logger.warn("Error decoding message on topic {}", topic, e);
                                    // The return skips onPublish, but the finally block still
                                    // runs, so the node death is recorded even when its payload
                                    // cannot be decoded.
                                    return;
                                } finally {
                                    tracker.handleNodeDeath(edgeNodeDesc, clientId, ip, received);
                                }
                                break;
                            case NCMD:
                            case NDATA:
                            case NRECORD:
                                // Commands, data and records for a node with no tracked birth are
                                // dropped before decoding and are never counted by onPublish.
                                if (edgeStatus != null) {
                                    // Decode payload with the metric data type map, unless in lite mode
                                    try {
                                        if (!isLiteMode()) {
                                            payloadContext.decode(HostApplicationMetricMap.getInstance().getMetricDataTypeMap(edgeNodeDesc, edgeNodeDesc));
                                        } 
                                    } catch (Exception e) {
                                        logger.warn("Error decoding message on topic {}", topic, e);
                                        return;
                                    }
                                } else {
                                    logger.debug("Edge Node status not found for {}", edgeNodeDesc.getDescriptorString());
                                    return;
                                }
                                break;
                            case DCMD:
                            case DDATA:
                            case DRECORD:
                                if (edgeStatus != null) {
                                    // Decode payload with the metric data type map, unless in lite mode
                                    try {
                                        if (!isLiteMode()) {
                                            // Device messages decode against the device's own
                                            // entry in the metric data type map, which is keyed by
                                            // group, edge node and device id.
                                            payloadContext.decode(HostApplicationMetricMap.getInstance().getMetricDataTypeMap(edgeNodeDesc, new DeviceDescriptor(topic.getGroupId(), topic.getEdgeNodeId(), topic.getDeviceId())));
                                        } 
                                    } catch (Exception e) {
                                        logger.warn("Error decoding message on topic {}", topic, e);
                                        return;
                                    }
                                } else {
                                    logger.debug("Edge Node status not found for {}", edgeNodeDesc.getDescriptorString());
                                    return;
                                }
                                break;
                            case DBIRTH:
                                try {
                                    // Record the device birth with the tracker
                                    edgeStatus = tracker.handleDeviceBirth(edgeNodeDesc, topic.getDeviceId(), clientId, ip, received, payloadContext);
                                } catch (Exception e) {
                                    // Unlike NBIRTH, a failure here is only logged; the switch
                                    // still breaks out and onPublish runs for the message.
                                    logger.warn("Error handling DBIRTH on topic {}", topic);
                                }
                                break;
                            case DDEATH:
                                edgeNodeDesc = new EdgeNodeDescriptor(topic.getGroupId(), topic.getEdgeNodeId());
                                try {
                                    // Decode the payload, unless in lite mode, and always record the device death
                                    if (!isLiteMode()) {
                                        payloadContext.decode(HostApplicationMetricMap.getInstance().getMetricDataTypeMap(edgeNodeDesc, new DeviceDescriptor(topic.getGroupId(), topic.getEdgeNodeId(), topic.getDeviceId())));
                                    }
                                } catch (Exception e) {
                                    logger.warn("Error decoding message on topic {}", topic, e);
                                    tracker.handleDeviceDeath(edgeNodeDesc, topic.getDeviceId(), clientId, ip, received);
                                    return;
                                } finally {
                                    // Runs on both normal and exceptional exit, so every DDEATH
                                    // that reaches this case is recorded as a device death.
                                    tracker.handleDeviceDeath(edgeNodeDesc, topic.getDeviceId(), clientId, ip, received);
                                }
                                break;
                            case STATE:
                                // Update the host online/offline status
                                if (payload != null && payload.length != 0) {
                                    // Grab the host ID from the topic
                                    String hostId = topic.getHostApplicationId();
                                    // A null namespace comes only from the two-segment legacy
                                    // branch above, whose payload is the plain text ONLINE or
                                    // OFFLINE rather than JSON.
                                    if (topic.getNamespace() == null) { // Legacy payload
                                        String message = new String(payload);
                                        // The comparison is exact and case-sensitive, so "online"
                                        // or "ONLINE\n" is rejected as an invalid payload.
                                        if ("ONLINE".equals(message)) {
                                            logger.debug("Sparkplug Host {} is ONLINE [{}, {}]", hostId, clientId, ip);
                                            tracker.handleHostOnline(topicName, hostId, clientId, ip, received);
                                        } else if ("OFFLINE".equals(message)) {
                                            logger.debug("Sparkplug Host {} is OFFLINE [{}, {}]", hostId, clientId, ip);
                                            tracker.handleHostOffline(topicName, hostId, clientId, ip, received);
                                        } else {
                                            logger.warn("Invalid (legacy) STATE publish payload '{}' [{}, {}], ignoring", message, clientId, ip);
                                            return;
                                        }
                                    } else {        // JSON payload
                                        try { 
                                            ObjectMapper mapper = new ObjectMapper();
                                            // Sparkplug B STATE payloads are JSON, read into
                                            // StatePayload; its isOnline flag alone decides the
                                            // online or offline transition.
                                            StatePayload statePayload = mapper.readValue(payload, StatePayload.class);
                                            if (statePayload.isOnline()) {
                                                logger.debug("Sparkplug Host {} is ONLINE [{}, {}]", hostId, clientId, ip);
                                                tracker.handleHostOnline(topicName, hostId, clientId, ip, received);
                                            } else {
                                                logger.debug("Sparkplug Host {} is OFFLINE [{}, {}]", hostId, clientId, ip);
                                                tracker.handleHostOffline(topicName, hostId, clientId, ip, received);
                                            }
                                        } catch ( Exception e) {
                                            // No return follows a parse failure, but onPublish
                                            // ignores STATE messages, so the only effect is this
                                            // log line.
                                            logger.error("Invalid STATE publish payload '{}' [{}, {}], ignoring", new String(payload), clientId, ip);
                                        }
                                    }
                                } else {
                                    // A null or zero-length STATE payload carries no state to
                                    // apply and is ignored.
                                    logger.warn("Invalid STATE publish payload from client {}, ignoring", clientId);
                                    return;
                                }
                                break;
                            default:
                                logger.warn("Ignoring message on unknown Sparkplug topic {}", topic);
                                return;
                        }
                        
                        // Now handle the post-processing of a successful publish 
                        onPublish(info, topic, type, payloadContext);
                    });
                } else {
                    logger.trace("Ignoring non-sparkplug PUBLISH");
                }
            }
        } else {
            logger.trace("Sparkplug Manager disabled, ignoring PUBLISH");
        }
    }
    
    @Override
    public void notifyOutboundPublish(ClientInfo info, Publish publish) {
        notifyOutboundPublish(info, publish.getTopicName(), publish.getFlags().getQos(), publish.getPayload(), publish.getFlags().isRetain());
    }

    @Override
    public void notifyOutboundPublish(ClientInfo info, String topic, int qos, byte[] payload, boolean retained) {
        // Outbound publishes are only logged; tracker state changes only on inbound traffic.
        if (config.enabled()) {
            logger.debug("PUBLISH to client {} on topic {}", info.toDiplayString(), topic);
            if (topic.startsWith("spBv1.0") || topic.startsWith("STATE")) {
                logger.trace("Sparkplug publish on topic prefix {}", "spBv1.0");
            }
        } else {
            logger.trace("Sparkplug Manager disabled, ignoring PUBLISH");
        }
    }

    @Override
    public void notifySubscribe(ClientInfo info, Subscribe subscribe) {
        if (config.enabled()) {
            String subs = subscribe.getTopicFilters().stream()
                .map(Object::toString)
                .collect(Collectors.joining(", "));
            logger.debug("SUBSCRIBE from client {} on topics {}", info.toDiplayString(), subs);
            subscribe.getTopicFilters().stream().forEach(filter -> {
                logger.debug("SUBSCRIBE from client {} on topic {}", info.toDiplayString(), filter);
                // Ignore wildcard subscriptions at the Host ID level of the STATE topic
                if (isValidHostSub(filter.getTopic())) {
                    // This branch is reached only for filters starting with spBv1.0/STATE/ that
                    // are not a bare wildcard.
                    executor.execute(() -> {
                        String[] splitTopic = TopicUtil.getSplitTopic(filter.getTopic());
                        // For example, spBv1.0/STATE/host1 splits into three segments with STATE
                        // second, so host1 is recorded as subscribed by this client. A longer
                        // filter such as spBv1.0/STATE/host1/x is warned about and ignored.
                        if (splitTopic.length == 3 && "STATE".equals(splitTopic[1])) {
                            String hostId = splitTopic[2];
                            tracker.handleHostSubscription(info.getClientId(), hostId, filter.getTopic());
                        } else {
                            logger.warn("Cannot process unknown Host subscription on topic {} for client {}", filter, info.getClientId());
                        }
                    });
                } else if (isValidLegacyHostSub(filter.getTopic())) {
                    executor.execute(() -> {
                        String[] splitTopic = TopicUtil.getSplitTopic(filter.getTopic());
                        // For example, STATE/host1 gives two segments and host1 is taken as the
                        // host id. A filter such as STATE/host1/# passes the prefix check but has
                        // three segments, so it ends up in the warning branch.
                        if (splitTopic.length == 2 && "STATE".equals(splitTopic[0])) {
                            String hostId = splitTopic[1];
                            tracker.handleHostSubscription(info.getClientId(), hostId, filter.getTopic());
                        } else {
                            logger.warn("Cannot process unknown Host subscription on topic {} for client {}", filter, info.getClientId());
                        }
                    });
                } else {
                    logger.debug("Ignoring invalid Host sub: {}", filter.getTopic());
                }
            });
        } else {
            logger.trace("Sparkplug Manager disabled, ignoring SUBSCRIBE");
        }
    }

    @Override
    public void notifyUnsubscribe(ClientInfo info, Unsubscribe unsubscribe) {
        // Unsubscribes are only logged; no host subscription is removed from the tracker here.
        if (config.enabled()) {
            String subs = unsubscribe.getTopicFilters().stream()
                .map(Object::toString)
                .collect(Collectors.joining(", "));
            logger.debug("UNSUBSCRIBE from client {} on topic {}", info.toDiplayString(), subs);
        } else {
            logger.trace("Sparkplug Manager disabled, ignoring UNSUBSCRIBE");
        }
    }

    @Override
    public void notifyConnect(ClientInfo info, Connect connect) {
        if (config.enabled()) {
            logger.debug("CONNECT from client {}", info.toDiplayString());
            // Clients connecting without a will topic are not checked; only a non-empty will topic
            // is validated.
            if (info.getWillTopic() != null && !info.getWillTopic().isEmpty()) {
                if (!isValidWillTopic(info.getWillTopic())) {
                    // The alert names the client id from the CONNECT packet and the will topic it
                    // registered.
                    alertService.handleAlert(new ChariotAlert(SparkplugAlertType.SPARKPLUG_NONCOMPLIANT_LWT_TOPIC.name(), new Date().getTime(), StringUtils.join(new String[]{"Client '", connect.getClientId(), "' connected with noncompliant LWT Topic: ", info.getWillTopic()})));
                }
            }
        } else {
            logger.trace("Sparkplug Manager disabled, ignoring CONNECT");
        }
    }

    @Override
    public void notifyDisconnect(ClientInfo info, String message) {
        if (config.enabled()) {
            logger.debug("DISCONNECT from client {} due to {}", info.toDiplayString(), message);
        } else {
            logger.trace("Sparkplug Manager disabled, ignoring DISCONNECT");
        }
    }
    
    // Determine if the tracker is running in lite mode
    private boolean isLiteMode() {
        // Lite mode comes from the current config, so a modified configuration changes the result
        // for the next call.
        return SparkplugTrackerMode.LITE.equals(config.mode());
    }
    
    // Is the topic a valid legacy STATE topic?
    private boolean isValidLegacyHostSub(String topic) {
        // True for filters starting with STATE other than exactly STATE/# or STATE/+. The segment
        // count is checked later on the executor thread.
        return ((!topic.equals(LEGACY_HOST_SUB_MULTI) && !topic.equals(LEGACY_HOST_SUB_SINGLE)) && topic.startsWith("STATE"));
    }
        
    //Is the topic a valid STATE topic?
    private boolean isValidHostSub(String topic) {
        // True for filters starting with "spBv1.0/STATE/" other than the two bare wildcards. A
        // filter such as STATE/host1 fails here and is then tried by the legacy check.
        return ((!topic.equals(HOST_SUB_MULTI) && !topic.equals(HOST_SUB_SINGLE)) && topic.startsWith(SPARKPLUG_B_HOST_TOPIC_PARTIAL));
    }
    
    // Is the topic a valid Will Topic?
    private boolean isValidWillTopic(String topicStr) {
        // The result stays false unless one of the two accepted shapes matches, including when the
        // topic cannot be parsed.
        boolean ret = false;
        try {
            String[] splitTopic = TopicUtil.getSplitTopic(topicStr);
            // Four segments must parse to an NDEATH in the spBv1.0 or spAv1.0 namespace; for
            // example, spBv1.0/G1/NDEATH/E1 passes and spBv1.0/G1/NDATA/E1 does not.
            if (splitTopic.length == 4) {
                Topic topic = TopicUtil.parseTopic(splitTopic);
                if (("spBv1.0".equals(topic.getNamespace()) || "spAv1.0".equals(topic.getNamespace())) && topic.getType() == MessageType.NDEATH) {
                    ret = true;
                }
            } else if (splitTopic.length == 2 && "STATE".equals(splitTopic[0])) {
                // Any two-segment topic starting with STATE, such as STATE/host1, is accepted as a
                // host will topic.
                ret = true;
            } 
        } catch (SparkplugParsingException e) {
            logger.warn("Failed to parse Will Topic: {}", topicStr);
        }
        return ret;
    }
    
    private List<String> getPermissionList() {
        // Lists the same five strings that permissionMap holds, for registration with the
        // permission service in activate.
        List<String> permissionList = new ArrayList<>();
        permissionList.add(PERMISSION_READ);
        permissionList.add(PERMISSION_CREATE);
        permissionList.add(PERMISSION_UPDATE);
        permissionList.add(PERMISSION_DELETE);
        permissionList.add(PERMISSION_ACTION);
        return permissionList;
    }
    
    // Checks for Edge Node collisions, raising an alert on a collision
    private void checkCollision(EdgeNodeDescriptor descriptor, ClientInfo clientInfo) {
        // Reads the status left by the previous birth, before the tracker records the new one.
        EdgeStatus status = tracker.getEdgeStatus(descriptor);
        // A collision requires the node to be online under a different client id. The same client
        // rebirthing, or a birth after the node went offline, raises no alert.
        if (status != null && status.isOnline() && !status.getClientId().equals(clientInfo.getClientId())) {
            ChariotAlert alert = new ChariotAlert(SparkplugAlertType.SPARKPLUG_GROUP_EDGE_COLLISION.name(),new Date().getTime(),  
                    StringUtils.join(new String[]{"Collision detected for Edge Node '", descriptor.getDescriptorString(), "' and clients ", clientInfo.toLogString(), " and [", status.getClientId(), ", ", status.getIpAddress(), "]"}));
            alertService.handleAlert(alert);
        }        
    }
    
    // Track publish after successful processing of the message
    private void onPublish(ClientInfo info, Topic topic, MessageType messageType, SparkplugPayloadContext payloadContext) {
        // Ignore STATE PUBLISH messages
        if (MessageType.STATE.equals(messageType)) {
            // STATE messages carry no group or edge node, so there is nothing to count against an
            // EdgeStatus.
            return;
        }
        
        // Check for host rebirth requests in NCMD PUBLISHes
        if (MessageType.NCMD.equals(messageType) && !isLiteMode()) {
            try {
                // The NCMD's sender is looked up as a host by client id; that client must have
                // been registered through a STATE publish or subscription. Commands from other
                // clients are not counted.
                HostStatus hostStatus = tracker.getHostStatusByClientId(info.getClientId());
                if (hostStatus != null) {
                    // Decode the message
                    if (!payloadContext.isDecoded()) {
                        // Nothing decoded the payload earlier when the NCMD case skipped decoding,
                        // so it is decoded here without a metric data type map.
                        payloadContext.decode(null);
                    }
                    // Loop through the metrics and determine if this is a Rebirth request
                    for (Metric metric : payloadContext.getDecompressedPayload().getMetrics()) {
                        // Each metric named "Node Control/Rebirth" adds one to the host's count,
                        // so a payload carrying it twice counts twice.
                        if ("Node Control/Rebirth".equals(metric.getName())) {
                            hostStatus.incRebirthsRequested();
                        }
                    }
                } else {
                    logger.debug("Host status not found for client ID {}", info.getClientId());
                }
            } catch (Exception e) {
                logger.warn("Failed to decode NCMD payload", e);
            }
        }

        // Grab the Edge Status
        EdgeNodeDescriptor descriptor = new EdgeNodeDescriptor(topic.getGroupId(), topic.getEdgeNodeId());
        // Re-read after the switch so that statistics apply to the status the tracker now holds,
        // including one just created by a birth.
        EdgeStatus status = tracker.getEdgeStatus(new EdgeNodeDescriptor(topic.getGroupId(), topic.getEdgeNodeId()));
        
        // If the EdgeStatus exists, deal with compression sampling
        if (status != null && !isLiteMode()) {
            // Any failure in decoding, sampling or trackMessage is logged and stops statistics for
            // this message only.
            try {
                
                // Handle compression sampling, if applicable
                if (!payloadContext.isDecoded()) {
                    // Decoding here covers cases the switch left undecoded, such as births, whose
                    // decoding happens inside the tracker if at all.
                    payloadContext.decode(null);
                }
                // A sample is taken only when sampling was started for this node through the
                // sampleCompression action and the payload's uuid is "SPBV1.0_COMPRESSED".
                if ("SPBV1.0_COMPRESSED".equals(payloadContext.getDecodedPayload().getUuid()) && status.isSamplingCompression()) {
                    // The ratio is the received length divided by the length of the same payload
                    // re-encoded without compression, folded into a running mean. For example, 400
                    // bytes against 1000 gives 0.4; with 2 prior samples averaging 0.5 the new
                    // average is (2*0.5+0.4)/3, about 0.467.
                    long samples = status.getSampledCount();
                    double averageCompression = status.getAverageCompression();
                    SparkplugBPayload spBPayload = payloadContext.getDecompressedPayload();
                    byte[] noCompPayload = CirrusSparkplugUtil.encodePayload(spBPayload, true, false);
                    double noCompLength = noCompPayload.length;
                    double compLength = payloadContext.getPayload().length;
                    double compression =  compLength / noCompLength;
                    double newAverage = (samples * averageCompression + compression) / (samples + 1);
                    status.incrementSampledCount();
                    status.setAverageCompression(newAverage);
                    logger.debug("Calculated compression for {} is [comp: {}, no comp: {}, ratio: {}], new average of {} samples is {}", descriptor.getDescriptorString(), compLength, noCompLength, compression, status.getSampledCount(), status.getAverageCompression());
                }
                // Statistics use the decompressed metrics but the size as received on the wire, so
                // a compressed message counts at its compressed size.
                trackMessage(info, status, topic.getDeviceId(), messageType, payloadContext.getDecompressedPayload(), payloadContext.getPayload().length);
            } catch (Exception e) {
                logger.warn("Failed to decode payload", e);
            }
        } else {
            logger.debug("Edge Node status not found for {}", descriptor.getDescriptorString());
        }
    }

    // Manage the statistics tracking of various Sparkplug payload stats 
    private void trackMessage(ClientInfo info, EdgeStatus edgeStatus, String deviceId, MessageType type, SparkplugBPayload payload, int payloadSize) {
        // Grab the device status, if applicable
        DeviceStatus deviceStatus = deviceId != null ? edgeStatus.getDeviceStatus(deviceId) : null;
        
        // Update max message size
        edgeStatus.updateMaxMessageSize(payloadSize);
        // The node's maximum size covers every message for the node, device messages included; the
        // device maximum covers only that device's messages.
        if (deviceStatus != null) {
            deviceStatus.updateMaxMessageSize(payloadSize);
        }
        
        // Types not listed here, such as NDEATH and DDEATH, only update the maximum message sizes
        // above.
        switch (type) {
            // A node birth must carry seq 0, which resets the sequence so the next message is
            // expected to be 1. Any other value raises a sequence alert. The birth also resets the
            // session counters and records the node's template definitions.
            case NBIRTH:
                // Validate and track SEQ NUM 
                if (payload.getSeq() != null && payload.getSeq() == 0L) {
                    edgeStatus.setLastSeqNumber(payload.getSeq());
                } else {
                    generateSeqNumAlert(payload.getSeq(), edgeStatus, type);
                }
                // Record the number of metrics in the last ONLINE session
                edgeStatus.setMetricsCount(Long.valueOf(payload.getMetricCount()));
                // Clear the historical metric count
                edgeStatus.clearSessionHistoricalMetrics();
                // Track the size of the NBIRTH
                edgeStatus.setBirthPayloadSize(payloadSize);
                // Extract, track, and check template definitions
                trackTemplates(payload);
                break;
            case NCMD:
            case DCMD:
                // Validate SEQ NUM
                if (payload.getSeq() != null) {
                    // Commands without a seq are not checked, while a command carrying any seq
                    // value raises a sequence alert.
                    generateSeqNumAlert(payload.getSeq(), edgeStatus, type);
                }
                for (Metric metric : payload.getMetrics()) {
                    if ("Node Control/Rebirth".equals(metric.getName())) {
                        // Rebirth requests are counted on the HostStatus in onPublish
                    }
                }
                break;
            case DBIRTH:
                // A device birth continues the node's sequence instead of restarting it, so it is
                // checked like data messages.
                trackSeqNumber(edgeStatus, type, payload);
                
                // Per-device counters are reset only when the tracker knows the device; otherwise
                // only the node-level sequence check above applies.
                if (deviceStatus != null) {
                    // Record the number of metrics in the last ONLINE session for the device
                    deviceStatus.setMetricsCount(Long.valueOf(payload.getMetricCount()));
                    // Clear the historical metrics count for the device
                    deviceStatus.clearSessionHistoricalMetrics();
                    // Track the size of the DBIRTH
                    deviceStatus.setBirthPayloadSize(payloadSize);
                } else {
                    logger.warn("Device status not found for {},{}/{}", edgeStatus.getGroupId(), edgeStatus.getEdgeNodeId(), deviceId);
                }
                break;
            case NDATA:
                // Validate SEQ NUM, increment historical 
                trackSeqNumber(edgeStatus, type, payload);
                // Check if any metrics are historical and track the count
                payload.getMetrics().stream().forEach(metric -> {
                    if (metric.isHistorical()) {
                        edgeStatus.incHistoricalMetrics(1);
                    }
                });
                break;
            case DDATA: 
                // Validate SEQ NUM, increment historical
                trackSeqNumber(edgeStatus, type, payload);
                // Check if any metrics are historical and track the count
                if (deviceStatus != null) {
                    payload.getMetrics().stream().forEach(metric -> {
                        if (metric.isHistorical()) {
                            deviceStatus.incHistoricalMetrics(1);
                        }
                    });
                } else {
                    logger.debug("Device status not found for {},{}/{}", edgeStatus.getGroupId(), edgeStatus.getEdgeNodeId(), deviceId);
                }
                break;
            case NRECORD:
            case DRECORD:
                // Validate SEQ NUM
                trackSeqNumber(edgeStatus, type, payload);
                break;
        }
    }
    
    // Track the SEQ NUM of the message and create alert on out of sequence.
    private void trackSeqNumber(EdgeStatus status, MessageType messageType, SparkplugBPayload payload) {
        //valid seqNum is the previous, +1 or, if it's 0, the previous seqNum is 255        
        if ((payload.getSeq() == (status.getLastSeqNumber()+1)) || ((payload.getSeq() == 0) && (status.getLastSeqNumber() == 255))) {
            // For example, a last value of 41 accepts 42 and a last value of 255 accepts 0. A last
            // value of 41 rejects 43 with an alert and keeps 41 stored, so later messages are
            // compared against 41 until one matches.
            status.setLastSeqNumber(payload.getSeq());
        } else {
            generateSeqNumAlert(payload.getSeq(), status, messageType);
        }
    }
    
    // Retrieve templates defined in the metrics and track/validate them:
    private void trackTemplates(SparkplugBPayload payload){
        // Any failure while sorting or comparing is logged, and definitions after the failing one
        // in this birth are not tracked.
        try {
            // Only template metrics flagged as definitions are added to the graph; instances and
            // ordinary metrics go to the separate list.
            TemplateGraph templateGraph =new TemplateGraph();
            List<Metric> metrics = new ArrayList<Metric>();
            //sort templates
            for (Metric metric: payload.getMetrics()) {
                if (MetricDataType.Template.equals(metric.getDataType()) && ((Template)metric.getValue()).isDefinition()){
                    templateGraph.addNode(metric);
                    continue;
                }
                metrics.add(metric);
            }
            // Definitions are processed in the order TemplateGraph.sort returns them.
            List<Metric> sortedTemplateDefinitions = templateGraph.sort();
            for(Metric templateMetric:sortedTemplateDefinitions) {
                Template template=(Template) templateMetric.getValue();
                // Definitions are shared across all edge nodes by metric name, so two nodes
                // defining the same template name are compared with each other.
                TrackableTemplateDefinition templateDefinition =tracker.getTemplateDefinition(templateMetric.getName());
                //Verify we have not seen this before
                if (templateDefinition!=null)
                {
                    //Log the template definition
                    logger.debug("Tracking Template: {}",templateMetric.getName());
                    if(logger.isTraceEnabled()) {
                        template.getMetrics().forEach(m -> logger.trace("Tracking Template metric={}",m));
                    }
                    //does it match
                    if (!templateDefinition.equals(new TrackableTemplateDefinition(templateMetric.getName(), template)))
                    {
                        // The first definition seen stays stored; a differing one only raises an
                        // alert and is not recorded.
                        alertService.handleAlert(new ChariotAlert(SparkplugAlertType.SPARKPLUG_TEMPLATE_DEF_COLLISION.name(),new Date().getTime(),
                                StringUtils.join(new String[]{"Template definition collision for: '",templateMetric.getName(),"'."})));
                        continue;
                    }
                }else {
                    templateDefinition = new TrackableTemplateDefinition(templateMetric.getName(),template);
                    // The first sighting of a name becomes the reference that later births are
                    // compared against.
                    tracker.addTemplateDefinition(templateMetric.getName(), templateDefinition);
                }
            }
        }catch (Exception e) {
           logger.error("Failed to track templates",e);
        }
        
        
        
    }

    // Set the generation of an SEQ NUM alert for this edge node to the alert service
    private void generateSeqNumAlert(long seqNum, EdgeStatus edgeStatus, MessageType messageType) {
        // The alert text puts the edge node descriptor first, then the rejected seq and the
        // message type, for example "G1/E1 - Invalid seq:43 for the NDATA message."
        EdgeNodeDescriptor descriptor = new EdgeNodeDescriptor(edgeStatus.getGroupId(), edgeStatus.getEdgeNodeId());
        alertService.handleAlert(new ChariotAlert(SparkplugAlertType.SPARKPLUG_SEQ_NUM_ERROR.name(), new Date().getTime(), StringUtils.join(new Object[] { descriptor, " - Invalid seq:", seqNum, " for the ", messageType, " message."})));
    }
    
    // Set the generation of a compression warning alert for this edge node to the alert service
    private void generateCompressionAlert(EdgeStatus edgeStatus) {
        EdgeNodeDescriptor descriptor = new EdgeNodeDescriptor(edgeStatus.getGroupId(), edgeStatus.getEdgeNodeId());
        // The average is rounded to at most three decimals for the alert text, so 1.23456 is shown
        // as 1.235.
        String avgCompression = new DecimalFormat("#.###").format(edgeStatus.getAverageCompression());
        
        alertService.handleAlert(new ChariotAlert(SparkplugAlertType.SPARKPLUG_COMPRESSION_WARNING.name(), new Date().getTime(), StringUtils.join(new Object[] { descriptor, " - Compression warning: ", avgCompression, " average compression ratio detected" })));
    }
    
    /* Sparkplug REST Service Methods */
    
    // Retrieve and validate the EdgeNodeDescriptor from the passed parameters
    private EdgeNodeDescriptor getEdgeNodeDescriptor(Map<String,String> params) throws InvalidArgumentCirrusException {
        // Both ids are required and non-empty; edgeNodeId is checked first, so when both are
        // missing the error names edgeNodeId.
        String edgeNodeId = params.get(PARAM_EDGE_NODE_ID);
        String groupId = params.get(PARAM_GROUP_ID);
        verifyParam(PARAM_EDGE_NODE_ID, edgeNodeId);
        verifyParam(PARAM_GROUP_ID, groupId);
        return new EdgeNodeDescriptor(groupId, edgeNodeId);
    }
    
    @Override
    public List<String> getPatterns() {
        // Requests under /sparkplug/ reach this handler, and the remaining path arrives as path
        // tokens.
        return Arrays.asList(PATTERN);
    }

    @Override
    public String getAlias() {
        return DOMAIN;
    }

    @Override
    public boolean isCollection() {
        // Reported as not a collection, so each path token names a resource handled explicitly in
        // read and delete.
        return false;
    }

    @Override
    public Map<String, Set<String>> getPropertyFilters() {
        return null;
    }

    @Override
    public List<String> getVersions() {
        return ChariotRequestVersion.getSupportedVersions();
    }

    @Override
    public ChariotResponse read(ChariotRequest request) throws CirrusException {
        // Authorization runs before the enabled check, so a caller without read permission is
        // refused even while the component is disabled.
        AuthUtils.authorize(PERMISSION_READ);
        
        if (config.enabled()) {
            String[] pathTokens = request.getPathTokens();
            if (pathTokens == null || pathTokens.length == 0) {
                throw new InvalidArgumentCirrusException(StringUtils.join(new String[]{"Invalid request path ", request.getServletPath()}));
            }
            // Exactly one token is accepted; for example, /sparkplug/edges/x is rejected as an
            // invalid path.
            if (pathTokens.length != 1) {
                throw new InvalidArgumentCirrusException(StringUtils.join(new String[]{"Invalid request path ", request.getServletPath()}));
            } else {
                Map<String, String> params = request.getParameters();
                // Paging applies only when limit or offset is present; then limit defaults to
                // Integer.MAX_VALUE and offset to 0. For example, ?limit=10&offset=20 returns the
                // 21st to 30th entries.
                boolean isPaging = params.containsKey("limit") || params.containsKey("offset");
                Integer limit = request.getLimit(Integer.MAX_VALUE);
                Integer offset = request.getOffset(0);
                // Filter parameters are honoured only in the paged branches; an unpaged request
                // returns the full list whatever filter it carries.
                ResourceFilterParams filter = ResourceFilterParams.getFilterParams(params);
                
                if (PATTERN_HOSTS.equals(pathTokens[0])) {
                    if (isPaging) {
                        if (filter != null) {
                            return new ChariotResponse(true, null, tracker.getHostsFilteredResponse(limit, offset, filter.getName(), filter.getMatch()));
                        } else {
                            return new ChariotResponse(true, null, tracker.getHostsResponse(limit, offset));
                        }
                    } else {
                        // Without paging parameters, the plain host collection is returned rather
                        // than a paged response object.
                        return new ChariotResponse(true, null, tracker.getHosts());
                    }
                } else if (PATTERN_EDGES.equals(pathTokens[0])) {
                    if (isPaging) {
                        if (filter != null) {
                            return new ChariotResponse(true, null, tracker.getEdgeNodesFilteredResponse(limit, offset, filter.getName(), filter.getMatch()));
                        } else {
                            return new ChariotResponse(true, null, tracker.getEdgeNodesResponse(limit, offset));
                        }
                    } else {
                        return new ChariotResponse(true, null, tracker.getEdgeNodes());
                    }
                } else if (PATTERN_STATUS.equals(pathTokens[0])) {
                    // The status resource takes no parameters and is independent of paging.
                    return new ChariotResponse(true, null, tracker.getStatus());
                } else if (PATTERN_NBIRTH.equals(pathTokens[0])) {
                    // Stored birth, LWT and device birth payloads are refused in lite mode before
                    // any parameter is checked.
                    if (isLiteMode()) {
                        throw new CirrusException(CirrusErrorCode.FORBIDDEN, "Node birth payloads are unavailable while lite mode is enabled");
                    } else {
                        // The node is identified by the groupId and edgeNodeId query parameters,
                        // both required.
                        EdgeNodeDescriptor descriptor = getEdgeNodeDescriptor(request.getParameters());
                        return new ChariotResponse(true, null, tracker.getNodeBirth(descriptor));
                    }
                } else if (PATTERN_LWT.equals(pathTokens[0])) {
                    if (isLiteMode()) {
                        throw new CirrusException(CirrusErrorCode.FORBIDDEN, "LWT payloads are unavailable while lite mode is enabled");
                    } else {
                        EdgeNodeDescriptor descriptor = getEdgeNodeDescriptor(request.getParameters());
                        return new ChariotResponse(true, null, tracker.getNodeLwt(descriptor));
                    }                    
                } else if (PATTERN_DBIRTH.equals(pathTokens[0])) {
                    if (isLiteMode()) {
                        throw new CirrusException(CirrusErrorCode.FORBIDDEN, "Device birth payloads are unavailable while lite mode is enabled");
                    } else {
                        // Device births need the node ids plus a deviceId; a missing deviceId is
                        // rejected, but an empty one is passed to the tracker as-is.
                        EdgeNodeDescriptor descriptor = getEdgeNodeDescriptor(params);
                        String deviceId = params.get(PARAM_DEVICE_ID);
                        if (deviceId == null) {
                            throw new InvalidArgumentCirrusException("Missing 'deviceId' parameter");
                        }
                        return new ChariotResponse(true, null, tracker.getDeviceBirth(descriptor, deviceId));
                    }
                } 
                
                // If we get here, it's an invalid resource
                throw new InvalidArgumentCirrusException(StringUtils.join(new String[]{"Invalid request path ", request.getServletPath()}));
            }
        } else {
            throw new CirrusException(CirrusErrorCode.FORBIDDEN, "Sparkplug Management disabled");
        }
    }

    @Override
    public ChariotResponse delete(ChariotRequest request) throws CirrusException {
        // Requires delete permission even before the enabled check, as read does.
        AuthUtils.authorize(PERMISSION_DELETE);
        
        if (config.enabled()) {
            String[] pathTokens = request.getPathTokens();
            if (pathTokens == null || pathTokens.length != 1) {
                throw new InvalidArgumentCirrusException(StringUtils.join(new String[]{"Invalid request path ", request.getServletPath()}));
            } else {
                Map<String, String> params = request.getParameters();
                
                if (PATTERN_HOSTS.equals(pathTokens[0])) {
                    ResourceFilterParams filter = ResourceFilterParams.getFilterParams(params);
                    // A filter takes precedence: when filter parameters are present, every
                    // matching host is removed and only the count is returned; otherwise exactly
                    // one host is removed, by state topic.
                    if (filter != null) {
                        Integer removedCount = tracker.removeHosts(filter.getName(), filter.getMatch());
                        return new ChariotResponse(true, StringUtils.join(new Object[] {"Deleted ", removedCount, " Hosts"}),null);
                    } else {
                        String hostStateTopic = params.get(PARAM_STATE_TOPIC);
                        if (hostStateTopic == null) {
                            throw new InvalidArgumentCirrusException("Missing '" + PARAM_STATE_TOPIC + "' parameter ");
                        }
                        // Hosts are keyed by their state topic, so the same host id under the
                        // legacy and the spBv1.0 STATE topic are separate entries.
                        HostStatus deletedHostStatus = tracker.removeHost(hostStateTopic);
                        if (deletedHostStatus != null) {
                            return new ChariotResponse(true, null, deletedHostStatus);
                        } else {
                            throw new CirrusException(CirrusErrorCode.NOT_FOUND, "Host with state topic " + hostStateTopic + " not found");
                        }
                    }
                } else if (PATTERN_EDGES.equals(pathTokens[0])) {
                    ResourceFilterParams filter = ResourceFilterParams.getFilterParams(params);
                    if (filter != null) {
                        // Bulk removal returns only the number removed, not the removed entries.
                        Integer removedCount = tracker.removeEdgeNodes(filter.getName(), filter.getMatch());
                        return new ChariotResponse(true, StringUtils.join(new Object[] {"Deleted ", removedCount, " Edge Nodes"}),null);
                    } else {
                        EdgeNodeDescriptor descriptor = getEdgeNodeDescriptor(params);
                        // Edge nodes are keyed by the descriptor string built from groupId and
                        // edgeNodeId.
                        EdgeStatus deletedEdgeStatus = tracker.removeEdgeNode(descriptor.getDescriptorString());
                        if (deletedEdgeStatus != null) {
                            return new ChariotResponse(true, null, deletedEdgeStatus);
                        } else {
                            throw new CirrusException(CirrusErrorCode.NOT_FOUND, "Edge Node " + descriptor.getDescriptorString() + " not found");
                        }
                    }
                } else {
                    throw new InvalidArgumentCirrusException(StringUtils.join(new String[]{"Invalid request path ", request.getServletPath()}));
                }
            }
        } else {
            throw new CirrusException(CirrusErrorCode.FORBIDDEN, "Sparkplug Management disabled");
        }
    }

    @Override
    public ChariotResponse create(ChariotRequest request) throws CirrusException {
        // Creation and update are not offered; tracker entries appear only through Sparkplug
        // traffic.
        throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
    }
    
    @Override
    public ChariotResponse update(ChariotRequest request) throws CirrusException {
        throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
    }

    @Override
    public ChariotResponse action(ChariotRequest request) throws CirrusException {
        // Every action needs the action permission; the action name then selects one of four
        // branches.
        AuthUtils.authorize(PERMISSION_ACTION);
        
        String action = request.getAction();
        
        // Handle the 'delete' action, if applicable
        if (ACTION_DELETE.equals(action)) {
            // The delete action reads its resource from the first path token and any further
            // tokens are ignored, unlike the REST delete, which requires exactly one.
            String pathTokens[] = request.getPathTokens();
            if (pathTokens == null || pathTokens.length == 0) {
                throw new InvalidArgumentCirrusException(StringUtils.join(new String[]{"Invalid request path ", request.getServletPath()}));
            }
            
            // Bulk deletion takes its lists from the request body rather than from query
            // parameters.
            Map<String, Object> data = request.getAndValidateRequestData();
            if (PATTERN_HOSTS.equals(pathTokens[0])) {
                if (!data.containsKey(PARAM_STATE_TOPICS)) {
                    throw new InvalidArgumentCirrusException("Invalid request data, missing '"+PARAM_STATE_TOPICS+"'");
                }
                
                // stateTopics is expected to be a list of strings; each entry is removed on its
                // own, and missing ones are logged and left out of the result.
                List<String> stateTopics = (List<String>)data.get(PARAM_STATE_TOPICS);
                List<String> deletedHosts = new ArrayList<>();
                
                for (String stateTopic : stateTopics) {
                    HostStatus status = tracker.removeHost(stateTopic);
                    if (status != null) {
                        logger.info("Successfully deleted Host with state topic {}", stateTopic);
                        // The response lists only the state topics that were actually removed.
                        deletedHosts.add(status.getStateTopic());
                    } else {
                        logger.info("Failed to delete Host with state topic {}", stateTopic);
                    }
                }
                
                return new ChariotResponse(true, null, deletedHosts);
                
            } else if (PATTERN_EDGES.equals(pathTokens[0])) {
                // Edge nodes are named by descriptor strings in edgeNodeDescriptors, the same keys
                // the tracker uses in removeEdgeNode.
                List<String> edgeNodeIds = (List<String>)data.get(PARAM_EDGE_NODE_DESCRIPTORS);
                List<String> deletedEdgeNodes = new ArrayList<>();
                
                for (String edgeNodeId : edgeNodeIds) {
                    EdgeStatus status = tracker.removeEdgeNode(edgeNodeId);
                    if (status != null) {
                        logger.info("Successfully deleted Edge Node {}", edgeNodeId);
                        // The returned strings come from the removed statuses, so they use the
                        // tracker's own descriptor format.
                        deletedEdgeNodes.add(status.getDesriptor().getDescriptorString());
                    } else {
                        logger.info("Failed to delete Edge Node {}", edgeNodeId);
                    }
                }
                
                return new ChariotResponse(true, null, deletedEdgeNodes);
                
            } else {
                throw new InvalidArgumentCirrusException(StringUtils.join(new String[]{"Invalid request path ", request.getServletPath()}));
            }
        
        // Handle the 'sampleCompression' action, if applicable
        } else if (ACTION_SAMPLE_COMPRESSION.equals(action)) {
            // Sampling needs decoded payloads, so it is refused in lite mode.
            if (!isLiteMode()) {
                // Extract the required parameters from the request
                Map<String, String> params = request.getParameters();
                String durationString = params.get(PARAM_DURATION);
                verifyParam(PARAM_DURATION, durationString);
                // The duration is in seconds and is converted to milliseconds when the task is
                // scheduled.
                Long duration = Long.parseLong(durationString);
                EdgeNodeDescriptor descriptor = getEdgeNodeDescriptor(params);

                // Sampling can start only for an edge node the tracker already knows; unknown
                // nodes return not found.
                EdgeStatus status = tracker.getEdgeStatus(descriptor);
                if (status != null) {
                    TimerTask newTask = new CompressionTask(descriptor);
                    String key = descriptor.getDescriptorString();
                    TimerTask existingTask = samplingMap.get(key);
                    
                    // Restarting sampling for a node cancels the pending task, so only the newest
                    // task ends sampling and reports on the average.
                    if (existingTask != null) {
                        // Purge any existing compression sampling 
                        existingTask.cancel();
                    }
                    
                    // Counters are reset before the flag is set, so the first sample taken in
                    // onPublish starts a fresh average rather than mixing with a previous run.
                    status.setSampledCount(0L);
                    status.setSamplingCompression(true);
                    status.setAverageCompression(0.0);
                    
                    samplingMap.put(key, newTask);
                    logger.info("Starting compression sampling on {} for {} seconds", descriptor.getDescriptorString(), duration);
                    // Scheduled once, not repeated; for example, a duration of 30 fires the task
                    // after 30000 ms.
                    samplingTimer.schedule(newTask, duration * 1000L);
                    
                    return new ChariotResponse(true, "Sampling successfully started", null);
                } else {
                    throw new NotFoundCirrusException("Edge Node status not found");
                }
            } else {
                throw new CirrusException(CirrusErrorCode.FORBIDDEN, "Compression sampling unavailable while lite mode is enabled");
            }
        
        // Handle the 'requestRebirth' action, if applicable
        } else if (ACTION_REQUEST_REBIRTH.equals(action)) {
            // Extract the required parameters from the request
            Map<String, String> params = request.getParameters();
            // Both node ids are required; the rebirth command is addressed to that edge node.
            EdgeNodeDescriptor descriptor = getEdgeNodeDescriptor(params);

            EdgeStatus status = tracker.getEdgeStatus(descriptor);
            // When the tracker has no status for the node, nothing is published, yet the same
            // success response below is returned.
            if (status != null) {
                try {
                    // The command holds a single Boolean metric "Node Control/Rebirth" set to
                    // true, with the current time as timestamp.
                    SparkplugBPayload cmdPayload = new SparkplugBPayload.SparkplugBPayloadBuilder()
                        .setTimestamp(new Date())
                        .addMetric(new Metric.MetricBuilder("Node Control/Rebirth", MetricDataType.Boolean, true).createMetric())
                        .createPayload();
                    SparkplugBPayloadEncoder encoder = new SparkplugBPayloadEncoder();
                    byte[] payload = encoder.getBytes(cmdPayload, false);
                    // The NCMD topic is built for the node's group and edge node id, for example
                    // spBv1.0/G1/NCMD/E1.
                    String topic = new Topic("spBv1.0", descriptor, MessageType.NCMD).toString();
                    if (serverService != null) {
                    logger.debug("Publishing internal Rebirth request on topic: '{}'", topic);
                        // The command is injected into the server as an internal message with a
                        // "SPARKPLUG_PUB" publish context instead of coming from a connected
                        // client.
                        InternalMessage internalMessage = new InternalMessage(new Publish(new ControlPacketTypeFlags(false, false, 0), topic, payload, 0),  new PublishContext("SPARKPLUG_PUB", null, false));
                        serverService.publishMessage(internalMessage);
                    }
                } catch (SparkplugInvalidTypeException e) {
                    // Payload, packet and encoding failures are each reported to the caller as
                    // internal errors carrying the original message.
                    throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, e.getMessage());
                } catch (ControlPacketException e) {
                    throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, e.getMessage());
                } catch (IOException e) {
                    throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, e.getMessage());
                }
            }
            return new ChariotResponse(true, "Rebirth requested successfully", null);
        } else {
            // Else, leverage the action to create credentials
            Map<String, Object> resource = request.getDataObject();
            // The credential actions need a non-empty request body.
            if (resource == null || resource.isEmpty()) {
                throw new InvalidArgumentCirrusException("Invalid request data");
            }
            
            String username = (String) resource.get("username");
            String password = (String) resource.get("password");
     
            // Verify the username does not exist
            if (mqttUserService.trustedRead(username) != null) {
                throw new CirrusException(CirrusErrorCode.ALREADY_EXISTS, "MQTT Credential already exists");
            }
            
            // sparkplugIds is a list of maps holding groupId and optional edgeNodeId, used to
            // narrow the generated ACL topics.
            List<Map<String,Object>> groupEdgeList = (List<Map<String,Object>>)resource.get(PARAM_SPARKPLUG_IDS);
            String hostId = (String)resource.get(PARAM_HOST_ID);
            
            // The ACL starts empty and is filled by one of the two generators according to the
            // action name.
            Acl acl = new Acl.AclBuilder().build();
            if (ACTION_GEN_EDGE_CREDS.equals(action)) {                
                generateEdgeAcls(acl, hostId, groupEdgeList);
            } else if (ACTION_GEN_HOST_CREDS.equals(action)) {
                generateHostAcls(acl, hostId, groupEdgeList);
            } else {
                // This is reached only for action names outside all of the known branches.
                throw new InvalidArgumentCirrusException(StringUtils.join(new String[]{"Invalid request action ", action}));
            }
            
            // Create the credential
            String currentSubject = SecurityUtils.getSubject().getPrincipal().toString();
            // The credential stores the username, the password, the fixed account id "Chariot" and
            // the generated ACL.
            mqttUserService.trustedCreate(currentSubject, username, new ResourceValue().addField("username", username).addField("accountId", "Chariot").addField("password", password).addField("acl", acl));
            
            // Return a simple, generic success response
            return new ChariotResponse(true, "Credentials successfully created", null);
        }
    }
    
    // Generate the recommended set of ACLs for new Edge Node Credentials
    private void generateEdgeAcls(Acl acl, String hostId, List<Map<String,Object>> groupEdgeList) {
        // An edge node may subscribe to the legacy STATE topic of the named host, so it can follow
        // that host's online state.
        if (hostId != null && !hostId.isEmpty()) {
            acl.addSubscribeTopic(StringUtils.join(new String[] { "STATE", "/", hostId }));
        }
        
        // If the list is null or empty, use a more permissive ACL on the Sparkplug topic namespace
        if (groupEdgeList != null && !groupEdgeList.isEmpty()) {
            // Each entry narrows access: group plus edge node limits the client to that node's
            // topics, and a group alone allows any node in the group. Entries without a groupId
            // add nothing.
            for (Map<String, Object> map : groupEdgeList) {
                String groupId = (String) map.get(PARAM_GROUP_ID);
                String edgeNodeId = (String) map.get(PARAM_EDGE_NODE_ID);
                    
                if (groupId != null && edgeNodeId != null) {
                    logger.debug("Adding restrictive Edge Node ACLs for Group {} and Edge Node {}", groupId, edgeNodeId);
                    // For example, group G1 and edge node E1 give publish and subscribe on
                    // spBv1.0/G1/+/E1/#, matching every message type for that node and its
                    // devices.
                    acl.addPublishTopic(StringUtils.join(new String[] { "spBv1.0", "/", groupId, "/+/", edgeNodeId, "/#"}));
                    acl.addSubscribeTopic(StringUtils.join(new String[] { "spBv1.0", "/", groupId, "/+/", edgeNodeId, "/#"}));
                } else if (groupId != null) {
                    logger.debug("Adding restrictive Edge Node ACLs for Group {} and Edge Node {}", groupId, edgeNodeId);
                    // For example, group G1 alone gives spBv1.0/G1/+/#, which covers every message
                    // type and node in that group.
                    acl.addPublishTopic(StringUtils.join(new String[] { "spBv1.0", "/", groupId, "/+/#"}));
                    acl.addSubscribeTopic(StringUtils.join(new String[] { "spBv1.0", "/", groupId, "/+/#"}));
                } else {
                    logger.debug("Not adding Edge's Group-Edge ACLs if no Group or Edge Node is specified");
                }
            }
            // In the restricted case the node may also subscribe to the host's spBv1.0 STATE
            // topic.
            acl.addSubscribeTopic(StringUtils.join(new String[] { "spBv1.0", "/", "STATE", "/", hostId }));
        } else {
            logger.debug("Group-Edge List is empty");
            // With no list, the client may publish and subscribe anywhere under spBv1.0.
            acl.addSubscribeTopic(StringUtils.join(new String[] { "spBv1.0", "/#"}));
            acl.addPublishTopic(StringUtils.join(new String[] { "spBv1.0", "/#"}));
        }
    }
    
    // Generate the recommended set of ACLs for new Host Credentials
    private void generateHostAcls(Acl acl, String hostId, List<Map<String,Object>> groupEdgeList) {
        
        if (hostId != null && !hostId.isEmpty()) {
            // Legacy STATE topic ACL
            String legacyStateTopic = StringUtils.join(new String[] { "STATE", "/", hostId });
            // A host both publishes and watches its own legacy STATE topic, so it gets both rights
            // on it.
            acl.addPublishTopic(legacyStateTopic);
            acl.addSubscribeTopic(legacyStateTopic);
        }
        
        // If the list is null or empty, use a more permissive ACL on the Sparkplug topic namespace
        if (groupEdgeList != null && !groupEdgeList.isEmpty()) {
            for (Map<String, Object> map : groupEdgeList) {
                String groupId = (String) map.get(PARAM_GROUP_ID);
                String edgeNodeId = (String) map.get(PARAM_EDGE_NODE_ID);
                    
                // A host gets the same node-level topic pair as an edge node, both to receive the
                // node's messages and to send commands.
                if (groupId != null && edgeNodeId != null) {
                    logger.debug("Adding restrictive Host ACLs for Group {} and Edge Node {}", groupId, edgeNodeId);
                    acl.addSubscribeTopic(StringUtils.join(new String[] { "spBv1.0", "/", groupId, "/+/", edgeNodeId, "/#"}));
                    acl.addPublishTopic(StringUtils.join(new String[] { "spBv1.0", "/", groupId, "/+/", edgeNodeId, "/#"}));
                } else if (groupId != null) {
                    logger.debug("Adding restrictive Host ACLs for Group {} and Edge Node {}", groupId, edgeNodeId);
                    // A group-only entry grants spBv1.0/G1/# for group G1, without the
                    // message-type wildcard segment used for edge nodes.
                    acl.addPublishTopic(StringUtils.join(new String[] { "spBv1.0", "/", groupId, "/#"}));
                    acl.addSubscribeTopic(StringUtils.join(new String[] { "spBv1.0", "/", groupId, "/#"}));
                } else {
                    logger.debug("Not adding Host's Group-Edge ACLs if no Group or Edge Node is specified");
                }
            }
            // The host may publish and subscribe on its spBv1.0 STATE topic, for example
            // spBv1.0/STATE/host1.
            String hostTopic = StringUtils.join(new String[] { "spBv1.0", "/", "STATE", "/", hostId });
            acl.addPublishTopic(hostTopic);
            acl.addSubscribeTopic(hostTopic);
        } else {
            logger.debug("Group-Edge List is empty");
            // With no list, the host receives the same full spBv1.0 namespace access as an edge
            // node in the same case.
            acl.addSubscribeTopic(StringUtils.join(new String[] { "spBv1.0", "/#"}));
            acl.addPublishTopic(StringUtils.join(new String[] { "spBv1.0", "/#"}));
        }
    }
    
    // Verify the passed parameter has a non-null and non-empty value
    private void verifyParam(String param, String value) throws InvalidArgumentCirrusException {
        // Both null and empty strings are rejected with the same message, which names the
        // parameter.
        if (value == null || value.isEmpty()) {
            throw new InvalidArgumentCirrusException("Missing or invalid '" + param + "' parameter");
        }
    }
    
    /* Configuration Services Methods */
    
    @Override
    public String getHandlerId() {
        // Config handling uses the same "sparkplug" id as the REST alias.
        return DOMAIN;
    }

    @Override
    public String getPid() {
        return PID;
    }

    @Override
    public String getFilterId() {
        return FILTER_ID;
    }

    // No configuration property is filtered out.
    private static final Set<String> FILTERED_PROPS = new HashSet<>();
    private static final Map<String,ConfigPropertyType> configPropertyMap = new HashMap<>();
    static {
        // Only the enabled property is described, as a boolean.
        configPropertyMap.put("enabled", ConfigPropertyType.BOOLEAN);
    }

    @Override
    public Map<String, ConfigPropertyType> getPropertyTypeMap() {
        return configPropertyMap;
    }

    @Override
    public Set<String> getFilteredProperties() {
        return FILTERED_PROPS;
    }

    @Override
    public Map<String, Object> getFilterablePropertyMap() {
        // A new empty map is returned on each call; its @JsonFilter annotation ties it to the
        // filter registered under FILTER_ID.
        return new SparkplugConfigMap();
    }

    @Override
    public Map<PermissionAction, String> getPermissions() {
        return permissionMap;
    }
    
    // Jackson looks up the filter named "sparkplugFilter" when serializing this map, so that
    // filter must be supplied to the ObjectMapper that writes it.
    @JsonFilter(FILTER_ID)
    public class SparkplugConfigMap extends HashMap<String,Object> {
        private static final long serialVersionUID = 8454087103605572959L;
    }

    @Override
    public boolean allowWildcards() {
        // Wildcards are not allowed for this handler.
        return false;
    }
    
    /* Compression Timer Task Class */
    public class CompressionTask extends TimerTask {
        /**
         * Only the descriptor is kept; the status is looked up again when the task fires, since
         * the node may have been deleted in the meantime.
         */
        private EdgeNodeDescriptor descriptor;
                
        /**
         * The constructor is private, so tasks are created only by the sampleCompression action
         * inside this class.
         */
        private CompressionTask(EdgeNodeDescriptor descriptor) {
            this.descriptor = descriptor;
        }
        
        @Override
        public void run() {
            // Runs on the timer thread once the sampling duration ends; if the node was removed
            // meanwhile, nothing happens.
            EdgeStatus status = tracker.getEdgeStatus(descriptor);
            if (status != null) {
                logger.info("Ending compression sampling for {} with average compression of {}", descriptor.getDescriptorString(), status.getAverageCompression());
                status.setSamplingCompression(false);
                // An average above 1.0 means compressed payloads were, on average, larger than the
                // same payloads uncompressed; for example, 1200 bytes against 1000 gives 1.2 and
                // raises a compression alert.
                if (status.getAverageCompression() > 1.0) {
                    generateCompressionAlert(status);
                }
            }
        }
    }
}
