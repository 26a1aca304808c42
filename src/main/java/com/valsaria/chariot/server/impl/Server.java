/*
 * Runs an MQTT broker as an OSGi component and exposes its control surface over REST and a
 * configuration handler. Configuration and a persisted stopped flag decide whether the broker
 * starts. Starting builds a fresh session manager, the publish and packet handlers, a pool of
 * handler threads, and up to four connection listeners (plain TCP, TLS, WebSocket, secure
 * WebSocket), all sharing one received-packet queue. Starting also requires an active license.
 * Stopping tears these down in reverse dependency order. Activation, modification, deactivation,
 * license changes and explicit start/stop/restart all serialize on stateLock, and REST reads and
 * actions under the server alias call into the same start, stop and client methods.
 */
package com.valsaria.chariot.server.impl;

import com.valsaria.chariot.api.event.ClientConnectEvent;
import com.valsaria.chariot.api.event.ClientDisconnectEvent;
import com.valsaria.chariot.api.event.ServerStartEvent;
import com.valsaria.chariot.api.event.ServerStopEvent;
import com.valsaria.chariot.api.model.ChariotRequest;
import com.valsaria.chariot.api.model.ChariotRequestVersion;
import com.valsaria.chariot.api.model.ChariotResponse;
import com.valsaria.chariot.api.model.ConfigPropertyType;
import com.valsaria.chariot.api.model.PersistedResource;
import com.valsaria.chariot.api.model.ResourceFilterParams;
import com.valsaria.chariot.api.model.Response;
import com.valsaria.chariot.api.model.license.ILicenseStateChangeListener;
import com.valsaria.chariot.api.model.license.LicenseState;
import com.valsaria.chariot.api.model.license.State;
import com.valsaria.chariot.api.model.license.UsageMeterInfo;
import com.valsaria.chariot.api.service.IAlertService;
import com.valsaria.chariot.api.service.IAuthenticationCallback;
import com.valsaria.chariot.api.service.IAuthenticationService;
import com.valsaria.chariot.api.service.IAuthorizationService;
import com.valsaria.chariot.api.service.IChariotRequestHandler;
import com.valsaria.chariot.api.service.IConfigHandler;
import com.valsaria.chariot.api.service.ILicenseService;
import com.valsaria.chariot.api.service.IPermissionService;
import com.valsaria.chariot.api.service.IPersistenceService;
import com.valsaria.chariot.api.service.ISystemEventHandler;
import com.valsaria.chariot.api.service.ISystemService;
import com.valsaria.chariot.api.util.AuthUtils;
import com.valsaria.chariot.common.model.PermissionAction;
import com.valsaria.chariot.common.util.SystemUtils;
import com.valsaria.chariot.mqtt.control.ControlPacketException;
import com.valsaria.chariot.mqtt.control.ControlPacketTypeFlags;
import com.valsaria.chariot.mqtt.control.Publish;
import com.valsaria.chariot.mqtt.control.SubscribeTopicFilter;
import com.valsaria.chariot.mqtt.model.InFlightType;
import com.valsaria.chariot.mqtt.model.InternalMessage;
import com.valsaria.chariot.mqtt.model.LastWillAndTestament;
import com.valsaria.chariot.mqtt.model.MessageContext;
import com.valsaria.chariot.mqtt.model.PublishContext;
import com.valsaria.chariot.server.ClientInfo;
import com.valsaria.chariot.server.IServerListener;
import com.valsaria.chariot.server.ServerAlertType;
import com.valsaria.chariot.server.ServerService;
import com.valsaria.chariot.server.ServerServiceConfiguration;
import com.valsaria.chariot.server.core.AbstractConnectionListener;
import com.valsaria.chariot.server.core.ClientAuthPolicy;
import com.valsaria.chariot.server.core.DefaultConnectionListener;
import com.valsaria.chariot.server.core.DisconnectReason;
import com.valsaria.chariot.server.core.PacketHandler;
import com.valsaria.chariot.server.core.PublishHandler;
import com.valsaria.chariot.server.core.QueueManager;
import com.valsaria.chariot.server.core.SecureConfiguration;
import com.valsaria.chariot.server.core.SecureConnectionListener;
import com.valsaria.chariot.server.core.ServerEventHandler;
import com.valsaria.chariot.server.core.ServerSettings;
import com.valsaria.chariot.server.core.WebSocketConnectionListener;
import com.valsaria.chariot.server.core.WebSocketConnectionListenerCallback;
import com.valsaria.chariot.server.core.io.HandlerThread;
import com.valsaria.chariot.server.core.io.ReceivedPacket;
import com.valsaria.chariot.server.filter.MqttClientFilter;
import com.valsaria.chariot.server.model.ClientsStatus;
import com.valsaria.chariot.server.model.ServerListenerStatus;
import com.valsaria.chariot.server.model.ServerStatus;
import com.valsaria.chariot.server.service.IBridgeClientManager;
import com.valsaria.chariot.server.service.IClientSession;
import com.valsaria.chariot.server.service.IClientSessionHandler;
import com.valsaria.chariot.server.service.IClientSessionManager;
import com.valsaria.chariot.server.service.ISubscriptionManager;
import com.valsaria.common.thread.SyncRetryTask;
import com.valsaria.common.thread.SyncRetryTaskResult;
import com.valsaria.common.util.PropertiesUtils;
import com.valsaria.common.util.SecurityUtils;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.common.util.exception.InvalidArgumentCirrusException;
import com.fasterxml.jackson.annotation.JsonFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With ConfigurationPolicy.REQUIRE the component is not activated until a configuration exists
 * under this pid. The single instance is published as the server service, the REST request handler
 * and the config handler at once.
 */
@Component(service = { ServerService.class,
		IChariotRequestHandler.class,
		IConfigHandler.class},
	name="com.valsaria.chariot.server",
	configurationPolicy = ConfigurationPolicy.REQUIRE,
	configurationPid="com.valsaria.chariot.server",
	property = { "type=default" })
public class Server implements ServerService, ILicenseStateChangeListener, IChariotRequestHandler, IConfigHandler, IAuthenticationCallback {

	final static Logger logger = LoggerFactory.getLogger(Server.class);

	// Same value as the component name and configurationPid above. It is returned by getPid and
	// appears in activation error logs.
	static final String PID = "com.valsaria.chariot.server";
	// Must stay equal to the @JsonFilter value on ServerConfigMap and the value getFilterId
	// returns. The filter is looked up by this id when the filterable property map is serialized.
	public static final String FILTER_ID = "serverFilter";

	//REST Endpoint Constants
	private static final String ALIAS = "server";
	private static final String PATTERN = "/" + ALIAS + "/*";

	// "status", "clients" and "retained" are accepted as the only path token. "tracker" is
	// accepted only as the first of two tokens, with "counts" or "trends" as the second.
	private static final String PATH_TOKEN_STATUS = "status";
	private static final String PATH_TOKEN_CLIENTS = "clients";
	private static final String PATH_TOKEN_RETAINED = "retained";
	private static final String PATH_TOKEN_TRACKER = "tracker";
	private static final String PATH_TOKEN_COUNTS = "counts";
	private static final String PATH_TOKEN_TRENDS = "trends";

	// Millisecond interval used for all four listener SyncRetryTasks, not only the WebSocket ones.
	// It is also the delay before a scheduled WebSocket listener retry.
	private static final long WEBSOCKET_RETRY_INTERVAL = 1000;

	//Permissions
	private static final String DOMAIN = "server";
	// Each permission string is derived from the "server" domain plus an action. Only READ and
	// ACTION are checked by read and action, and those two are what getPermissionList registers.
	private static final String PERMISSION_VIEW = AuthUtils.getPermissionString(DOMAIN, PermissionAction.READ);
	private static final String PERMISSION_DELETE = AuthUtils.getPermissionString(DOMAIN, PermissionAction.DELETE);
	private static final String PERMISSION_CREATE = AuthUtils.getPermissionString(DOMAIN, PermissionAction.CREATE);
	private static final String PERMISSION_UPDATE = AuthUtils.getPermissionString(DOMAIN, PermissionAction.UPDATE);
	private static final String PERMISSION_ACTION = AuthUtils.getPermissionString(DOMAIN, PermissionAction.ACTION);
	// Filled once in the static block with the four CRUD actions and handed out by getPermissions.
	// ACTION is not in this map.
	private static final Map<PermissionAction, String> permissionMap = new HashMap<>();

	static {
		permissionMap.put(PermissionAction.READ, PERMISSION_VIEW);
		permissionMap.put(PermissionAction.CREATE, PERMISSION_CREATE);
		permissionMap.put(PermissionAction.UPDATE, PERMISSION_UPDATE);
		permissionMap.put(PermissionAction.DELETE, PERMISSION_DELETE);
	}

	//Config Properties
	private final static Set<String> FILTERED_CONFIG_PROPS = new HashSet<>(Arrays.asList(
			"authenticationService.target",
			"authorizationService.target",
			"subscriptionManager.target",
			"clientAuthPolicy",
			"messageThreads",
			"maxMessageSize",
			"maxConnectSize",
			"maxClientIdLength",
			"maxTopicLength",
			"maxTopicLevels",
			"connectTimeout"
			));

	// Serves both as the license listener id and as the feature name passed to isFeatureEnabled
	// when deciding whether the license allows the server.
	private static final String MODULE_ID = "mqtt-server";

	// Actions
	private static final String ACTION_START = "start";
	// Values of request.getAction() recognized by action(). start, stop, disconnect, remove and
	// debugMode are only accepted with no path tokens; clear only under the retained path.
	private static final String ACTION_STOP = "stop";
	private static final String ACTION_CLEAR = "clear";
	private static final String ACTION_DISCONNECT = "disconnect";
	private static final String ACTION_REMOVE = "remove";
	private static final String ACTION_DEBUG_MODE = "debugMode";

	// Request parameter names. clientId selects the session for disconnect and remove, enabled
	// drives debug mode, topic names a single retained topic, latest selects the latest trend map,
	// and topics is the body field for bulk retained clears.
	private static final String PARAM_CLIENT_ID = "clientId";
	private static final String PARAM_ENABLED = "enabled";
	private static final String PARAM_TOPIC = "topic";
	private static final String PARAM_LATEST = "latest";
	private static final String FIELD_TOPICS = "topics";

	// Filter "#" with a second argument of 0, passed to the subscription manager so that
	// getRetainedMessages can list retained messages across all topics.
	private static final SubscribeTopicFilter TOPIC_FILTER_ALL = new SubscribeTopicFilter("#", 0);
	// Property Filters for Request
	private static final Map<String, Set<String>> PROP_FILTERS = new HashMap<>();
	static {
		// Only one filter is declared: clientInfoFilter naming the sessionId property. The map is
		// returned as-is by getPropertyFilters.
		PROP_FILTERS.put("clientInfoFilter", new HashSet<>(Arrays.asList(
				"sessionId"
				)));
	}

	//Config Property Map
	private static final Map<String, ConfigPropertyType> configPropertyMap = new HashMap<>();
	static {
		// Declares the value type of each configuration property for the config handler framework.
		// Integer, boolean, long and string properties are grouped in turn. getPropertyTypeMap
		// returns this shared map directly.
		configPropertyMap.put("port", ConfigPropertyType.INTEGER);
		configPropertyMap.put("securePort", ConfigPropertyType.INTEGER);
		configPropertyMap.put("webSocketPort", ConfigPropertyType.INTEGER);
		configPropertyMap.put("webSocketSecurePort", ConfigPropertyType.INTEGER);
		configPropertyMap.put("messageThreads", ConfigPropertyType.INTEGER);
		configPropertyMap.put("maxActiveClients", ConfigPropertyType.INTEGER);
		configPropertyMap.put("maxMessageSize", ConfigPropertyType.INTEGER);
		configPropertyMap.put("maxConnectSize", ConfigPropertyType.INTEGER);
		configPropertyMap.put("maxOutboundQueueSize", ConfigPropertyType.INTEGER);
		configPropertyMap.put("maxClientIdLength", ConfigPropertyType.INTEGER);
		configPropertyMap.put("maxTopicLength", ConfigPropertyType.INTEGER);
		configPropertyMap.put("maxTopicLevels", ConfigPropertyType.INTEGER);
		configPropertyMap.put("sslTaskThreads", ConfigPropertyType.INTEGER);
		configPropertyMap.put("sslAcceptThreads", ConfigPropertyType.INTEGER);


		configPropertyMap.put("enableSecure", ConfigPropertyType.BOOLEAN);
		configPropertyMap.put("enableNonSecure", ConfigPropertyType.BOOLEAN);
		configPropertyMap.put("webSocketEnable", ConfigPropertyType.BOOLEAN);
		configPropertyMap.put("webSocketEnableSecure", ConfigPropertyType.BOOLEAN);
		configPropertyMap.put("allowAnonymous", ConfigPropertyType.BOOLEAN);
		configPropertyMap.put("allowEmptyClientId", ConfigPropertyType.BOOLEAN);
		configPropertyMap.put("retryFailedListeners", ConfigPropertyType.BOOLEAN);
		configPropertyMap.put("enforceUniqueLwtTopic", ConfigPropertyType.BOOLEAN);

		configPropertyMap.put("connectTimeout", ConfigPropertyType.LONG);
		configPropertyMap.put("keepAliveCheckInterval", ConfigPropertyType.LONG);
		configPropertyMap.put("redeliveryInterval", ConfigPropertyType.LONG);
		configPropertyMap.put("sslHandshakeTimeout", ConfigPropertyType.LONG);
		configPropertyMap.put("sslHandshakeReadDelay", ConfigPropertyType.LONG);

		configPropertyMap.put("secureProtocol", ConfigPropertyType.STRING);
		configPropertyMap.put("clientAuthPolicy", ConfigPropertyType.STRING);
		configPropertyMap.put("anonymousAuthUsername", ConfigPropertyType.STRING);
		configPropertyMap.put("uniqueLwtTopicFilters", ConfigPropertyType.STRING);
	}

	// Server resources, event listeners, and other state members
	private List<HandlerThread> messageHandlerThreads = new ArrayList<>();

	// Listener references are assigned inside retry-task doWork methods and cleared by serverStop
	// under stateLock. They are volatile so these writes are seen by whichever thread reads them
	// next.
	private volatile AbstractConnectionListener defaultListener;
	private volatile AbstractConnectionListener secureListener;
	private volatile WebSocketConnectionListener  webSocketListener;
	private volatile WebSocketConnectionListener  secureWebSocketListener;
	// Kept so stopListenerRetryTasks can stop any task still retrying. A WebSocket retry replaces
	// its field with the newly created task.
	private volatile SyncRetryTask nonSecureRetryTask;
	private volatile SyncRetryTask secureRetryTask;
	private volatile SyncRetryTask webSocketRetryTask;
	private volatile SyncRetryTask secureWebSocketRetryTask;
	// Created fresh by each serverStart with a single daemon thread, which does not keep the JVM
	// alive. It is shut down and nulled by stopListenerRetryTasks, and scheduleWebSocketRetry
	// treats null as "stopping".
	private volatile ScheduledExecutorService webSocketRetryExecutor;
	// Reset to false at the start of serverStart and set to true first thing in
	// stopListenerRetryTasks. Every doWork and every scheduled retry checks it so that no listener
	// binds a port after a stop has begun.
	private volatile boolean stopping;

	// Rebuilt whenever configuration is applied. The secure TCP listener reads it when its retry
	// task runs, so it reflects the configuration current at that time.
	private SecureConfiguration secureConfiguration;
	private boolean allowAnonymous;
	private String anonymousAuthUsername;
	private boolean allowEmptyClientId;
	private int maxActiveClients;
	private long keepAliveCheckInterval;
	private long redeliveryInterval;
	private long connectTimeout;
	private String keyStoreFile;
	private String keyStorePassword;
	private String trustStoreFile;
	private String trustStorePassword;
	private boolean enableNonSecure;
	private boolean enableSecure;
	private boolean webSocketEnable;
	private boolean webSocketEnableSecure;

	// Null until the first serverStart and replaced by a new ClientSessionManager on every start.
	// The query methods below return empty or zero results while it is null.
	private IClientSessionManager sessionManager;

	// Created by serverStart and shut down and nulled by serverStop. Both are passed into the
	// publish handler, the packet handler and bridge setup, so they must exist before those are
	// built.
	private PooledClientMessageHandler outboundMessageHandler;
	private PooledClientMessageHandler inboundMessageHandler;
	private PublishHandler publishHandler;
	// Volatile because credential callbacks and listener retry tasks read it outside stateLock.
	// Null means the server is not running, and disconnectClient, removeClient and the credential
	// callbacks then do nothing.
	private volatile PacketHandler packetHandler;

	private String serverBindAddress;
	private int serverPort;
	private int webSocketPort;
	private int webSocketSecurePort;
	private int messageThreads;
	private int maxMessageSize;
	private int maxConnectSize;
	private int maxOutboundQueueSize;
	private int maxClientIdLength;
	private int maxTopicLength;
	private int maxTopicLevels;
	private boolean retryFailedListeners;
	private boolean enforceUniqueLwtTopic;
	private List<String> uniqueLwtTopics;

	// One instance for the component's lifetime. Listener status setters and setRunning mutate it
	// in place, and the same object is returned from start, read and action responses.
	private ServerStatus serverStatus = new ServerStatus();
	// Holds the persisted stopped flag. It stays null until initServerState runs, and activate,
	// modified and the SSL handler only start or restart the server when it is non-null and not
	// stopped.
	private ServerState serverState = null;
	// Monitor for every lifecycle transition. Java monitors are reentrant, so restart called from
	// inside modified or the SSL handler can take it again on the same thread.
	private final Object stateLock = new Object();

	private ServerListenerManager serverListenerManager = new ServerListenerManager();
	// Starts as a no-op handler and is replaced by an EventAdminHandler when EventAdmin is bound.
	// serverStart passes the current instance to the packet handler.
	private ServerEventHandler serverEventHandler = new NoOpEventHandler();
	private ServerStatsTracker statsTracker = new ServerStatsTracker();
	// Aggregates the bound authentication and authorization services. serverStart passes this one
	// object to PacketHandler twice, once for each role.
	private MqttAuthServiceManager authServiceManager = new MqttAuthServiceManager();

	// Latest license state. It is set by bindILicenseService and licenseStateChanged, and a null
	// value makes isStateActive false, so the server will not start.
	private LicenseState state;

	// Services
	public IPersistenceService persistenceService;

	// Bound only to the persistence service registered with name=default. It stores and reads the
	// ServerState record.
	@Reference(target = "(name=default)")
	public void bindIPersistenceService(IPersistenceService persistenceService) {
		logger.debug("Binding Persistence Service [{}]", persistenceService.getName());
		this.persistenceService = persistenceService;
	}

	// Bridge client manager. serverStart gives it the SSL context, publish handler and listener
	// manager before calling its startup, and serverStop shuts it down.
	@Reference(name = "bridgeClientManager", bind = "bindIBridgeClientManager")
	public IBridgeClientManager bridgeClientManager;
	public void bindIBridgeClientManager(IBridgeClientManager service) {
		logger.debug("Binding Bridge Client Manager {}", service.getClass());
		this.bridgeClientManager = service;
	}

	@Reference(name = "subscriptionManager", bind = "bindISubscriptionManager")
	public ISubscriptionManager subscriptionManager;
	public void bindISubscriptionManager(ISubscriptionManager service) {
		logger.debug("Binding Subscription Manager {}", service.getClass());
		this.subscriptionManager = service;
	}

	// Multiple authentication services may bind. Each one gets this component as its callback,
	// which routes credential changes to credentialsUpdated and credentialsDeleted. Services are
	// registered under their class name, so two instances of the same class share a key.
	@Reference(bind = "bindIAuthenticationService", cardinality = ReferenceCardinality.MULTIPLE)
	public void bindIAuthenticationService(IAuthenticationService service) {
		logger.debug("Binding Authentication Service {}", service.getClass());
		service.setCallback(this);
		this.authServiceManager.registerIAuthenticationService(service.getClass().getName(), service);
	}

	// Registered with the auth manager under the implementation's class name, like authentication
	// services.
	@Reference(bind = "bindIAuthorizationService", cardinality = ReferenceCardinality.MULTIPLE)
	public void bindIAuthorizationService(IAuthorizationService service) {
		logger.debug("Binding Authorization Service {}", service.getClass());
		this.authServiceManager.registerIAuthorizationService(service.getClass().getName(), service);
	}

	@Reference(name = "licenseService", bind = "bindILicenseService", unbind="unbindILicenseService")
	public ILicenseService licenseService;

	// Registering as a listener also returns the current license state. If registration throws,
	// the error is logged and state keeps its previous value, which may be null and then blocks
	// starting.
	public void bindILicenseService(ILicenseService service) {
		logger.debug("Binding License Service {}", service.getClass());
		this.licenseService = service;
		try {
			this.state = licenseService.registerListener(this);
		} catch (CirrusException e) {
			logger.error("Error attempting to register ILicenseStateChangeListener", e);
		}
	}

	// Unregisters this listener from the currently held service before clearing the reference.
	// state is left as it was.
	public void unbindILicenseService(ILicenseService service) {
		logger.debug("Unbinding License Service {}", service.getClass());
		this.licenseService.unregisterListener(this);
		this.licenseService = null;
	}

	@Reference(name = "systemService", bind = "bindISystemService", unbind="unbindISystemService")
	public ISystemService systemService;
	// Registers an SSL-setup handler under the id "server". unbindISystemService removes it using
	// the same id.
	public void bindISystemService(ISystemService systemService) {
		logger.debug("Binding System Service {}", systemService.getClass());
		this.systemService = systemService;
		this.systemService.registerHandler(new ISystemEventHandler() {
			@Override
			public String getId() {
				return ALIAS;
			}

			@Override
			public void handleSslSetup() {
				// Only restarts when a secure TCP or secure WebSocket listener is enabled and the
				// persisted state says running. The restart goes through serverStop and
				// serverStart without touching the persisted flag.
				if (enableSecure || webSocketEnableSecure) {
					if (serverState != null && !serverState.isStopped()) {
						logger.info("Handling SSL setup event: Restarting the Chariot MQTT Server");
						restart();
					} else if (serverState == null) {
						logger.warn("Handling SSL setup event: Server state is unknown, ignoring");
					} else {
						logger.warn("Handling SSL setup event: Server is stopped, ignoring");
					}
				}
			}
		});
	}
	public void unbindISystemService(ISystemService systemService) {
		logger.debug("Unbinding System Service {}", systemService.getClass());
		this.systemService.unregisterHandler(ALIAS);
		this.systemService = null;
	}

	public IPermissionService permissionService;
	@Reference
	public void bindIPermissionService(IPermissionService permissionService) {
		logger.debug("Binding Permission Service");
		this.permissionService = permissionService;
	}

    public IAlertService alertService;
    @Reference
    public void bindIAlertService(IAlertService alertService) {
    	logger.debug("Binding Alert Service");
        this.alertService = alertService;
        for(ServerAlertType type : ServerAlertType.values()) {
            alertService.registerAlertType(type.name(), type.getPath(), type.getDefaultLevel(), false);
        }
    }
    public void unbindIAlertService(IAlertService alertService) {
        logger.debug("Unbinding Alert Service");
        this.alertService = null;
    }

	@Reference
	public void bindEventAdmin(EventAdmin eventAdmin) {
		// Replaces the no-op handler. A server already started keeps the handler instance it
		// handed to its packet handler until the next start.
		serverEventHandler = new EventAdminHandler();
		((EventAdminHandler)serverEventHandler).setEventAdmin(eventAdmin);
	}

	// Passing null turns off the EventAdminHandler's enabled flag, so later events are dropped
	// instead of posted. The handler instance itself stays in place.
	public void unbindEventAdmin(EventAdmin eventAdmin) {
		((EventAdminHandler)serverEventHandler).setEventAdmin(null);
	}

	@Activate
	void activate(Map<String, Object> config) throws Exception {
		logger.debug("Server ACTIVATED");

		try {
			synchronized (stateLock) {
				ServerServiceConfiguration serverConfig =
						ServerServiceConfiguration.fromProperties(PropertiesUtils.toProperties(config));
				setConfig(serverConfig);
				initServerState();
				statsTracker.start();
				permissionService.registerPermissions(DOMAIN, getPermissionList());

				// A persisted stopped flag keeps the server down across activations. serverStart
				// additionally refuses without an active license.
				if (serverState != null && !serverState.isStopped()) {
					serverStart();
				}
			}
		} catch (Exception e) {
			logger.error("An error occured while activating component {}", PID, e);
			SystemUtils.stopFramework();
		}
	}

	@Modified
	void modified(Map<String, Object> config) {
		logger.debug("Server MODIFIED");

		try {
			synchronized (stateLock) {
				ServerServiceConfiguration serverConfig =
						ServerServiceConfiguration.fromProperties(PropertiesUtils.toProperties(config));
				setConfig(serverConfig);

				if (serverState != null && !serverState.isStopped()) {
					logger.info("Restarting the Chariot MQTT Server");
					restart();
				}
			}
		} catch (Exception e) {
			logger.error("An error occured while modifying component {}", PID, e);
			SystemUtils.stopFramework();
		}
	}

	@Deactivate
	void deactivate() {
		logger.debug("Server DEACTIVATED");
		synchronized (stateLock) {
			if (serverState != null && !serverState.isStopped()) {
				logger.info("Stopping the Chariot MQTT Server");
				serverStop();
			} else {
				stopListenerRetryTasks();
			}
		}
		statsTracker.stopRunning();
    }

	// These two permissions are registered with the permission service on activation. They are
	// exactly what read and action authorize against.
	private List<String> getPermissionList(){
		List<String> permissionList = new ArrayList<>();
		permissionList.add(PERMISSION_VIEW);
		permissionList.add(PERMISSION_ACTION);
		return permissionList;
	}

	// Config Handler Methods
	// ----------------------

	@Override
	public void setup(Map<String, Object> config) {
		synchronized (stateLock) {
			applyConfig(config);
		}
	}

	// Each value is read with a default and cast directly, so it must already hold the boxed type
	// the cast expects; for example, an Integer under connectTimeout fails the (long) cast. The
	// method finishes by rebuilding the secure configuration and reloading the persisted server
	// state.
	private void applyConfig(Map<String, Object> config) {
		this.messageThreads = (int) config.getOrDefault("messageThreads", 1);
		logger.debug("  messageThreads:            {}", messageThreads);

		this.maxMessageSize = (int) config.getOrDefault("maxMessageSize", 268435455);
		logger.debug("  maxMessageSize:            {}", maxMessageSize);

		this.maxConnectSize = (int) config.getOrDefault("maxConnectSize", 268435455);
		logger.debug("  maxConnectSize:            {}", maxConnectSize);

		this.maxOutboundQueueSize = (int) config.getOrDefault("maxOutboundQueueSize", 16384);
		logger.debug("  maxOutboundQueueSize:      {}", maxOutboundQueueSize);

		this.maxClientIdLength = (int) config.getOrDefault("maxClientIdLength", 65535);
		logger.debug("  maxClientIdLength:         {}", maxClientIdLength);

		this.connectTimeout = (long) config.getOrDefault("connectTimeout", 25000L);
		logger.debug("  connectTimeout:            {}", connectTimeout);

		this.maxTopicLength = (int) config.getOrDefault("maxTopicLength", 65535);
		logger.debug("  maxTopicLength:            {}", maxTopicLength);

		this.maxTopicLevels = (int) config.getOrDefault("maxTopicLevels", -1);
		logger.debug("  maxTopicLevels:            {}", maxTopicLevels);

		this.retryFailedListeners = (boolean) config.getOrDefault("retryFailedListeners", false);
		logger.debug("  retryFailedListeners:      {}", retryFailedListeners);

		this.serverBindAddress = (String) config.getOrDefault("bindAddress", "0.0.0.0");
		logger.debug("  bindAddress:               {}", serverBindAddress);

		this.serverPort = (int) config.getOrDefault("serverPort", 1883);
		logger.debug("  port:                      {}", serverPort);

		// SSL Config
		this.enableSecure = (boolean) config.getOrDefault("enableSecure", false);
		logger.debug("  enableSecure:              {}", enableSecure);

		this.enableNonSecure = (boolean) config.getOrDefault("enableNonSecure", true);
		logger.debug("  enableNonSecure:           {}", enableNonSecure);

		this.allowAnonymous = (boolean) config.getOrDefault("allowAnonymous", false);
		logger.debug("  allowAnonymous:            {}", allowAnonymous);

		this.anonymousAuthUsername = (String) config.getOrDefault("anonymousAuthUsername", "anonymous");
		logger.debug("  anonymousAuthUsername:     {}", anonymousAuthUsername);

		this.allowEmptyClientId = (boolean) config.getOrDefault("allowEmptyClientId", true);
		logger.debug("  allowEmptyClientId:        {}", allowEmptyClientId);

		this.maxActiveClients = (int) config.getOrDefault("maxActiveClients", Integer.MAX_VALUE);
		logger.debug("  maxActiveClients:          {}", maxActiveClients);

		// Read as any Number and converted to long, so Integer and Long values are both accepted.
		this.keepAliveCheckInterval = ((Number) config.getOrDefault("keepAliveCheckInterval", 1000L)).longValue();
		logger.debug("  keepAliveCheckInterval:    {}", keepAliveCheckInterval);

		this.redeliveryInterval = ((Number) config.getOrDefault("redeliveryInterval", 1000L)).longValue();
		logger.debug("  redeliveryInterval:        {}", redeliveryInterval);

		this.enforceUniqueLwtTopic = (boolean) config.getOrDefault("enforceUniqueLwtTopics", false);
		logger.debug("  enforceUniqueLwtTopic:     {}", enforceUniqueLwtTopic);

		// Splits on commas together with any whitespace around them. For example, "a/#, b/+"
		// becomes ["a/#", "b/+"]. A null or empty value yields an empty mutable list, while
		// Arrays.asList gives a fixed-size one.
		String uniqueLwtTopicFiltersStr = (String) config.getOrDefault("uniqueLwtTopicFilters", null);
		logger.debug("  uniqueLwtTopicFilters:     {}", uniqueLwtTopicFiltersStr);
		this.uniqueLwtTopics = (uniqueLwtTopicFiltersStr != null && !uniqueLwtTopicFiltersStr.isEmpty()) ? Arrays.asList(uniqueLwtTopicFiltersStr.split("\\s*,\\s*")) : new ArrayList<>();

		this.webSocketEnableSecure = (boolean) config.getOrDefault("webSocketEnableSecure", false);
		logger.debug("  webSocketEnableSecure:     {}", webSocketEnableSecure);

		this.webSocketEnable = (boolean) config.getOrDefault("webSocketEnable", true);
		logger.debug("  webSocketEnable:           {}", webSocketEnable);

		this.webSocketPort = (int) config.getOrDefault("webSocketPort", 8090);
		logger.debug("  webSocketPort:             {}", webSocketPort);

		this.webSocketSecurePort = (int) config.getOrDefault("webSocketSecurePort", 8091);
		logger.debug("  webSocketSecurePort:       {}", webSocketSecurePort);

		// Secure Listener Config
		int securePort = (int) config.getOrDefault("securePort", 8883);
		logger.debug("  securePort:                {}", securePort);

		String secureProtocol = (String) config.getOrDefault("secureProtocol", "TLSv1.2");
		logger.debug("  secureProtocol:            {}", secureProtocol);

		String clientAuthPolicy = (String) config.getOrDefault("clientAuthPolicy", "none");
		logger.debug("  clientAuthPolicy:          {}", clientAuthPolicy);

		long sslHandshakeTimeout = (long) config.getOrDefault("sslHandshakeTimeout", 20000L);
		logger.debug("  sslHandshakeTimeout:       {}", sslHandshakeTimeout);

		long sslHandshakeReadDelay = (long) config.getOrDefault("sslHandshakeReadDelay", 25L);
		logger.debug("  sslHandshakeReadDelay:     {}", sslHandshakeReadDelay);

		int sslTaskThreads = (int) config.getOrDefault("sslTaskThreads", 100);
		logger.debug("  sslTaskThreads:            {}", sslTaskThreads);

		int sslAcceptThreads = (int) config.getOrDefault("sslAcceptThreads", 100);
		logger.debug("  sslAcceptThreads:          {}", sslAcceptThreads);

		// SSLContext Properties
		this.keyStoreFile = (String) config.get("keyStoreFile");
		logger.debug("  keyStoreFile:              {}", keyStoreFile);

		this.keyStorePassword = (String) config.get("keyStorePassword");
		// Passwords are logged only as a mask, or as null when absent.
		logger.debug("  keyStorePassword:          {}", keyStorePassword != null ? "*****" : null);

		this.trustStoreFile = (String) config.get("trustStoreFile");
		logger.debug("  trustStoreFile:            {}", trustStoreFile);

		this.trustStorePassword = (String) config.get("trustStorePassword");
		logger.debug("  trustStorePassword:        {}", trustStorePassword != null ? "*****" : null);

		// The secure listener shares the plain listener's bind address.
		// ClientAuthPolicy.fromString turns the configured text (default "none") into the policy
		// enum.
		this.secureConfiguration = new SecureConfiguration(serverBindAddress, securePort, secureProtocol,
				ClientAuthPolicy.fromString(clientAuthPolicy), sslHandshakeTimeout, sslHandshakeReadDelay,
				sslTaskThreads, sslAcceptThreads);

		initServerState();
	}

	// Typed counterpart of applyConfig, used by activate and modified. Unlike applyConfig it
	// leaves the keystore fields untouched and does not reload the persisted state.
	private void setConfig(ServerServiceConfiguration config) throws IOException {
		this.messageThreads = config.getMessageThreads();
		logger.debug("  messageThreads:         {}", messageThreads);

		this.maxMessageSize = config.getMaxMessageSize();
		logger.debug("  maxMessageSize:         {}", maxMessageSize);

		this.maxConnectSize = config.getMaxConnectSize();
		logger.debug("  maxConnectSize:         {}", maxConnectSize);

		this.maxOutboundQueueSize = config.getMaxOutboundQueueSize();
		logger.debug("  maxOutboundQueueSize:   {}", maxOutboundQueueSize);

		this.connectTimeout = config.getConnectTimeout();
		logger.debug("  connectTimeout:         {}", connectTimeout);

		this.maxClientIdLength = config.getMaxClientIdLength();
		logger.debug("  maxClientIdLength:      {}", maxClientIdLength);

		this.maxTopicLength = config.getMaxTopicLength();
		logger.debug("  maxTopicLength:         {}", maxTopicLength);

		this.maxTopicLevels = config.getMaxTopicLevels();
		logger.debug("  maxTopicLevels:         {}", maxTopicLevels);

		this.retryFailedListeners = config.isRetryFailedListeners();
		logger.debug("  retryFailedListeners:   {}", retryFailedListeners);

		this.serverBindAddress = config.getBindAddress();
		logger.debug("  bindAddress:            {}", serverBindAddress);

		this.serverPort = config.getPort();
		logger.debug("  port:                   {}", serverPort);

		this.webSocketEnableSecure = config.isWebSocketEnableSecure();
		logger.debug("  webSocketEnableSecure:  {}", webSocketEnableSecure);

		this.webSocketEnable = config.isWebSocketEnable();
		logger.debug("  webSocketEnable:        {}", webSocketEnable);

		this.webSocketPort = config.getWebSocketPort();
		logger.debug("  webSocketPort:          {}", webSocketPort);

		this.webSocketSecurePort = config.getWebSocketSecurePort();
		logger.debug("  webSocketSecurePort:    {}", webSocketSecurePort);

		// These six settings are assigned without debug logging, unlike the rest. They take effect
		// on the next serverStart, when the packet handler is built.
		this.allowAnonymous = config.isAllowAnonymous();
		this.allowEmptyClientId = config.isAllowEmptyClientId();
		this.anonymousAuthUsername = config.getAnonymousAuthUsername();
		this.maxActiveClients = config.getMaxActiveClients();
		this.keepAliveCheckInterval = config.getKeepAliveCheckInterval();
		this.redeliveryInterval = config.getRedeliveryInterval();
		this.enforceUniqueLwtTopic = config.isEnforceUniqueLwtTopic();
		logger.debug("  enforceUniqueLwtTopic:  {}", enforceUniqueLwtTopic);
		String uniqueLwtTopicFiltersStr = config.getUniqueLwtTopicFilters();
		logger.debug("  uniqueLwtTopicFilters:  {}", uniqueLwtTopicFiltersStr);
		this.uniqueLwtTopics = (uniqueLwtTopicFiltersStr != null && !uniqueLwtTopicFiltersStr.isEmpty()) ? Arrays.asList(uniqueLwtTopicFiltersStr.split("\\s*,\\s*")) : new ArrayList<>();

		this.enableNonSecure = config.isEnableNonSecure();
		this.enableSecure = config.isEnableSecure();
		logger.debug("  enableNonSecure:        {}", enableNonSecure);
		logger.debug("  enableSecure:           {}", enableSecure);

		logger.debug("  securePort:             {}", config.getSecurePort());
		logger.debug("  secureProtocol:         {}", config.getSecureProtocol());
		logger.debug("  clientAuthPolicy:       {}", config.getClientAuthPolicy());
		logger.debug("  sslHandshakeTimeout:    {}", config.getSslHandshakeTimeout());
		logger.debug("  sslHandshakeReadDelay:  {}", config.getSslHandshakeReadDelay());
		logger.debug("  sslTaskThreads:         {}", config.getSslTaskThreads());
		logger.debug("  sslAcceptThreads:       {}", config.getSslAcceptThreads());

		// Built from the same getters that were logged just above, so the secure listener settings
		// match the log output.
		this.secureConfiguration = new SecureConfiguration(serverBindAddress, config.getSecurePort(),
				config.getSecureProtocol(), ClientAuthPolicy.fromString(config.getClientAuthPolicy()),
				config.getSslHandshakeTimeout(), config.getSslHandshakeReadDelay(),
				config.getSslTaskThreads(), config.getSslAcceptThreads());
	}

	// ServerService Interface methods
	// -------------------------------

	@Override
	public void registerListener(IServerListener listener) {
		// Listeners are held by serverListenerManager, which is passed to the message handlers,
		// the packet handler and the bridge manager at start.
		logger.debug("Registering IServerListener with ID {}", listener.getId());
		this.serverListenerManager.addListener(listener);
	}

	@Override
	public void unregisterListener(IServerListener listener) {
		logger.debug("Unregistering IServerListener with ID {}", listener.getId());
		this.serverListenerManager.removeListener(listener);
	}

	@Override
	public ServerStatus start() {
		synchronized (stateLock) {
			updateServerState(false);
			return serverStart();
		}
	}

	@Override
	public boolean stop() {
		synchronized (stateLock) {
			updateServerState(true);
			return serverStop();
		}
	}

	// Stops then starts under the lock without changing the persisted flag. The start half can
	// still be refused by the license check.
	public void restart() {
		synchronized (stateLock) {
			serverStop();
			serverStart();
		}
	}

	@Override
	public List<ClientInfo> getClients() {
		List<ClientInfo> clients = new ArrayList<>();
		if (this.sessionManager != null) {
			this.sessionManager.getSessionIds().stream().forEach( sessionId -> {
				IClientSession session = this.sessionManager.getClientSession(sessionId);
				if (session != null) {
					logger.debug("Adding client info for active client session ID {}", sessionId);
					ClientInfo info = new ClientInfo(
							session.getClientId(),
							sessionId.toString(),
							session.getState(),
							session.getType(),
							session.isClean(),
							session.getAddress().getHostAddress(),
							session.getKeepAlive(),
							session.getUsername(),
							session.getLastActiveTime(),
							session.getConnectedOn(),
							session.getBytesTx(),
							session.getBytesRx(),
							session.getSubscriptions(),
							session.getOutboundMessagesCount(),
							session.getInboundMessagesCount(),
							session.getPacketWriteQueueSize());
					LastWillAndTestament lwt = session.getLwt();
					if (lwt != null) {
						info.setWillQoS(lwt.getQos());
						info.setWillTopic(lwt.getTopic());
						info.setWillRetained(lwt.isRetained());
					}
					clients.add(info);
				} else {
					logger.error("Error getting client session for ID {}", sessionId);
				}
			}
		);
		}
		return clients;
	}

	@Override
	public byte[] getLwtPayload(String clientId) {
		if (this.sessionManager != null) {
			IClientSession session = this.sessionManager.getClientSession(clientId);
			if (session != null) {
				LastWillAndTestament lwt = session.getLwt();
				if (lwt != null) {
					return lwt.getPayload();
				}
			}
		}
		return null;
	}

	@Override
	public int getActiveClientCount() {
		if (this.sessionManager != null) {
			return this.sessionManager.getNumberOfActiveClientSessions();
		}
		return 0;
	}

	@Override
	public boolean disconnectClient(String clientId) {
		if (this.sessionManager != null && this.packetHandler != null) {
			IClientSession session = this.sessionManager.getClientSession(clientId);
			if (session != null) {
				logger.info("Forcefully disconnecting client {}", clientId);
				this.packetHandler.disconnectClientSession(session, DisconnectReason.FORCED_INTERNAL);
				return true;
			} else {
				logger.warn("Not forcefully disconnecting client {}, no session found", clientId);
			}
		}
		return false;
	}

	@Override
	public boolean removeClient(String clientId) {
		if (this.sessionManager != null && this.packetHandler != null) {
			IClientSession session = this.sessionManager.getClientSession(clientId);
			if (session != null) {
				logger.info("Removing client {}", clientId);
				this.packetHandler.disconnectClientSession(session, DisconnectReason.FORCED_INTERNAL, true);
				return true;
			} else {
				logger.warn("Not removing client {}, no session found", clientId);
			}
		}
		return false;
	}

	@Override
	public void publishMessage(InternalMessage message) {
		if (!isStateActive()) {
			logger.warn("Not publishing internal message on topic '{}', license not active", message.getTopic());
			return;
		}

		if (!this.serverStatus.isRunning()) {
			logger.warn("Not publishing internal message on topic '{}', server is not running", message.getTopic());
			return;
		}

		String description = message.getContext().getDescription();
		String sourceClientId = message.getContext().getSourceClientId();

		if (this.publishHandler != null) {
			try {
				PublishContext context = (PublishContext)message.getContext();
				Publish publish = (Publish) message.getPacket();
				this.publishHandler.publishToSubscribedClients(
						message.getTopic(),
						message.getQos(),
						publish.getPayload(),
						message.isRetained(), context);

				// Handle any retained messages to send to any new subscribing clients
				if (message.isRetained()) {
					logger.debug("[{}, {}] Updating internal retained publish on '{}'", description, sourceClientId, message.getTopic());
					MessageContext messageContext = new MessageContext("INTERNAL_RETAINED_PUB", context.getSourceClientId());
					// The retained copy keeps the dup flag, QoS, topic, payload and packet
					// identifier. It is rebuilt with the retain flag set and tagged with an
					// INTERNAL_RETAINED_PUB context.
					ControlPacketTypeFlags flags = new ControlPacketTypeFlags(publish.getFlags().isDup(), true, message.getQos());
					Publish retainedPublish = new Publish(flags, message.getTopic(), publish.getPayload(), publish.getPacketIdentifier());
					this.publishHandler.updateRetained(new InternalMessage(retainedPublish, messageContext));
				}

				// Notify any listeners of this event
				this.serverListenerManager.notifyInboundPublish(new ClientInfo(sourceClientId),
						message.getTopic(), message.getQos(), publish.getPayload(), message.isRetained());

			} catch (ControlPacketException e) {
				// The ControlPacketException itself is not logged, only the description, source
				// client and topic.
				logger.error("[{}, {}] Error attempting to publish internal message on topic '{}'", description,
						sourceClientId, message.getTopic());
			}
		} else {
			logger.error("[{}, {}] Error attempting to publish internal message, PublishHandler is null", description,
					sourceClientId);
		}
	}

	// Internal Methods
	// ----------------

	private ServerStatus serverStart() {
		// Both guards return the shared status object unchanged, so callers read isRunning to
		// learn whether anything started.
		if (!isStateActive()) {
			logger.warn("Not starting Chariot MQTT Server, license not active");
			return this.serverStatus;
		}

		if (this.serverStatus.isRunning()) {
			logger.warn("Not starting Chariot MQTT Server, already running");
			return this.serverStatus;
		}
		logger.info("Starting Chariot MQTT Server");
		// Clearing the flag and creating a new retry executor must happen before any listener task
		// runs, because each doWork and each scheduled retry checks them.
		this.stopping = false;
		this.webSocketRetryExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, "WebSocket-Listener-Retry");
			thread.setDaemon(true);
			return thread;
		});

		// This single queue is shared by every listener and every handler thread started below.
		QueueManager<UUID, ReceivedPacket> receivedPacketManager = new QueueManager<>();
		logger.debug("Subscription Manager {}", this.subscriptionManager.getClass());

		this.sessionManager = new ClientSessionManager();
		sessionManager.startup();
		statsTracker.setSessionManager(this.sessionManager);

		// A failure to build the SSL context is only logged. The secure listeners then see null
		// and mark themselves not running, while the plain listeners start normally.
		SSLContext sslContext = null;
		try {
			sslContext = getSSLContext();
		} catch (Exception e) {
			logger.error("Error getting the SSLContext", e);
        }
		// Each pool is created with size 2 and gets the new session manager, so the handlers of an
		// earlier run are never reused.
		this.outboundMessageHandler = new PooledClientMessageHandler(InFlightType.OUTBOUND, 2, sessionManager, subscriptionManager, serverListenerManager);
		this.inboundMessageHandler = new PooledClientMessageHandler(InFlightType.INBOUND, 2, sessionManager, subscriptionManager, serverListenerManager);
		this.bridgeClientManager.setSslContext(sslContext);
		this.publishHandler = new PublishHandler(sessionManager, outboundMessageHandler, inboundMessageHandler, this.subscriptionManager, this.bridgeClientManager, this.statsTracker);
		this.bridgeClientManager.setPublishHandler(this.publishHandler);
		this.bridgeClientManager.setServerListenerManager(this.serverListenerManager);
		// The packet handler depends on everything built above and captures the current
		// configuration values. Changes to those fields therefore apply only after a restart.
		this.packetHandler = new PacketHandler(this.serverEventHandler, this.sessionManager, this.publishHandler, this.outboundMessageHandler,
				this.inboundMessageHandler, this.subscriptionManager,  this.serverListenerManager, this.alertService, this.authServiceManager, this.authServiceManager, this.statsTracker,
				this.allowAnonymous, this.anonymousAuthUsername, this.allowEmptyClientId,
				this.maxActiveClients, this.keepAliveCheckInterval, this.redeliveryInterval, this.maxClientIdLength,
				this.maxTopicLength, this.maxTopicLevels, this.enforceUniqueLwtTopic, this.uniqueLwtTopics);

		packetHandler.startup();
		// One HandlerThread per configured message thread, numbered from 0. All threads consume
		// from the shared queue through the same packet handler, and serverStop stops them and
		// clears this list.
		for (int i = 0; i < this.messageThreads; i++) {
			HandlerThread messageHandlerThread = new HandlerThread(i, this.packetHandler, receivedPacketManager);
			messageHandlerThreads.add(messageHandlerThread);
			messageHandlerThread.start();
		}
		this.bridgeClientManager.startup();
		// Listeners come last, once the packet handler and the threads consuming their queue
		// exist. The order is plain TCP, secure TCP, WebSocket, secure WebSocket. Running is set
		// afterwards regardless of listener results, which are tracked per listener in
		// serverStatus.
		handleNonSecureListener(receivedPacketManager);
		handleSecureListener(receivedPacketManager, sslContext);
		handleWebSocketListener(receivedPacketManager);
		handleSecureWebSocketListener(receivedPacketManager, sslContext);

		this.serverStatus.setRunning(true);

		// Notify any registered listeners that the server has been started
		this.serverEventHandler.handleServerStart();

		return this.serverStatus;
	}

	// With retryFailedListeners the task's fail-count limit is -1, otherwise 1. Returning false
	// from doWork reports a failed attempt to the task.
	private void handleNonSecureListener(QueueManager<UUID, ReceivedPacket> receivedPacketManager) {
		if (this.enableNonSecure) {
			final int maxFailCount = this.retryFailedListeners ? -1 : 1;
			SyncRetryTask syncRetryTask = new SyncRetryTask("Non-secure MQTT", WEBSOCKET_RETRY_INTERVAL, maxFailCount) {
				@Override
				public boolean doWork() throws Exception {
					if (isStopping("non-secure MQTT")) {
						return false;
					}
					try {
						defaultListener = new DefaultConnectionListener(packetHandler, serverBindAddress, serverPort, 0,
								receivedPacketManager, maxMessageSize, maxConnectSize, maxOutboundQueueSize,
								connectTimeout, statsTracker);

						// start reports whether the port was bound. The listener field is assigned
						// even when start fails, so serverStop still calls stopRunning on it.
						boolean started = defaultListener.start();
						serverStatus.setNonSecureListenerStatus(started ? ServerListenerStatus.RUNNING : ServerListenerStatus.NOT_RUNNING);
						return started;
					} catch (Exception e) {
						logger.error("Error starting the MQTT non-secure server [bind address: {}, port: {}]",
								serverBindAddress, serverPort, e);
						serverStatus.setNonSecureListenerStatus(ServerListenerStatus.NOT_RUNNING);
						return false;
					}
				}
				@Override
				public void callback(SyncRetryTaskResult result, int failCount, String message) {
					logger.debug("Attempt to start non-secure MQTT listener: {} with failCount={} and message={}",
							result, failCount, message);
				}
			};
			// Stored before start so stopListenerRetryTasks can cancel the task even while it is
			// still retrying.
			this.nonSecureRetryTask = syncRetryTask;
			try {
				syncRetryTask.start();
			} catch (CirrusException e) {
				logger.error("Failed to start the non-secure MQTT Listener", e);
				this.serverStatus.setNonSecureListenerStatus(ServerListenerStatus.NOT_RUNNING);
			}
		} else {
			this.serverStatus.setNonSecureListenerStatus(ServerListenerStatus.NOT_ENABLED);
		}
	}

	// Reads the volatile stopping flag. Each listener task calls this before creating a listener,
	// so an attempt that runs after a stop has begun gives up without binding.
	private boolean isStopping(String listenerDescription) {
		if (this.stopping) {
			logger.debug("Not starting the {} listener, the server is stopping", listenerDescription);
			return true;
		}
		return false;
	}

	private void handleSecureListener(QueueManager<UUID, ReceivedPacket> receivedPacketManager, SSLContext sslContext) {
		if (this.enableSecure) {
			final int maxFailCount = this.retryFailedListeners ? -1 : 1;
			SyncRetryTask syncRetryTask = new SyncRetryTask("Secure MQTT", WEBSOCKET_RETRY_INTERVAL, maxFailCount) {
				@Override
				public boolean doWork() throws Exception {
					if (isStopping("secure MQTT")) {
						return false;
					}
					try {
						// Without a system service, SSL is treated as allowed and only the context
						// matters. A disabled SSL setting, a null context, a failed start or an
						// exception all fall through to NOT_RUNNING and a false result.
						if (systemService == null || systemService.isSslEnabled()) {
							if (sslContext == null) {
								logger.error("Not starting secure MQTT connections listener, SSL is not correctly configured");
							} else {
								secureListener = new SecureConnectionListener(packetHandler, secureConfiguration,
										sslContext, receivedPacketManager, maxMessageSize, maxConnectSize, maxOutboundQueueSize,
										connectTimeout, statsTracker);
								boolean started = secureListener.start();
								if (started) {
									serverStatus.setSecureListenerStatus(ServerListenerStatus.RUNNING);
									return true;
								}
							}
						} else {
							logger.error("Not starting secure MQTT connections listener, SSL is not enabled");
						}
					} catch (Exception e) {
						logger.error("Error starting the MQTT secure server [bind address: {}, port: {}]",
								secureConfiguration.getBindAddress(), secureConfiguration.getPort(), e);
					}
					serverStatus.setSecureListenerStatus(ServerListenerStatus.NOT_RUNNING);
					return false;
				}
				@Override
				public void callback(SyncRetryTaskResult result, int failCount, String message) {
					logger.debug("Attempt to start secure MQTT listener: {} with failCount={} and message={}",
							result, failCount, message);
				}
			};
			this.secureRetryTask = syncRetryTask;
			try {
				syncRetryTask.start();
			} catch (CirrusException e) {
				// Records NOT_RUNNING if the retry task itself cannot be started.
				logger.error("Failed to start the non-secure MQTT Listener", e);
				this.serverStatus.setSecureListenerStatus(ServerListenerStatus.NOT_RUNNING);
			}
		} else {
			this.serverStatus.setSecureListenerStatus(ServerListenerStatus.NOT_ENABLED);
		}
	}

	// WebSocket listeners start asynchronously. doWork returns true as soon as start is called and
	// reports INITIALIZING, while the callbacks later move the status to RUNNING or NOT_RUNNING.
	// Failures after that point are retried through scheduleWebSocketRetry, not the SyncRetryTask.
	private void handleWebSocketListener(QueueManager<UUID, ReceivedPacket> receivedPacketManager) {
		if (this.webSocketEnable) {
			final int maxFailCount = this.retryFailedListeners ? -1 : 1;
			SyncRetryTask syncRetryTask = new SyncRetryTask("Non-secure WebSocket", WEBSOCKET_RETRY_INTERVAL, maxFailCount) {
				@Override
				public boolean doWork() throws Exception {
					if (isStopping("non-secure WebSocket")) {
						return false;
					}
					try {
						// The callback is created before the listener object exists, so it reaches
						// the listener through this reference, which is filled in right after
						// construction.
						AtomicReference<WebSocketConnectionListener> listenerRef = new AtomicReference<>();
						WebSocketConnectionListener listener = new WebSocketConnectionListener(packetHandler, serverBindAddress, webSocketPort,
								receivedPacketManager, maxMessageSize, maxConnectSize, connectTimeout, statsTracker,
								new WebSocketConnectionListenerCallback() {

									@Override
									public void onError(WebSocket conn, Exception ex) {
										logger.warn("Failed to start the WebSocket listener");
										serverStatus.setWebSocketListener(ServerListenerStatus.NOT_RUNNING);
										if (retryFailedListeners) {
											// The retry stops this failed listener and then calls
											// handleWebSocketListener again, which builds a new
											// retry task and replaces webSocketRetryTask.
											scheduleWebSocketRetry(
													"non-secure WebSocket",
													listenerRef.get(),
													() -> handleWebSocketListener(receivedPacketManager));
										}
									}

									@Override
									public void onStart() {
										logger.debug("Started the WebSocket listener");
										serverStatus.setWebSocketListener(ServerListenerStatus.RUNNING);
									}

								});
						// Set before start so an immediate onError already sees the listener it
						// must stop.
						listenerRef.set(listener);
						webSocketListener = listener;
						listener.start();
						serverStatus.setWebSocketListener(ServerListenerStatus.INITIALIZING);
						return true;
					} catch (Exception e) {
						logger.error("Error starting the MQTT non-secure WebSocket server", e);
						serverStatus.setWebSocketListener(ServerListenerStatus.NOT_RUNNING);
						return false;
					}
				}
				@Override
				public void callback(SyncRetryTaskResult result, int failCount, String message) {
					logger.debug("Attempt to start non-secure WebSocket listener: {} with failCount={} and message={}",
							result, failCount, message);
				}
			};
			this.webSocketRetryTask = syncRetryTask;
			try {
				syncRetryTask.start();
			} catch (CirrusException e) {
				logger.error("Failed to start the non-secure WebSocket Listener", e);
				this.serverStatus.setWebSocketListener(ServerListenerStatus.NOT_RUNNING);
			}
		} else {
			this.serverStatus.setWebSocketListener(ServerListenerStatus.NOT_ENABLED);
		}
	}

	// Mirrors the plain WebSocket flow, with the SSL checks of the secure TCP listener. A missing
	// context or disabled SSL sets NOT_RUNNING and returns false without creating a listener.
	private void handleSecureWebSocketListener(QueueManager<UUID, ReceivedPacket> receivedPacketManager, SSLContext sslContext) {
		if (this.webSocketEnableSecure) {
			final int maxFailCount = this.retryFailedListeners ? -1 : 1;
			SyncRetryTask syncRetryTask = new SyncRetryTask("Secure WebSocket", WEBSOCKET_RETRY_INTERVAL, maxFailCount) {
				@Override
				public boolean doWork() throws Exception {
					if (isStopping("secure WebSocket")) {
						return false;
					}
					try {
						if (systemService == null || systemService.isSslEnabled()) {
							if (sslContext != null) {
								AtomicReference<WebSocketConnectionListener> listenerRef = new AtomicReference<>();
								WebSocketConnectionListener listener = new WebSocketConnectionListener(packetHandler, serverBindAddress, webSocketSecurePort, sslContext,
										receivedPacketManager, maxMessageSize, maxConnectSize, connectTimeout, statsTracker,
										new WebSocketConnectionListenerCallback() {
											@Override
											public void onError(WebSocket conn, Exception ex) {
												logger.warn("Failed to start the Secure WebSocket listener");
												serverStatus.setSecureWebSocketListener(ServerListenerStatus.NOT_RUNNING);
												if (retryFailedListeners) {
													scheduleWebSocketRetry(
															"secure WebSocket",
															listenerRef.get(),
															() -> handleSecureWebSocketListener(receivedPacketManager, sslContext));
												}
											}
											@Override
											public void onStart() {
												logger.debug("Started the Secure WebSocket listener");
												serverStatus.setSecureWebSocketListener(ServerListenerStatus.RUNNING);
											}
										});
								listenerRef.set(listener);
								secureWebSocketListener = listener;
								listener.start();
								serverStatus.setSecureWebSocketListener(ServerListenerStatus.INITIALIZING);
								return true;
							} else {
								logger.error("Not starting secure MQTT WebSocket listener, SSL is not correctly configured");
							}
						} else {
							logger.error("Not starting secure MQTT WebSocket listener, SSL is not enabled");
						}
					} catch (Exception e) {
						logger.error("Error starting the MQTT secure WebSocket server", e);
					}
					serverStatus.setSecureWebSocketListener(ServerListenerStatus.NOT_RUNNING);
					return false;
				}
				@Override
				public void callback(SyncRetryTaskResult result, int failCount, String message) {
					logger.debug("Attempt to start secure WebSocket listener: {} with failCount={} and message={}",
							result, failCount, message);
				}
			};
			this.secureWebSocketRetryTask = syncRetryTask;
			try {
				syncRetryTask.start();
			} catch (CirrusException e) {
				logger.error("Failed to start the Secure WebSocket Listener", e);
				this.serverStatus.setSecureWebSocketListener(ServerListenerStatus.NOT_RUNNING);
			}
		} else {
			this.serverStatus.setSecureWebSocketListener(ServerListenerStatus.NOT_ENABLED);
		}
	}

	// The executor is read once into a local, so a concurrent stop that nulls the field cannot
	// cause a null dereference. The scheduled task takes stateLock, checks stopping again, stops
	// the failed listener (a failure there is only logged) and then runs the restart action. A
	// RejectedExecutionException means the executor was shut down between the check and the
	// schedule.
	private void scheduleWebSocketRetry(String listenerDescription, WebSocketConnectionListener listener, Runnable restart) {
		ScheduledExecutorService executor = this.webSocketRetryExecutor;
		if (this.stopping || executor == null) {
			logger.debug("Not scheduling a {} listener retry, the server is stopping", listenerDescription);
			return;
		}
		try {
			executor.schedule(() -> {
				synchronized (stateLock) {
					if (isStopping(listenerDescription)) {
						return;
					}
					if (listener != null) {
						try {
							listener.stop();
						} catch (Exception e1) {
							logger.error("Failed to stop the {} Listener", listenerDescription, e1);
						}
					}
					restart.run();
				}
			}, WEBSOCKET_RETRY_INTERVAL, TimeUnit.MILLISECONDS);
		} catch (RejectedExecutionException e) {
			logger.debug("Not scheduling a {} listener retry, the retry executor has been shut down", listenerDescription);
		}
	}

	// Sets stopping first so attempts already in progress and scheduled retries back out.
	// shutdownNow cancels pending retries, and each retry task is then stopped and forgotten.
	// Listeners that are already running are not stopped here; serverStop does that.
	private void stopListenerRetryTasks() {
		this.stopping = true;
		ScheduledExecutorService executor = this.webSocketRetryExecutor;
		if (executor != null) {
			executor.shutdownNow();
			this.webSocketRetryExecutor = null;
		}
		if (this.nonSecureRetryTask != null) {
			this.nonSecureRetryTask.stop();
			this.nonSecureRetryTask = null;
		}
		if (this.secureRetryTask != null) {
			this.secureRetryTask.stop();
			this.secureRetryTask = null;
		}
		if (this.webSocketRetryTask != null) {
			this.webSocketRetryTask.stop();
			this.webSocketRetryTask = null;
		}
		if (this.secureWebSocketRetryTask != null) {
			this.secureWebSocketRetryTask.stop();
			this.secureWebSocketRetryTask = null;
		}
	}

	private boolean serverStop() {
		// Retry tasks are cancelled even when the server is not marked running. This covers
		// deactivation and explicit stops after a start whose listeners are still retrying.
		stopListenerRetryTasks();
		if (!serverStatus.isRunning()) {
			logger.warn("Not stopping Chariot Server, not running");
			return false;
		}
		try {
			logger.info("Stopping Chariot MQTT Server");
			// Handler threads stop first, then bridges, listeners, message handlers and the packet
			// handler, and finally subscriptions are cleared. Any exception is logged and the
			// remaining teardown continues after the try block.
			messageHandlerThreads.stream().forEach(handler -> handler.stopRunning());
			messageHandlerThreads.clear();

			if (this.bridgeClientManager != null) {
				this.bridgeClientManager.shutdown();
			}

			if (this.defaultListener != null) {
				this.defaultListener.stopRunning();
				this.defaultListener = null;
			}

			if (this.secureListener != null) {
				this.secureListener.stopRunning();
				this.secureListener = null;
			}

			if (this.webSocketListener != null) {
				this.webSocketListener.stopRunning();
				this.webSocketListener = null;
			}

			if (this.secureWebSocketListener != null) {
				this.secureWebSocketListener.stopRunning();
				this.secureWebSocketListener = null;
			}

			if (this.outboundMessageHandler != null) {
				this.outboundMessageHandler.shutdown();
				this.outboundMessageHandler = null;
			}

			if (this.inboundMessageHandler != null) {
				this.inboundMessageHandler.shutdown();
				this.inboundMessageHandler = null;
			}

			if (this.packetHandler != null) {
				this.packetHandler.shutdown();
				this.packetHandler = null;
			}

			if (this.subscriptionManager != null) {
				this.subscriptionManager.clearAll();
			}
		} catch (Exception e) {
			logger.error("Error while stopping the server", e);
		}
		// Runs outside the try so sessions are always shut down. Whenever running was true,
		// serverStart created the session manager, so it is non-null here. Sessions marked clean
		// also have their subscriptions removed as they end.
		this.sessionManager.shutdown(new IClientSessionHandler() {
			@Override
			public void onEndClientSession(IClientSession session) {
				if (session != null && session.isClean()) {
					subscriptionManager.removeAll(session.getClientId(), session.getSubscriptions());
				}
			}
		});
		this.serverStatus.setRunning(false);

		// Notify any registered listeners that the server has been stopped
		this.serverEventHandler.handleServerStop();

		return true;
	}

	// Mqtt Server - License Change Methods
	// -----------------------------------

	@Override
	public String getListenerId() {
		return MODULE_ID;
	}

	@Override
	public boolean requiresSupport() {
		return true;
	}

	@Override
	public void licenseStateChanged(LicenseState newState) {
		logger.debug("Handling License State Change to {}", newState.getState());
		synchronized (stateLock) {
			logger.trace("Acquired state lock");
			this.state = newState;

			State state = newState.getState();
			// This local shadows the state field. The branches below read the trial flag from the
			// field, which was just set to the same new state.
			switch (state) {
			case ACTIVE:
			case ACTIVE_EXPIRING:
				if (isMqttServerFeatureEnabled() || this.state.isTrialRunning()) {
					start();
				} else {
					stop();
				}
				break;
			case INACTIVE:
			case EXPIRED:
				if (this.state.isTrialRunning()) {
					start();
				} else {
					stop();
				}
				break;
			default:
				logger.error("Unknown License State {}", newState);
			}
		}
	}

	@Override
	public UsageMeterInfo getMeterInfo() {
		return null;
	}

	// Utility Methods
	// ---------------

	private SSLContext getSSLContext() throws Exception {
		if (this.systemService != null) {
			return this.systemService.getSslContext();
		} else {
			if (this.keyStoreFile != null && this.keyStorePassword != null) {
				return SecurityUtils.getSslContext(keyStoreFile, keyStorePassword, trustStoreFile, trustStorePassword, "PKCS12", "TLSv1.2");
			} else {
				return SSLContext.getDefault();
			}
		}
	}

	// Returns true during a trial whatever the state. Otherwise only ACTIVE with the feature
	// enabled counts; a null state and every other state return false.
	private boolean isStateActive() {
		if (state == null) {
			return false;
		}
		logger.trace("isStateActive() - state: {}, isTrialRunning: {}", state.toString(), state.isTrialRunning());
		if (state.isTrialRunning()) {
			return true;
		}

		switch (state.getState()) {
		case ACTIVE:
			return isMqttServerFeatureEnabled();
		default:
			return false;
		}
	}

	@Override
	public ServerStatus getServerStatus() {
		if (this.bridgeClientManager != null) {
			this.serverStatus.setBridgeClients(this.bridgeClientManager.getAllClientStatus());
		}
		return serverStatus;
	}

	private boolean isMqttServerFeatureEnabled() {
		if (this.state != null) {
			return this.state.isFeatureEnabled(MODULE_ID);
		}
		return false;
	}

	// Size is the length of the byte array from each stored packet's getBytes, and timestamp is
	// the packet's sent time. The full list is built on every call.
	private List<RetainedMessage> getRetainedMessages () {
		List<RetainedMessage> messages = new ArrayList<>();
		this.subscriptionManager.getRetainedMessages(TOPIC_FILTER_ALL).stream().forEach(
				msg -> messages.add(new RetainedMessage(msg.getTopic(), msg.getQos(), msg.getSentTimestamp(), msg.getPacket().getBytes().length)));
		return messages;
	}

	// Chariot RestHandler methods
	// -------------------------------------------------

	@Override
	public List<String> getPatterns() {
		return Arrays.asList(PATTERN);
	}

	@Override
	public String getAlias() {
		return ALIAS;
	}

	@Override
	public boolean isCollection() {
		return false;
	}

	@Override
	public Map<String, Set<String>> getPropertyFilters() {
		return PROP_FILTERS;
	}

	@Override
	public boolean allowWildcards() {
		return true;
	}

	@Override
	public ChariotResponse create(ChariotRequest request) throws CirrusException {
		throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
	}

	@Override
	public ChariotResponse read(ChariotRequest request) throws CirrusException {
		AuthUtils.authorize(PERMISSION_VIEW);
		String[] pathTokens = request.getPathTokens();
		if (pathTokens == null || pathTokens.length == 0) {
			return new ChariotResponse(true, null, getServerStatus());
		} else if (pathTokens.length == 1) {
			if (PATH_TOKEN_STATUS.equals(pathTokens[0])) {
				return new ChariotResponse(true, null, getServerStatus());
			} else if (PATH_TOKEN_CLIENTS.equals(pathTokens[0])) {
				Map<String, String> params = request.getParameters();
				// Paging is used only when limit or offset appears in the query. For example,
				// ?limit=10&offset=20 pages the client list, while a plain request returns the
				// active count together with every client.
				boolean isPaging = params.containsKey("limit") || params.containsKey("offset");
				logger.debug("Handling client status request");
				// Defaults make a request with only offset run to the end of the list, and one
				// with only limit start at 0.
				Integer limit = request.getLimit(Integer.MAX_VALUE);
				Integer offset = request.getOffset(0);
				ResourceFilterParams filter = ResourceFilterParams.getFilterParams(params);
				List<ClientInfo> clients = this.getClients();

				if (isPaging) {
					if (filter != null) {
						return new ChariotResponse(true, null, getFilteredResponse(clients, limit, offset, filter));
					} else {
						return new ChariotResponse(true, null, getResponse(clients, limit, offset));
					}
				} else {
					ClientsStatus clientStatus;
					if (this.sessionManager != null) {
						clientStatus = new ClientsStatus(this.sessionManager.getNumberOfActiveClientSessions(), clients);
					} else {
						clientStatus = new ClientsStatus(0, Collections.emptyList());
					}
					return new ChariotResponse(true, null, clientStatus);
				}
			} else if (PATH_TOKEN_RETAINED.equals(pathTokens[0]) ) {
				return new ChariotResponse(true, null, getRetainedMessages());
			} else {
				throw new InvalidArgumentCirrusException(StringUtils.join("Invalid request path ", request.getServletPath()));
			}
		} else if(pathTokens.length == 2) {
			if (PATH_TOKEN_TRACKER.equals(pathTokens[0])) {
				Map<String, String> params = request.getParameters();
				if (PATH_TOKEN_COUNTS.equals(pathTokens[1])) {
					if (this.sessionManager != null) {
						// Before counts are returned, the total is refreshed from all session ids
						// and the active count from the session manager. While the server has
						// never started, the tracker keeps its previous values.
						this.statsTracker.setTotalClientSessions(this.sessionManager.getSessionIds().size());
						this.statsTracker.setActiveClientSessions(this.sessionManager.getNumberOfActiveClientSessions());
					}
					return new ChariotResponse(true, null, this.statsTracker.getCountMap());
				} else if (PATH_TOKEN_TRENDS.equals(pathTokens[1])) {
					// Boolean.valueOf accepts "true" in any letter case. Any other value or a
					// missing parameter returns the full trend map.
					if (params.containsKey(PARAM_LATEST) && Boolean.valueOf(params.get(PARAM_LATEST))) {
						return new ChariotResponse(true, null, this.statsTracker.getLatestTrendMap());
					} else {
						return new ChariotResponse(true, null, this.statsTracker.getTrendMap());
					}
				} else {
					throw new InvalidArgumentCirrusException(StringUtils.join("Invalid request path ", request.getServletPath()));
				}
			} else {
				throw new InvalidArgumentCirrusException(StringUtils.join("Invalid request path ", request.getServletPath()));
			}
		} else {
			throw new InvalidArgumentCirrusException(StringUtils.join("Invalid request path ", request.getServletPath()));
		}
	}

	@Override
	public ChariotResponse update(ChariotRequest request) throws CirrusException {
		throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
	}

	@Override
	public ChariotResponse delete(ChariotRequest request) throws CirrusException {
		throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
	}

	@Override
	public ChariotResponse action(ChariotRequest request) throws CirrusException {
		AuthUtils.authorize(PERMISSION_ACTION);
		boolean success = false;
		String action = request.getAction();
		logger.debug("Handling Chariot Server action: {}", action);
		String[] pathTokens = request.getPathTokens();
		if(pathTokens == null || pathTokens.length == 0) {
			if(ACTION_START.equals(action)) {
				// This local shadows the serverStatus field. Success requires the returned status
				// to report running, so a start refused by the license reports failure.
				ServerStatus serverStatus = start();
				if (serverStatus != null && serverStatus.isRunning()) {
					success = true;
				}
			} else if(ACTION_STOP.equals(action)) {
				success = stop();
			} else if(ACTION_DISCONNECT.equals(action)){
				Map<String, String> params = request.getParameters();
				String clientId = params.get(PARAM_CLIENT_ID);
				success = disconnectClient(clientId);
			} else if(ACTION_REMOVE.equals(action)) {
				Map<String, String> params = request.getParameters();
				String clientId = params.get(PARAM_CLIENT_ID);
				success = removeClient(clientId);
			} else if(ACTION_DEBUG_MODE.equals(action)) {
				Map<String, String> params = request.getParameters();
				// A missing enabled parameter parses as false, which turns debug mode off.
				Boolean enabled = Boolean.parseBoolean(params.get(PARAM_ENABLED));
				ServerSettings.getInstance().setDebugModeEnabled(enabled);
				success = true;
			} else {
				throw new InvalidArgumentCirrusException("action", action);
			}
		} else if (pathTokens.length == 1) {
			if (PATH_TOKEN_RETAINED.equals(pathTokens[0])) {
				if(ACTION_CLEAR.equals(action)) {
					Map<String, String> params = request.getParameters();
					String topic = params.get(PARAM_TOPIC);
					if(topic != null) {
						logger.debug("Clearing any retained message on topic '{}'", topic);
						// Clearing works by passing a message built from the topic alone as the
						// retained update for that topic.
						this.subscriptionManager.updateRetainedMessage(new InternalMessage(topic));
						return new ChariotResponse(true, StringUtils.join("Retained message on topic '", topic, "' cleared"), null);
					} else {
						Map<String, Object> requestBody = request.getDataObject();
						if (requestBody != null && requestBody.containsKey(FIELD_TOPICS)) {
							try {
								// The body field is cast unchecked to a list of topic strings. Any
								// exception while casting or clearing is logged and ends in the
								// MISSING_FIELDS error, and topics cleared before the exception
								// stay cleared.
								List<String> topics = (List<String>) requestBody.get(FIELD_TOPICS);
								logger.debug("Found {} retained topics to bulk delete", topics.size());
								for (String t : topics) {
									logger.debug("Clearing any retained message on topic '{}'", t);
									this.subscriptionManager.updateRetainedMessage(new InternalMessage(t));
								}
								return new ChariotResponse(true, StringUtils.join(topics.size(), " retained messages cleared"), null);
							} catch (Exception e) {
								logger.error("Error parsing request body for list of retained topics", e);
							}
						}
						throw new CirrusException(CirrusErrorCode.MISSING_FIELDS, "Missing required parameter 'topic' or request body containing topics");
					}
				} else {
					throw new InvalidArgumentCirrusException("action", action);
				}
			} else {
				throw new InvalidArgumentCirrusException(StringUtils.join("Invalid request path ", request.getServletPath()));
			}
		} else {
			throw new InvalidArgumentCirrusException(StringUtils.join("Invalid request path ", request.getServletPath()));
		}
		return new ChariotResponse(success, null, this.serverStatus);
	}

	@Override
	public List<String> getVersions() {
		return ChariotRequestVersion.getSupportedVersions();
	}

	// IConfigHandler methods
	// ----------------------
	@Override
	public String getHandlerId() {
		return ALIAS;
	}

	@Override
	public String getPid() {
		return PID;
	}

	@Override
	public String getFilterId() {
		return FILTER_ID;
	}

	@Override
	public Map<String, ConfigPropertyType> getPropertyTypeMap() {
		return configPropertyMap;
	}

	@Override
	public Set<String> getFilteredProperties() {
		return FILTERED_CONFIG_PROPS;
	}

	@Override
	public Map<String, Object> getFilterablePropertyMap() {
		return new ServerConfigMap();
	}

	@Override
	public Map<PermissionAction, String> getPermissions() {
		return permissionMap;
	}

	@JsonFilter(FILTER_ID)
	public class ServerConfigMap extends HashMap<String, Object> {
		private static final long serialVersionUID = 8454087103605572959L;
	}

	// MISC
	// -------------------------------------------------

	public Response<ClientInfo> getResponse(List<ClientInfo> list, int limit, int offset) {
		int remaining = list.size() - offset;
		int amount = limit <= remaining ? limit : remaining;
		List<ClientInfo> results = list.subList(offset, amount + offset);
		return new Response<>(results, offset, limit, list.size());
	}

	// Filters first and then pages the matches, reporting the filtered count as the total. For
	// example, with 12 matches, limit 5 and offset 10, the page is subList(10, 12).
	public Response<ClientInfo> getFilteredResponse(List<ClientInfo> list, int limit, int offset, ResourceFilterParams filter) throws InvalidArgumentCirrusException {
		MqttClientFilter clientFilter = MqttClientFilter.getFilter(filter.getName(), filter.getMatch());
		List<ClientInfo> filteredResults = new ArrayList<>();
		for(ClientInfo status : list) {
			if(clientFilter.apply(status)) {
				filteredResults.add(status);
			}
		}
		int remaining = filteredResults.size() - offset;
		int amount = limit <= remaining ? limit : remaining;
		List<ClientInfo> results = filteredResults.subList(offset, amount + offset);
		return new Response<>(results, offset, limit, filteredResults.size());
	}

	// Server State
	// ------------

	public static class ServerState extends PersistedResource<String> {

		/**
		 * Fixed id, so at most one server state record is stored under the "server" resource type.
		 * readStoredServerState looks it up with this id.
		 */
		private static final String ID = "ChariotMqttServer";
		private static final String KEY_NAME = "name";
		private static final String KEY_STOPPED = "isStopped";
		private static final String KEY_STOPPED_ON = "stoppedOn";
		private static final String RESOURCE_TYPE = ALIAS;

		/**
		 * Wraps an existing property map, either from the builder or as read from persistence,
		 * under the fixed id and type.
		 */
		protected ServerState(Map<String, Object> infoProps) {
			super(ID, RESOURCE_TYPE, infoProps);
		}

		/**
		 * Unboxes the stored flag. The map must contain the isStopped key, which the builder
		 * always puts.
		 */
		protected boolean isStopped() {
			return (boolean) getProperties().get(KEY_STOPPED);
		}

		protected Integer stoppedOn() {
			return (Integer) getProperties().get(KEY_STOPPED_ON);
		}

		/**
		 * Stopping records the current epoch milliseconds. Starting leaves the previous stoppedOn
		 * value in place.
		 */
		protected void setStopped(boolean isStopped) {
			getProperties().put(KEY_STOPPED, isStopped);
			if(isStopped) {
				getProperties().put(KEY_STOPPED_ON, new Date().getTime());
			}
		}

		/**
		 * Produces a state that is not stopped and has no stoppedOn unless those are set. build
		 * also stores the fixed name.
		 */
		public static class ServerStateBuilder {

			public boolean isStopped = false;
			public Date stoppedOn;

			public ServerStateBuilder isStopped(boolean isStopped) {
				this.isStopped = isStopped;
				return this;
			}

			public ServerStateBuilder stoppedOn(Date stoppedOn) {
				this.stoppedOn = stoppedOn;
				return this;
			}

			public ServerState build() {
				Map<String, Object> props = new HashMap<>();
				props.put(KEY_STOPPED, isStopped);
				props.put(KEY_STOPPED_ON, stoppedOn == null ? null : stoppedOn.getTime());
				props.put(KEY_NAME, ID);
				return new ServerState(props);
			}

		}
	}

	// Mutates the in-memory state, then writes it through the persistence service. The update
	// result is only traced. serverState must already be set by initServerState, which activate
	// and setup both run.
	private void updateServerState(boolean isStopped) {
		logger.trace("Updating Server State: isStopped = {}", isStopped);
		this.serverState.setStopped(isStopped);
		boolean result = this.persistenceService.update(this.serverState);
		logger.trace("Server State updated {}", result);
	}

	// Loads the persisted record, or creates and stores a new one that is not stopped. The first
	// activation with no stored record therefore starts the server.
	private void initServerState() {
		logger.trace("Initializing Server State");
		this.serverState = readStoredServerState();
		if(this.serverState == null) {
			logger.trace("Creating new Server State");
			this.serverState = new ServerState.ServerStateBuilder()
					.isStopped(false)
					.build();
			boolean result = persistenceService.create(this.serverState);
			logger.trace("Server State created {}", result);
		}
		logger.trace("Initialized Server State: isStopped = {}", this.serverState.isStopped());
	}

	// Reads the record by resource type "server" and the fixed id, then wraps its properties in a
	// new ServerState. Returns null when nothing is stored.
	private ServerState readStoredServerState() {
		logger.trace("Reading Server State");
		PersistedResource<String> resource = (PersistedResource<String>) this.persistenceService.read(ALIAS, ServerState.ID);
		if (resource != null) {
			ServerState serverState = new ServerState(resource.getProperties());
			logger.trace("Server State read: isStopped = {}", serverState.isStopped());
			return serverState;
		}
		logger.trace("No Server State found");
		return null;
	}

	// Summary row for each retained message returned by the retained path. Note the constructor
	// argument order: topic, QoS, timestamp, then size.
	public static class RetainedMessage {
		private String topic;
		private Integer qos;
		private Long timestamp;
		private Integer size;

		public RetainedMessage(String topic, Integer qos, Long timestamp, Integer size) {
			this.topic = topic;
			this.qos = qos;
			this.size = size;
			this.timestamp = timestamp;
		}

		public String getTopic() {
			return topic;
		}

		public Integer getQos() {
			return qos;
		}

		public Integer getSize() {
			return size;
		}

		public Long getTimestamp() {
			return timestamp;
		}
	}

	// Posts lifecycle and client events to EventAdmin only while an instance is set. postEvent
	// hands events over for asynchronous delivery. Each event carries the current epoch
	// milliseconds.
	public static class EventAdminHandler implements ServerEventHandler {

		private boolean enabled = false;
		private EventAdmin eventAdmin;

		public void setEventAdmin(EventAdmin eventAdmin) {
			this.enabled = eventAdmin != null;
			this.eventAdmin = eventAdmin;
		}

		@Override
		public void handleClientDisconnect(String clientId, String ipAddress, String message) {
			if (this.enabled) {
				this.eventAdmin.postEvent(new ClientDisconnectEvent(clientId, ipAddress,
						message, new Date().getTime()));
			}
		}

		@Override
		public void handleClientConnect(String clientId, String ipAddress, String message) {
			if (this.enabled) {
				this.eventAdmin.postEvent(new ClientConnectEvent(clientId, ipAddress,
						message, new Date().getTime()));
			}
		}

		@Override
		public void handleServerStart() {
			if (this.enabled) {
				this.eventAdmin.postEvent(new ServerStartEvent(new Date().getTime()));
			}
		}

		@Override
		public void handleServerStop() {
			if (this.enabled) {
				this.eventAdmin.postEvent(new ServerStopEvent(new Date().getTime()));
			}
		}
	}

	// Default event handler until EventAdmin is bound. Every callback does nothing.
	public static class NoOpEventHandler implements ServerEventHandler {

		@Override
		public void handleClientDisconnect(String clientId, String ipAddress, String message) {

		}

		@Override
		public void handleClientConnect(String clientId, String ipAddress, String message) {

		}

		@Override
		public void handleServerStart() {

		}

		@Override
		public void handleServerStop() {

		}
	}

	// Returns a null id and does nothing on SSL setup. The handler that bindISystemService
	// actually registers is the anonymous one built there.
	public static class SystemEventHandlers implements ISystemEventHandler {

		@Override
		public String getId() {
			return null;
		}

		@Override
		public void handleSslSetup() {

		}
	}

	@Override
	public void credentialsUpdated(String username) {
		logger.debug("Mqtt credential {} was updated", username);
		if(this.packetHandler != null) {
			this.packetHandler.handleCredentialChange(username);
		}

	}

	@Override
	public void credentialsDeleted(String username) {
		logger.debug("Mqtt credential {} was deleted", username);
		if(this.packetHandler != null) {
			this.packetHandler.handleCredentialChange(username);
		}
	}
}
