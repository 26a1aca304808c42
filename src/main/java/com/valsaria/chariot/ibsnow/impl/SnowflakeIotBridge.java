/*
 * Runs a Snowflake IoT bridge as an OSGi component, starting a Sparkplug host application and a
 * raw MQTT application from its configuration once the license and Stripe subscription checks
 * pass. The same component answers requests under /ibsnow/: bridge status, start and stop actions,
 * and uploading, listing and deleting certificate files. A persisted IotBridgeStatus record holds
 * the user's stopped flag, metering counters and the last error, and a MeterEventThread reads and
 * updates it every minute to report usage to Stripe. stateLock serializes startup and shutdown,
 * eventThreadLock guards the meter thread reference, and fileLock guards the certificate folder.
 * activate must create the status record before anything starts, because startup and error
 * reporting write to that record.
 */
package com.valsaria.chariot.ibsnow.impl;

import com.valsaria.chariot.api.exception.StripeErrorCirrusException;
import com.valsaria.chariot.api.model.ChariotRequest;
import com.valsaria.chariot.api.model.ChariotRequestVersion;
import com.valsaria.chariot.api.model.ChariotResponse;
import com.valsaria.chariot.api.model.ConfigPropertyType;
import com.valsaria.chariot.api.model.PersistedResource;
import com.valsaria.chariot.api.model.SnowflakeIotBridgeServerConfig;
import com.valsaria.chariot.api.model.StripeInvoiceStatus;
import com.valsaria.chariot.api.model.StripeState;
import com.valsaria.chariot.api.model.StripeSubscriptionStatus;
import com.valsaria.chariot.api.model.license.ILicenseStateChangeListener;
import com.valsaria.chariot.api.model.license.LicenseState;
import com.valsaria.chariot.api.model.license.UsageMeterInfo;
import com.valsaria.chariot.api.service.IChariotRequestHandler;
import com.valsaria.chariot.api.service.IConfigHandler;
import com.valsaria.chariot.api.service.ILicenseService;
import com.valsaria.chariot.api.service.IPersistenceService;
import com.valsaria.chariot.api.service.ISnowflakeIotBridgeServerService;
import com.valsaria.chariot.api.service.ISnowflakeIotBridgeService;
import com.valsaria.chariot.api.service.IStripeService;
import com.valsaria.chariot.api.util.AuthUtils;
import com.valsaria.chariot.common.model.PermissionAction;
import com.valsaria.chariot.common.util.FileUtils;
import com.valsaria.chariot.ibsnow.SnowflakeIotBridgeStatus;
import com.valsaria.common.util.SecurityUtils;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.common.util.exception.InvalidArgumentCirrusException;
import com.valsaria.common.util.exception.NotFoundCirrusException;
import com.valsaria.iotbridge.common.info.StatisticsTracker;
import com.valsaria.iotbridge.snowflake.SnowflakeHostApplication;
import com.valsaria.iotbridge.snowflake.SnowflakeRawMqttApplication;
import com.valsaria.iotbridge.snowflake.config.SnowflakeBridgeConfig;
import com.fasterxml.jackson.annotation.JsonFilter;

import jakarta.servlet.http.Part;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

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
 * Published as four services and subscribed to the three ibsnowserver topics; the configuration is
 * optional, so activate and modified can get a map with no bridge keys, which startIfEnabled then
 * ignores.
 */
@Component(
	   	name=SnowflakeIotBridge.PID,
	   	immediate=true,
	   	service= {IChariotRequestHandler.class, IConfigHandler.class, EventHandler.class, ISnowflakeIotBridgeService.class},
	   	property= {"type=default", "event.topics=ibsnowserver/create", "event.topics=ibsnowserver/delete", "event.topics=ibsnowserver/update"},
	   	configurationPolicy=ConfigurationPolicy.OPTIONAL,
	   	configurationPid=SnowflakeIotBridge.PID
	)
public class SnowflakeIotBridge 
	implements IChariotRequestHandler, IConfigHandler, ILicenseStateChangeListener, EventHandler, ISnowflakeIotBridgeService {

	
	// Serves as both the component name and the configuration PID, so configuration updates for
	// this PID arrive through modified.
	static final String PID = "com.valsaria.chariot.ibsnow";
	
	// Links the @JsonFilter on SnowflakeIotBridgeConfigMap to the ID returned by getFilterId.
	public static final String FILTER_ID = "ibsnowFilter";
	
	// The path tokens after /ibsnow/ pick the operation: no tokens means status or action, and the
	// single token "certs" means the certificate files.
	private static final String PATTERN = "/ibsnow/*";
	private static final String PATTERN_CERTS = "certs";
	
	public static final String DOMAIN = "ibsnow";
	// Each request handler authorizes against one of these strings before doing any work;
	// permissionMap exposes the same strings by action.
	private static final String PERMISSION_VIEW = AuthUtils.getPermissionString(DOMAIN, PermissionAction.READ);
	private static final String PERMISSION_DELETE = AuthUtils.getPermissionString(DOMAIN, PermissionAction.DELETE);
	private static final String PERMISSION_CREATE = AuthUtils.getPermissionString(DOMAIN, PermissionAction.CREATE);
	private static final String PERMISSION_UPDATE = AuthUtils.getPermissionString(DOMAIN, PermissionAction.UPDATE);
	private static final String PERMISSION_ACTION = AuthUtils.getPermissionString(DOMAIN, PermissionAction.ACTION);
	private static final Map<PermissionAction,String> permissionMap = new HashMap<>();

	private static final String MODULE_ID = "ibsnow";

	// Configuration keys with this prefix lose it and go into the streaming profile Properties
	// given to both applications.
	private static final String CONFIG_KEY_PREFIX_STREAMING_PROFILE = "streaming_profile_";	
	
	// License feature key whose value is the subscription ID passed to every Stripe call; it may
	// be absent, which leaves subscriptionId null.
	private static final String FEATURE_KEY_IBSNOW_SUBSCRIPTION_ID = "ibsnow-subscription-id";
	
	// Supplies the MQTT server list that startup turns into the mqtt_servers configuration entry.
	public ISnowflakeIotBridgeServerService serverService;
	
	@Reference(name="licenseService",
	           bind="bindILicenseService",
	           unbind="unbindILicenseService")
	public ILicenseService licenseService;
	
	public IPersistenceService persistenceService;
	
	public IStripeService stripeService;
	
	private static final Set<String> FILTERED_PROPS;
	
	private static final String ACTION_START = "start";
	private static final String ACTION_STOP = "stop";
	
	private static final Map<String, ConfigPropertyType> configPropertyMap;
	
	// In-memory status returned by read and action; handleEvent sets its restart-required flag and
	// startup clears it.
	private SnowflakeIotBridgeStatus bridgeStatus = new SnowflakeIotBridgeStatus();	

	// Copy of the last configuration that contained an application flag; startup refuses to run
	// while this is null and adds mqtt_servers to it on each run.
	private Map<String, Object> bridgeConfig;
	
	private Properties streamingProfileProperties;
	
	// True when either application flag is true at the last startup attempt; only
	// updateBridgeStatus reports it.
	private Boolean enabled = false;
	
	private SnowflakeHostApplication snowflakeHostApplication;
	private SnowflakeRawMqttApplication snowflakeRawMqttApplication;
	
	// Current license state, first taken from listener registration and then replaced in
	// licenseStateChanged; while it is null every license check returns false.
	private LicenseState state;
	// Last subscription status string seen by the meter thread, passed out through getMeterInfo.
	private String subscriptionStatus = null;
	// Set only after both applications start without an exception and cleared by shutdown; startup
	// will not run again while it is true.
	private Boolean appRunning = false;
	// Upcoming invoice fetched during Stripe checks; getMeterInfo takes its totals from here.
	private StripeInvoiceStatus invoiceStatus = null;
	
	// Relative path, so it resolves against the process working directory; getFilename and the
	// certificate handlers all build paths inside it.
	private File uploadFolder = new File("ibsnow/certs");
	private int maxMemSize = 4096;
	private int maxFileSize = 1048576;
	// Files listed through the API: those found at activation plus each successful upload. File
	// equality is by path, so uploading the same name again adds no second entry.
	private final Set<File> uploadedFiles = new HashSet<>();
	private final Object fileLock = new Object();
	
	// Held by start, stop, both restarts, deactivate and licenseStateChanged so that startup and
	// shutdown never interleave.
	private final Object stateLock = new Object();
	private final Object eventThreadLock = new Object();
	
	// Persisted status record, null until activate runs initIotBridgeStatus; while its stopped
	// flag is true, startIfEnabled and license changes do not start the bridge.
	private IotBridgeStatus iotBridgeStatus = null;
	
	private MeterEventThread meterEventThread;
	
	private String subscriptionId = null;
	// Set by the meter thread when a Stripe error reports OFFLINE_EXPIRED; while it is set, the
	// loop keeps checking, restarts the application after a successful endpoint test, and then
	// clears the flag.
	private boolean stripeOfflineExpired = false;
	
	// When true, the meter thread skips sendMeteredEvent but still treats the event as sent, so
	// the unit count is cleared as if it had been reported.
	private boolean testMode = false;
	
    static {
    	permissionMap.put(PermissionAction.READ, PERMISSION_VIEW);
		permissionMap.put(PermissionAction.CREATE, PERMISSION_CREATE);
		permissionMap.put(PermissionAction.UPDATE, PERMISSION_UPDATE);
		permissionMap.put(PermissionAction.DELETE, PERMISSION_DELETE);
		permissionMap.put(PermissionAction.ACTION, PERMISSION_ACTION);
		
		// Built from an empty argument list, so the set holds no property names.
		FILTERED_PROPS = new HashSet<>(Arrays.asList(
				
		));
		
        // Declares the value type of each bridge configuration key; getPropertyTypeMap returns
        // this map as it is.
        configPropertyMap = new HashMap<>();
        
        /*
         * IBSNOW Common properties
         */
        configPropertyMap.put("ibsnow_version", ConfigPropertyType.STRING);
        configPropertyMap.put("ibsnow_schema_version", ConfigPropertyType.STRING);
        configPropertyMap.put("ibsnow_cloud_region", ConfigPropertyType.STRING);
        
        /*
         * Snowflake Config
         */
        configPropertyMap.put("snowflake_application_enabled", ConfigPropertyType.BOOLEAN);
        configPropertyMap.put("snowflake_mqtt_application_enabled", ConfigPropertyType.BOOLEAN);
        configPropertyMap.put("snowflake_streaming_channel_scheme", ConfigPropertyType.STRING);
        configPropertyMap.put("snowflake_streaming_channel_scheme_prefix", ConfigPropertyType.STRING);
        configPropertyMap.put("snowflake_streaming_channel_name", ConfigPropertyType.STRING);
        configPropertyMap.put("snowflake_streaming_table_name", ConfigPropertyType.STRING);
        configPropertyMap.put("snowflake_mqtt_streaming_table_name", ConfigPropertyType.STRING);
        configPropertyMap.put("snowflake_max_mqtt_streaming_channels", ConfigPropertyType.INTEGER);
        configPropertyMap.put("snowflake_max_streaming_insert_batch_size", ConfigPropertyType.INTEGER);
        configPropertyMap.put("snowflake_max_mqtt_streaming_insert_batch_size", ConfigPropertyType.INTEGER);
        configPropertyMap.put("snowflake_topic_based_mqtt_streaming_insert", ConfigPropertyType.BOOLEAN);
        configPropertyMap.put("snowflake_streaming_ingest_task_period", ConfigPropertyType.LONG);
        configPropertyMap.put("snowflake_mqtt_streaming_ingest_task_period", ConfigPropertyType.LONG);
        
        /*
         * Snowflake NOTIFY Config
         */
        configPropertyMap.put("snowflake_notify_db_name", ConfigPropertyType.STRING);
        configPropertyMap.put("snowflake_notify_schema_name", ConfigPropertyType.STRING);
        configPropertyMap.put("snowflake_notify_warehouse_name", ConfigPropertyType.STRING);
        
        /*
         * Snowflake IBSNOW Metrics Config
         */
        configPropertyMap.put("ibsnow_metrics_enabled", ConfigPropertyType.BOOLEAN);
        configPropertyMap.put("ibsnow_metrics_sparkplug_group_id", ConfigPropertyType.STRING);
        configPropertyMap.put("ibsnow_metrics_bridge_info_sparkplug_edge_node_id", ConfigPropertyType.STRING);
        configPropertyMap.put("ibsnow_metrics_edge_node_info_sparkplug_edge_node_id", ConfigPropertyType.STRING);
        configPropertyMap.put("ibsnow_metrics_mqtt_client_info_sparkplug_edge_node_id", ConfigPropertyType.STRING);
        
        /*
         * Snowflake NOTIFY Task Config
         */
        configPropertyMap.put("snowflake_notify_task_enabled", ConfigPropertyType.BOOLEAN);
        configPropertyMap.put("snowflake_notify_task_birth_thread_count", ConfigPropertyType.INTEGER);
        configPropertyMap.put("snowflake_notify_nbirth_retries", ConfigPropertyType.INTEGER);
        configPropertyMap.put("snowflake_notify_nbirth_task_delay", ConfigPropertyType.LONG);
        configPropertyMap.put("snowflake_notify_data_task_delay", ConfigPropertyType.LONG);
        configPropertyMap.put("snowflake_notify_task_keep_alive", ConfigPropertyType.LONG);
        
        /*
         * Snowflake performance metrics properties
         */
        configPropertyMap.put("snowflake_enable_performance_metrics", ConfigPropertyType.BOOLEAN);
    }
    
	final static Logger logger = LoggerFactory.getLogger(SnowflakeIotBridge.class);
	
	// Non-static inner map tagged with FILTER_ID, so Jackson serialization of it goes through the
	// property filter registered under that ID.
	@JsonFilter(SnowflakeIotBridge.FILTER_ID)
	public class SnowflakeIotBridgeConfigMap extends HashMap<String,Object> {
		private static final long serialVersionUID = 8454087103605572959L;
	}
	
	@Reference
	public void bindISnowflakeIotBridgeServerService(ISnowflakeIotBridgeServerService serverService) {
		logger.debug("Binding IBSNOW Server Configuration Service");
		this.serverService = serverService;
	}
	
	// Registering as a listener returns the current license state, from which the subscription ID
	// is read; if registration throws, state and subscriptionId keep their earlier values.
	public void bindILicenseService(ILicenseService service) {
		logger.debug("Binding License Service {}", service.getClass());
		this.licenseService = service;
		try {
			this.state = licenseService.registerListener(this);
			subscriptionId = (String)this.state.getFeatures().getOrDefault(FEATURE_KEY_IBSNOW_SUBSCRIPTION_ID, null);
		} catch (CirrusException e) {
			logger.error("Error attempting to register ILicenseStateChangeListener", e);
		}
	}
	
	// Unregisters this listener before dropping the reference, so license changes stop arriving
	// once the service is gone.
	public void unbindILicenseService(ILicenseService service) {
		logger.debug("Unbinding License Service {}", service.getClass());
		licenseService.unregisterListener(this);
		this.licenseService = null;
	}
	
	// Binds only the persistence service whose name property is "default"; the IotBridgeStatus
	// record is stored there.
	@Reference(target="(name=default)")
	public void bindIPersistenceService(IPersistenceService persistenceService) {
		logger.debug("Binding Persistence Service [{}]", persistenceService.getName());
		this.persistenceService = persistenceService;
	}
	
	@Reference
	public void bindIStripeService(IStripeService stripeService) {
		logger.debug("Binding Stripe Service");
		this.stripeService = stripeService;
	}
	
	@Activate
	void activate(Map<String, Object> config) throws Exception {
		logger.debug("Snowflake IoT Bridge ACTIVATED");
		
		if (!uploadFolder.exists()) {
			uploadFolder.mkdirs();
			logger.debug("IBSNOW upload folder created: {}", uploadFolder.getCanonicalPath());
		} else {
			logger.debug("IBSNOW upload folder found: {}", uploadFolder.getCanonicalPath());
		}
		
		// Check for existing files so we can remove them from the system later
		File[] files = uploadFolder.listFiles();
		for (File file : files) {
			uploadedFiles.add(file);
		}
		
		initIotBridgeStatus();
		
		startIfEnabled(config);
	}
	
	@Modified
	void modified(Map<String, Object> config) throws Exception {
		logger.debug("Snowflake IoT Bridge MODIFIED");
		restart(config);
	}
	
	@Deactivate
	void deactivate() {
		logger.debug("Snowflake IoT Bridge DEACTIVATED");
		synchronized (stateLock) {
			shutdown();
		}
		
		stopMeterEventThread();
	}
	
    // Clears the persisted stopped flag before starting, so later configuration and license
    // changes may start the bridge again; the flag stays cleared even if startup returns false.
    public boolean start() {
    	boolean startup;
    	synchronized (stateLock) {
    		updateIotBridgeStatus(false);
    		startup = startup();
    	}
    	return startup;
    }
    
    // Sets the persisted stopped flag and stoppedOn time first, so that startIfEnabled and
    // licenseStateChanged leave the bridge stopped until start is called.
    public boolean stop() {
    	boolean shutdown;
    	synchronized (stateLock) {
    		updateIotBridgeStatus(true);
    		shutdown = shutdown();
    	}
    	return shutdown;
    }
	
	/*
	 * Account for server configuration changes
	 */
    public void restart(Map<String, Object> config) {
		synchronized (stateLock) {
			shutdown(); // This catches an error on the shutdown and continues
			startIfEnabled(config);
		}
    }
    
    // Restarts with the stored bridgeConfig; licenseStateChanged uses this when a trial becomes a
    // purchased subscription.
    public void restart() {
    	synchronized (stateLock) {
    		shutdown();
    		startup();
    	}
    }
	
	public boolean startIfEnabled(Map<String, Object> config) {
		// Acts only on a configuration that contains at least one application flag. That
		// configuration is stored even when the persisted status says stopped, in which case the
		// method returns false without starting. For example, a map with
		// snowflake_application_enabled=false is stored, and startup then returns false because
		// neither application is enabled.
		if (config != null &&
		    !config.isEmpty() &&
		    (config.containsKey("snowflake_application_enabled") ||
		     config.containsKey("snowflake_mqtt_application_enabled"))) {
			
			for (String key : config.keySet()) {
				logger.trace(" Config: {} -> {}", key, config.get(key));
			}
			
			this.bridgeConfig = new HashMap<>(config);
			
			this.streamingProfileProperties = getStreamingProfileProps(config);
			
			if (iotBridgeStatus != null && !iotBridgeStatus.isStopped()) {
				return startup();
			}
		} else {
			logger.debug("Snowflake IoT Bridge not configured");
		}
		
		return false;
	}
	
    /*
     * Start the Snowflake Bridge
     */
	private boolean startup() {
		try {
			// Check License state
			if (!isStateActiveOrTrial()) {
				logger.debug("Not starting Snowflake IoT Bridge, license feature not active");
				return false;
			}
			
			if (bridgeConfig == null) {
				logger.debug("Not starting Snowflake IoT Bridge, not configured");
				return false;
			}
			
			// Outside of a trial, Stripe must be ready
			if (!isTrialRunning() && !isStripeSetupAndReady()) {
				logger.debug("Not starting Snowflake IoT Bridge, Stripe not ready");
				return false;
			}
			
			enabled =  (Boolean)bridgeConfig.get("snowflake_application_enabled") ||
					   (Boolean)bridgeConfig.get("snowflake_mqtt_application_enabled");
			
			if(!enabled) {
				return false;
			}
			
			if (appRunning) {
				logger.warn("Not starting Snowflake IoT Bridge, it is already running");
				return false;
			}
			
			bridgeStatus.setRestartRequired(false);
			
			/*
			 * Process ibsnowServer Configuration List
			 */	
			List<SnowflakeIotBridgeServerConfig> configs = serverService.getConfigs();
			// Each server config becomes a map of mqtt_* keys, and the subscription strings are
			// split on commas with any surrounding whitespace, so "a/#, b/+" becomes ["a/#",
			// "b/+"].
			List<Map<String,Object>> serverConfigList = new ArrayList<>();
			for(int i=0; i<configs.size();i++) {
				SnowflakeIotBridgeServerConfig cfg = configs.get(i);
				
				Map<String,Object> bridgeConfigServer = new HashMap<>();
				
				bridgeConfigServer.put("mqtt_server_name",cfg.getName());
				bridgeConfigServer.put("mqtt_server_url",cfg.getUrl());
				bridgeConfigServer.put("mqtt_username",cfg.getUsername());
				bridgeConfigServer.put("mqtt_password",cfg.getPassword());
				bridgeConfigServer.put("mqtt_keepalive_timeout",cfg.getKeepAlive());
				bridgeConfigServer.put("mqtt_ca_cert_chain_path",cfg.getCaCertChain());
				bridgeConfigServer.put("mqtt_client_cert_path",cfg.getClientCert());
				bridgeConfigServer.put("mqtt_client_public_key_path", cfg.getClientPrivateKey());
				bridgeConfigServer.put("mqtt_client_private_key_password", cfg.getClientPrivateKeyPassword());
				bridgeConfigServer.put("mqtt_verify_hostname", cfg.getVerifyHostname());
				bridgeConfigServer.put("mqtt_client_id", cfg.getClientId());
				bridgeConfigServer.put("mqtt_raw_client_id", cfg.getRawClientId());
				
				if( cfg.getSubscriptions() != null ) {
					bridgeConfigServer.put("mqtt_sparkplug_subscriptions", Arrays.asList(cfg.getSubscriptions().split("\\s*,\\s*")));
				}
				
				if( cfg.getRawSubscriptions() != null ) {
					bridgeConfigServer.put("mqtt_subscriptions", Arrays.asList(cfg.getRawSubscriptions().split("\\s*,\\s*")));
				}
				
				serverConfigList.add(bridgeConfigServer);
			}
			
			// This entry is rebuilt on every startup, which is how server changes flagged by
			// handleEvent take effect.
			bridgeConfig.put("mqtt_servers", serverConfigList);
			
			// Rebuilding the profile here reads the private key file again, so a key file replaced
			// since the last configuration change is used.
			this.streamingProfileProperties = getStreamingProfileProps(bridgeConfig);			
			
			SnowflakeBridgeConfig snowflakeBridgeConfig = new SnowflakeBridgeConfig(bridgeConfig);
			
			// The host application is created first because the raw MQTT application receives a
			// reference to it; that reference is null when the host application is disabled.
			if(snowflakeBridgeConfig.isSparkplugApplicationEnabled()) {
				snowflakeHostApplication = new SnowflakeHostApplication(snowflakeBridgeConfig, streamingProfileProperties);
				logger.info("Starting Snowflake Host Application");
				snowflakeHostApplication.start(true);
			} else {
				logger.info("Snowflake Host Application is disabled in configuration");
			}
			
			if(snowflakeBridgeConfig.isRawMqttApplicationEnabled()) {		
				logger.info("Starting Snowflake Raw MQTT Application");
				
				snowflakeRawMqttApplication = new SnowflakeRawMqttApplication(snowflakeBridgeConfig, streamingProfileProperties, snowflakeHostApplication);
				snowflakeRawMqttApplication.start();
			} else {
				logger.info("Snowflake Raw MQTT Application is disabled in configuration");
			}
			
			appRunning = true;
			
			// Usage is metered only outside a trial, and startMeterEventThread replaces any thread
			// still running from before.
			if (!isTrialRunning()) {
				startMeterEventThread();
			}
			
			// Writes stopped=false to the persisted status after a successful start.
			updateIotBridgeStatus(false);
		} catch (Exception e) {
			logger.error("Failed to start the Host Application", e);
			return false;
		}
		return appRunning;
	}
	
	/*
	 * Stop the Snowflake Bridge
	 */
	private boolean shutdown() {
		try {
			stopMeterEventThread();
			
			if (snowflakeHostApplication != null) {
				logger.info("Shutting down Snowflake Application");
				snowflakeHostApplication.shutdown();
				snowflakeHostApplication = null;
			}
			if (snowflakeRawMqttApplication != null) {
				logger.info("Shutting down Snowflake Raw Mqtt Application");
				snowflakeRawMqttApplication.shutdown();
				snowflakeRawMqttApplication = null;
			}
			
			appRunning = false;
		} catch (Exception e) {
			logger.error("Failed to shutdown the Host Application", e);
		}
		return !appRunning;
	}
	
	// These methods are synchronized as the meter event thread can fire at any time
	// and these methods can also interrupt the thread.
	private boolean isMeterEventThreadRunning() {
		synchronized(eventThreadLock) {
			return meterEventThread != null && meterEventThread.isAlive();
		}
	}
	
	private void interruptMeterEventThread() {
		synchronized(eventThreadLock) {
			if (meterEventThread != null) {
				meterEventThread.interrupt();
			}
		}
	}

	// Replaces any existing thread. The nested stopMeterEventThread call takes the same lock
	// again, which is allowed because Java monitors are reentrant.
	private void startMeterEventThread() {
		synchronized(eventThreadLock) {
			stopMeterEventThread();
			
			meterEventThread = new MeterEventThread();
			meterEventThread.start();
		}
	}
	
	// Sets the running flag to false and interrupts the thread but does not join it, so its
	// current iteration can still finish after this returns.
	private void stopMeterEventThread() {
		synchronized(eventThreadLock) {
			if (meterEventThread != null) {
				meterEventThread.stopRunning();
				meterEventThread.interrupt();
				meterEventThread = null;
			}
		}
	}
	
	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}
	
	@Override
	public String getListenerId() {
		return MODULE_ID;
	}

	@Override
	public boolean requiresSupport() {
		return false;
	}

	@Override
	public void licenseStateChanged(LicenseState newState) {
		// The flags are computed from the old state before it is replaced. A trial that ended
		// without an active license shuts the bridge down, a trial that just started changes
		// nothing, a move from trial to active restarts a running bridge, and outside a trial the
		// license state decides between startup and shutdown. For example, old trial running and
		// new not running gives trialExpired=true.
		logger.debug("Handling License State Change to {}", newState);
		synchronized (stateLock) {
			logger.trace("Acquired state lock");
			// Check if license is ready, if so, kick off restart to clear trial system
			boolean wasActiveAndEnabled = isStateActive(state);
			
			boolean wasTrialRunning = state.isTrialRunning();
			boolean trialExpired = wasTrialRunning && !newState.isTrialRunning(); 
			boolean trialStarted = !wasTrialRunning && newState.isTrialRunning();
			
			boolean featureEnabled = newState.isFeatureEnabled(MODULE_ID);
			
			subscriptionId = (String)newState.getFeatures().getOrDefault(FEATURE_KEY_IBSNOW_SUBSCRIPTION_ID, null);
			
			// isStateActive reads the feature flag from this field rather than from its argument,
			// so the call above saw the old feature flag and the calls below see the new one;
			// moving this assignment changes both results.
			state = newState;
			
			logger.trace("wasActiveAndEnabled : {}", wasActiveAndEnabled);
			logger.trace("wasTrialRunning :     {}", wasTrialRunning);
			logger.trace("trialExpired :        {}", trialExpired);
			logger.trace("trialStarted :        {}", trialStarted);
			logger.trace("featureEnabled :      {}", featureEnabled);
			logger.trace("newState :            {}", newState);
			if (trialExpired && !isStateActive(newState)) {
				// Trial is over and we don't have a purchased subscription
				logger.debug("Snowflake IoT Bridge license feature is NOT enabled");
				shutdown();
			} else if (!trialStarted) { // Wait until usage starts before restarting
				
				if (wasTrialRunning &&
					!wasActiveAndEnabled &&
					isStateActive(newState)) {
					
					// A bridge that the user stopped, or one with no status record, is not
					// restarted; it only logs the transition.
					if (iotBridgeStatus == null || iotBridgeStatus.isStopped()) {
						logger.debug("Snowflake IoT Bridge licenes transitioning from TRIAL to ACTIVE");
					} else {
						// Trial transitioning to a purchased subscription, restart
						logger.debug("Snowflake IoT Bridge licenes transitioning from TRIAL to ACTIVE, restarting");
						restart();
					}
				} else if(!state.isTrialRunning()) {
					switch (newState.getState()) {
					case ACTIVE:
					case ACTIVE_EXPIRING:
						if (!featureEnabled) {
							logger.debug("Snowflake IoT Bridge license feature is NOT enabled");
							shutdown();
							break;
						}
						
						// A startup here returns false without doing anything if the bridge is
						// already running, so repeated ACTIVE notifications do no harm.
						if (iotBridgeStatus != null && !iotBridgeStatus.isStopped()) {
							startup();
						}
						break;
					case INACTIVE:
					case EXPIRED:
						shutdown();
						break;
					default:
						logger.error("Unknown License State {}", newState);
						break;
					}
				}
			}
			
			// Check that we have a subscription when we have a feature
			if (featureEnabled && !stripeService.isCloudSubscription(subscriptionId)) {
				if (!stripeService.testStripeEndpoint()) {
					updateIotBridgeStatusErrorMessage("Connection to Stripe failed, check network settings");
				} else {
					try {
						stripeService.getSubscriptionStatus(subscriptionId);
						invoiceStatus = stripeService.getUpcomingInvoice(subscriptionId);
					} catch (StripeErrorCirrusException e) {
						String msg = StringUtils.join("Stripe Subscription Error: ", e.getMessage());
						
						logger.error(msg);
						updateIotBridgeStatusErrorMessage(msg);
					}
				}
			}
		}
	}

	@Override
	public UsageMeterInfo getMeterInfo() {
		IotBridgeStatus status = readIotBridgeStatus();
		
		Long stoppedOn = status.stoppedOn() == null ? 0L : status.stoppedOn().longValue();
		
		UsageMeterInfo info = new UsageMeterInfo(
				stoppedOn,
				status.getLastMeteredEvent(), 
				status.getCurrentMonth(),
				status.getErrorMessage(),
				appRunning,
				subscriptionStatus);
		
		if (this.invoiceStatus != null) {
			info.setTotalUnits((int)this.invoiceStatus.getTotalHours());
			info.setTotalAmountDue((int)this.invoiceStatus.getTotalAmountDue());
		}
		
		return info;
	}
	
	// ACTIVE with the feature enabled gives true, ACTIVE without the feature gives true only
	// during a trial, and EXPIRED during a trial also gives true.
	private boolean isStateActiveOrTrial() {
		if (state == null) {
			return false;
		}
		
		switch (state.getState()) {
		case ACTIVE:
		case ACTIVE_EXPIRING:
			return isFeatureEnabled() || state.isTrialRunning();
		default:
			return state.isTrialRunning();
		}
	}
	
	// An active license with the feature enabled counts as not in trial even when the license
	// reports a trial, so Stripe must be ready and metering runs; for example, ACTIVE plus feature
	// plus trial gives false.
	private boolean isTrialRunning() {
		if (state == null) {
			return false;
		}
		
		switch (state.getState()) {
		case ACTIVE:
		case ACTIVE_EXPIRING:
			return !isFeatureEnabled() && state.isTrialRunning();
		default:
			return state.isTrialRunning();
		}
	}
	
	// The argument supplies only the null check and the license state value; the feature flag
	// comes from the state field through isFeatureEnabled.
	private boolean isStateActive(LicenseState state) {
		if (state == null) {
			return false;
		}
		
		switch (state.getState()) {
		case ACTIVE:
		case ACTIVE_EXPIRING:
			return isFeatureEnabled();
		default:
			return false;
		}
	}
	
	private boolean isFeatureEnabled() {
		return state != null ? 
				state.isFeatureEnabled(MODULE_ID) :
				false;
	}
	
	@Override
	public String getHandlerId() {
		return DOMAIN;
	}
	
	@Override
	public List<String> getPatterns() {
		return Arrays.asList(PATTERN);
	}

	@Override
	public String getAlias() {
		return DOMAIN;
	}

	@Override
	public boolean isCollection() {
		return false;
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
		return FILTERED_PROPS;
	}

	@Override
	public Map<String, Set<String>> getPropertyFilters() {
		return null;
	}

	@Override
	public Map<String, Object> getFilterablePropertyMap() {
		// Returns a new, empty filter-tagged map on each call.
		return new SnowflakeIotBridgeConfigMap();
	}

	@Override
	public boolean allowWildcards() {
		return false;
	}
	
	@Override
	public Map<PermissionAction, String> getPermissions() {
		return permissionMap;
	}

	@Override
	public List<String> getVersions() {
		return ChariotRequestVersion.getSupportedVersions();
	}

	@Override
	public ChariotResponse create(ChariotRequest request) throws CirrusException {
		AuthUtils.authorize(PERMISSION_CREATE);
		
		logger.debug("Handling IBSNOW create on: {}", request.getServletPath());

		String[] pathTokens = request.getPathTokens();
		
		if (pathTokens.length != 1) {
			throw new InvalidArgumentCirrusException(StringUtils.join("Invalid request path ", request.getServletPath()));
		}
		
		if (!PATTERN_CERTS.equals(pathTokens[0])) {
			throw new InvalidArgumentCirrusException(StringUtils.join("Invalid request path ", request.getServletPath()));
		}
		
		List<Part> parts = request.getParts();
		
		logger.debug("Handling {} files", parts.size());
		
		List<UploadResult> results = new ArrayList<>();
		
		for (Part part : parts) {
			String filename = null;
			
			try {
				synchronized (fileLock) {
					
					filename = FileUtils.extractFilename(part);
					
					Path newFile = FileUtils.writePartToFile(filename, part, uploadFolder.toPath());
					
					uploadedFiles.add(newFile.toFile());
				
					logger.debug("Uploaded filename: {}", newFile);
					
					results.add(new UploadResult(filename, true, null));
				}
			} catch (Exception e) {
				logger.warn("Error uploading file", e);
				results.add(new UploadResult(filename, false, e.getMessage()));
			}
		}
		
		return new ChariotResponse(true, null, results);
	}

	@Override
	public ChariotResponse update(ChariotRequest request) throws CirrusException {
		throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
	}

	@Override
	public ChariotResponse read(ChariotRequest request) throws CirrusException {	
		String[] pathTokens = request.getPathTokens();		
		AuthUtils.authorize(PERMISSION_VIEW);		
		if(pathTokens == null || pathTokens.length == 0) {
			return new ChariotResponse(true, null, updateBridgeStatus());
		} else if (pathTokens.length == 1) {
			if(PATTERN_CERTS.equals(pathTokens[0])) {
				synchronized (fileLock) {
					return new ChariotResponse(true, null, uploadedFiles.stream().map(File::getName).collect(Collectors.toList()));
				}
			} else {
				throw new InvalidArgumentCirrusException("Invalid request path");
			}
		} else {
			throw new InvalidArgumentCirrusException("Invalid request path");
		}
	}

	@Override
	public ChariotResponse delete(ChariotRequest request) throws CirrusException {	
		String[] pathTokens = request.getPathTokens();		
		AuthUtils.authorize(PERMISSION_DELETE);
		if (pathTokens.length == 1 && PATTERN_CERTS.equals(pathTokens[0])) {
			
			String filename = request.getParameters().get("filename");
			if (filename == null) {
				throw new InvalidArgumentCirrusException("No 'filename' parameter specified");
			}
			if (removeFile(filename)) {
				return new ChariotResponse(true);
			} else {
				throw new NotFoundCirrusException(StringUtils.join("File with 'filename' = '", filename, "' not found"));
			}

		} else {
			throw new InvalidArgumentCirrusException("Invalid request path");
		}
	}

	@Override
	public ChariotResponse action(ChariotRequest request) throws CirrusException {
		AuthUtils.authorize(PERMISSION_ACTION);
		
		String action = request.getAction();		
		logger.debug("Handling Chariot Server action: {}", action);
		
		String[] pathTokens = request.getPathTokens();
		
		if (pathTokens == null || pathTokens.length == 0) {
			boolean success = false;
			
			if (ACTION_START.equals(action)) {
				success = start();
			} else if (ACTION_STOP.equals(action)) {
				success = stop();
			} else {
				throw new InvalidArgumentCirrusException("action", action);
			}
			
			return new ChariotResponse(success, null, updateBridgeStatus());
		} else {
			throw new InvalidArgumentCirrusException(StringUtils.join("Invalid request path ", request.getServletPath()));
		}
	}

	// Result for one uploaded part; the constructor is private, so only this component creates
	// these.
	public static class UploadResult {
		private String filename;
		private boolean uploaded;
		private String errorMessage;
		
		private UploadResult(String filename, boolean uploaded, String errorMessage) {
			super();
			this.filename = filename;
			this.uploaded = uploaded;
			this.errorMessage = errorMessage;
		}

		public String getFilename() {
			return filename;
		}

		public boolean isUploaded() {
			return uploaded;
		}

		public String getErrorMessage() {
			return errorMessage;
		}
		
	}

	// Implementation of event handler interface
	@Override
	public void handleEvent(Event event) {
		String topic = event.getTopic();
		if (topic.startsWith("ibsnowserver")) {
			try {
				switch (topic) {
				case "ibsnowserver/create":
				case "ibsnowserver/update":					
				case "ibsnowserver/delete":
					logger.debug("Received an event on topic '{}', flagging restart required", topic);
					
					// Flag that a restart is required
					bridgeStatus.setRestartRequired(true);
					break;
				default:
					logger.error("Unknown event topic {}", topic);
					break;
				}
			} catch (Exception e) {
				logger.error("Error handling event {}", topic, e);
			}
		}
	}
	
	// Example of the name check: "sub/key.pem" resolves to a file whose name is key.pem, which
	// differs from the argument, so nothing is deleted on disk. The return value reflects only
	// whether a tracked entry with that exact name was removed.
	public boolean removeFile(String filename) {
		boolean removed = false;
		synchronized (fileLock) {
			logger.debug("Removing an uploaded file: {}", filename);
			File file = new File(getFilename(filename));
			// Only delete plain file names inside the upload folder
			if (file.exists() && file.getName().equals(filename)) {
				logger.debug("Removing uploaded file on disk: {}", filename);
				file.delete();
			}
			
			Iterator<File> iter = uploadedFiles.iterator();
			while (iter.hasNext()) {
				file = iter.next();
				if (file.getName().equals(filename)) {
					logger.debug("Removing uploaded file from list: {}", filename);
					iter.remove();
					removed = true;
				}
			}
		}
		
		return removed;
	}

	// Fills the shared status object with counters from the StatisticsTracker singleton and error
	// details from the in-memory record, using "N/A" and zeros when there is no record.
	private SnowflakeIotBridgeStatus updateBridgeStatus() {
		StatisticsTracker tracker = StatisticsTracker.getInstance();
		bridgeStatus.setEdgeNodeCount(tracker.getEdgeNodeCount());
		bridgeStatus.setInstanceCount(tracker.getInstanceCount());
		bridgeStatus.setModelCount(tracker.getModelCount());
		bridgeStatus.setClientStatus(tracker.getClientMap());
		bridgeStatus.setMqttMessageCount(tracker.getMqttMessageCount());
		bridgeStatus.setOfflineEdgeNodeCount(tracker.getOfflineEdgeNodeCount());
		bridgeStatus.setOnlineEdgeNodeCount(tracker.getOnlineEdgeNodeCount());
		
		if (iotBridgeStatus != null) {
			String lastErrorMessage = iotBridgeStatus.getErrorMessage();
			
			bridgeStatus.setLastErrorMessage(lastErrorMessage == null ? "N/A" : lastErrorMessage);
			bridgeStatus.setLastErrorTimestamp(iotBridgeStatus.getLastErrorTimestamp());
			bridgeStatus.setLastErrorCount(iotBridgeStatus.getLastErrorCount());
		} else {
			bridgeStatus.setLastErrorMessage("N/A");
			bridgeStatus.setLastErrorTimestamp(0L);
			bridgeStatus.setLastErrorCount(0);
		}
		
		bridgeStatus.setEnabled(enabled);
		bridgeStatus.setRunning(appRunning);
		
		return bridgeStatus;
	}
    
	// A null value is skipped with a warning. For private_key_file, the value is a file name in
	// the upload folder whose parsed contents are stored under private_key; if parsing fails, the
	// key is left out and only the property name is logged.
	private Properties getStreamingProfileProps(Map<String, Object> config) {
		Properties profileProps = new Properties();
    	for (String key : config.keySet()) {
			if (key.startsWith(CONFIG_KEY_PREFIX_STREAMING_PROFILE)) {
				String propKey = key.substring(CONFIG_KEY_PREFIX_STREAMING_PROFILE.length());
				Object value = config.get(key);
				if (value != null) {
					if ("private_key_file".equals(propKey)) {
						try {
							String parsedKeyFileContents = SecurityUtils.parsePrivateKey(getFilename(value.toString()));
							profileProps.put("private_key", parsedKeyFileContents);
						} catch (Exception e) {
							logger.error("Error reading Streaming Profile Private Key File '{}'", propKey);
						}
					} else {
						/*
						 * Example: streaming_profile_<name> -> <name>
						 */
						profileProps.put(propKey, value.toString());
					}
				} else {
					logger.warn("No value for streaming profile property '{}'", key);
				}
			}
		}
		
		return profileProps;
	}
	
	// When Stripe is not ready this returns false. A cloud subscription returns true with no
	// further checks. Otherwise the endpoint must answer and the subscription and invoice must
	// load, and each failure is recorded in the persisted error message.
	private boolean isStripeSetupAndReady() {
		boolean isReady = stripeService.isReady();
		if (isReady) {
			if (!stripeService.isCloudSubscription(subscriptionId)) {
				if (!stripeService.testStripeEndpoint()) {
					updateIotBridgeStatusErrorMessage("Connection to Stripe failed, check network settings");
					return false;
				} else {
					try {
						stripeService.getSubscriptionStatus(subscriptionId);
						invoiceStatus = stripeService.getUpcomingInvoice(subscriptionId);
					} catch (StripeErrorCirrusException e) {
						String msg = StringUtils.join("Stripe Subscription Error: ", e.getMessage());
						
						logger.error(msg);
						updateIotBridgeStatusErrorMessage(msg);
						return false;
					}
					
					return true;
				}
			}
		}
		
		return isReady;
	}
	
	// Example: "key.p8" becomes ibsnow/certs/key.p8, with the platform separator.
	private String getFilename(String fileId) {
		return StringUtils.join(uploadFolder, File.separator, fileId);
	}
	
	// Inner thread that reads and updates the outer component's fields directly; a new instance is
	// created for each startup outside a trial.
	private class MeterEventThread extends Thread {
		
		final Logger logger = LoggerFactory.getLogger(MeterEventThread.class);
		
		private final long interval = 1 * 60 * 1000; 					// Runs every 1 minute
		/**
		 * Zero until this thread instance counts its first event, which is why each new thread
		 * starts from the current time.
		 */
		private long lastTimestamp = 0;
		/**
		 * Volatile so that a stopRunning call from another thread is seen by the loop.
		 */
		private volatile boolean running = true;
		
		/**
		 * Compared against the subscription status string returned by the Stripe service in
		 * processMeteredEvents.
		 */
		public static final String STATUS_ACTIVE = "active";
		public static final String STATUS_INCOMPLETE = "imcomplete";
		public static final String STATUS_PAST_DUE = "past_due";
		public static final String STATUS_TRIALING = "trialing";
		public static final String STATUS_PAUSED = "paused";
		public static final String STATUS_CANCELED = "canceled";
		public static final String STATUS_UNPAID = "unpaid";
		public static final String STATUS_INCOMPLETE_EXPIRED = "incomplete_expired";
		public static final String STATUS_UNKNOWN = "unknown";

		public MeterEventThread() {
			// Empty Constructor
		}
		
		public void stopRunning() {
			logger.debug("Stopping the Meter Usage Monitor Thread {}", getId());
			running = false;
			this.interrupt();
		}
		
		@Override
		public void run() {
			logger.debug("Starting the Metered Event Thread {}", getId());
			
			while (running) {
				try {
					logger.debug("Checking metered events");
					
					if (isTrialRunning()) {
						logger.debug("NO-OP - IBSNOW trial running");
					} else {
						if (stripeService.isReady()) {
							if ((appRunning || stripeOfflineExpired) && !iotBridgeStatus.isStopped()) {
								try {
									if (stripeOfflineExpired && stripeService.testStripeEndpoint()) {
										logger.info("Stripe was OFFLINE_EXPIRED, but has reconnected");
										
										if (!appRunning) {
											logger.info("Restarting IBSNOW application");
											startup();
										} else {
											logger.warn("Not restarting IBSNOW application, already running");
										}
										
										stripeOfflineExpired = false;
									}
									
									processMeteredEvents();
								} catch (StripeErrorCirrusException e) {
									String msg = "Error checking for and processing metered events: " + e.getMessage();
									
									logger.error(msg, e);
									updateIotBridgeStatusErrorMessage(msg);
									
									// The flag is set only on the first OFFLINE_EXPIRED error, so
									// a later error while it is already set does not call shutdown
									// again.
									if (!stripeOfflineExpired && StripeState.OFFLINE_EXPIRED.equals(e.getStripeStatus().getState())) {
										logger.error("Stripe is offline and the emergency run period has expired");
										stripeOfflineExpired = true;
										shutdown();
									}
								} catch (Throwable t) {
									String msg = "Error checking for and processing metered events: " + t.getMessage();
									
									logger.error(msg, t);
									updateIotBridgeStatusErrorMessage(msg);
								}
							} else {
								logger.debug("Not processing metered events for {} [Running:{}, Expired:{}, Stopped:{}]", MODULE_ID, appRunning, stripeOfflineExpired, iotBridgeStatus.isStopped());
							}
						} else {
							logger.debug("NO-OP - Stripe not ready, Subscription ID: {}", subscriptionId);
						}
					}
					
					try {
						Thread.sleep(interval);
					} catch (InterruptedException ie) {
						logger.debug("LicenseExpirationMonitor {} interrupted", getId());
					}
				} catch (Exception e) {
					logger.warn("Error monitoring license expiration", e);
				}
			}
		}
		
		private void processMeteredEvents() throws StripeErrorCirrusException {
			// Stores a new calendar month when it changes. For non-cloud subscriptions it counts a
			// metered event, checks the subscription status, and sends the accumulated unit count.
			// Cloud subscriptions get only the month update.
			logger.debug("Checking metered usage for (running) {}", MODULE_ID);
			long now = System.currentTimeMillis();
			
			// See if this is a new month, if so store the new month
			int currentMonth = getCurrentMonth(new Date(now));
			if (currentMonth != iotBridgeStatus.getCurrentMonth()) {
				logger.debug("New month detected, clearing total unit count for the month");
				iotBridgeStatus.setCurrentMonth(currentMonth);
				updateIotBridgeStatus();
			}
			
			String customerId = null;
			if (!stripeService.isCloudSubscription(subscriptionId)) {
				if (stripeService.checkMeteredEvent(MODULE_ID, now, iotBridgeStatus.getLastMeteredEvent())) {
					logger.debug("Metered event found at {} and counted", now);
					iotBridgeStatus.incUnitCount();
					
					// First event uses the current time, later ones advance the last event by one hour
					lastTimestamp = lastTimestamp == 0 ?
							now :
							iotBridgeStatus.getLastMeteredEvent() + (60 * 60 * 1000);
					iotBridgeStatus.setLastMeteredEvent(lastTimestamp);
					
					updateIotBridgeStatus();
				}
				
				StripeSubscriptionStatus stripeSubStatus = stripeService.getSubscriptionStatus(subscriptionId);
				subscriptionStatus = stripeSubStatus != null ?
											stripeSubStatus.getStatus() : null;
													
				// Active, past-due and incomplete subscriptions continue to sending; a trialing
				// subscription returns without sending; a null or any other status records an
				// error and shuts the bridge down.
				if (STATUS_ACTIVE.equals(subscriptionStatus) ||	
					STATUS_PAST_DUE.equals(subscriptionStatus) ||	
					STATUS_INCOMPLETE.equals(subscriptionStatus)) {
					
					customerId = stripeSubStatus.getCustomerId();
					
					logger.debug("Found active subscription item for {}", customerId);
					
					if (iotBridgeStatus.getErrorMessage() != null) {
						// Clear error message to indicate we're running normal again
						updateIotBridgeStatusErrorMessage(null);
					}
					
					invoiceStatus = stripeService.getUpcomingInvoice(subscriptionId);
				} else if (STATUS_TRIALING.equals(subscriptionStatus)) {
					logger.debug("Found trialing subscription item");
					return;
				} else {
					if (subscriptionStatus == null) {
						String msg = StringUtils.join("No subscription found for Stripe subscription ID [", subscriptionId,"], shutting down IBSNOW application");
						updateIotBridgeStatusErrorMessage(msg);
						logger.warn(msg);
					} else {
						String msg = StringUtils.join("Subscription status: ", subscriptionStatus,", shutting down IBSNOW application");
						updateIotBridgeStatusErrorMessage(msg);
						logger.warn(msg);
					}
					
					shutdown();
					return;
				}
				
				// No counted events means nothing to send this minute.
				if (iotBridgeStatus.getUnitCount() == 0) {
					logger.trace("No metered event found, waiting until next check");
					return;
				}
				
				logger.debug("Sending new Metered event... [{}]", subscriptionId);
				
				boolean eventSent = true;
				
				if (!testMode) {
					eventSent = stripeService.sendMeteredEvent(customerId, MODULE_ID, now, iotBridgeStatus.getUnitCount());
					logger.trace("Metered event sent: {}", eventSent);
				} else {
					logger.debug("[TEST MODE] Meter Event Not Reported");
				}
				
				// If sending fails, the count is kept and retried on the next pass, adding to any
				// new units; on success, the count and error fields are reset and the send time
				// becomes the last metered event.
				if (eventSent) {
					iotBridgeStatus.clearUnitCount();
					iotBridgeStatus.setLastMeteredEvent(now);
					iotBridgeStatus.setErrorMessage(null);
					iotBridgeStatus.setLastErrorCount(0);
					logger.debug("Updating stored Snowflake IoT Bridge Status");
					updateIotBridgeStatus();
				}
			}
		}
		
		/**
		 * Calendar months are zero-based in the default time zone, so January gives 0 and December
		 * gives 11.
		 */
		private int getCurrentMonth(Date date) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			return cal.get(Calendar.MONTH);
		}
		
	}

	// Passing true also stamps stoppedOn through setStopped; the record is persisted either way.
	private void updateIotBridgeStatus(boolean isStopped) {
		iotBridgeStatus.setStopped(isStopped);
		
		logger.trace("Updating Snowflake IoT Bridge Status: isStopped = {}", iotBridgeStatus.isStopped());
		boolean result = persistenceService.update(iotBridgeStatus);
		logger.trace("Snowflake IoT Bridge Status updated {}", result);
	}
	
	// The same message again increments the count, and a different message resets it to 1 with a
	// new timestamp; for example, one failure repeated on three passes gives a count of 3. Null
	// clears the message and count but keeps the last timestamp.
	private void updateIotBridgeStatusErrorMessage(String message) {
		if (message != null) {
			if (message.equals(iotBridgeStatus.getErrorMessage())) {
				// Increment error count
				iotBridgeStatus.incLastErrorCount();
			} else {
				// Reset error count
				iotBridgeStatus.setLastErrorCount(1);
			}

			// Update error timestamp
			iotBridgeStatus.setLastErrorTimestamp(new Date().getTime());
		} else {
			iotBridgeStatus.setLastErrorCount(0);
		}
		
		// Update the error message
		iotBridgeStatus.setErrorMessage(message);
		
		updateIotBridgeStatus();
	}
	
	private void updateIotBridgeStatus() {
		logger.trace("Updating Snowflake IoT Bridge Status");
		boolean result = persistenceService.update(iotBridgeStatus);
		logger.trace("Snowflake IoT Bridge Status updated {}", result);
	}

	// Creates and persists a default record (not stopped, current month) only when none is stored,
	// so a user stop survives restarts.
	private void initIotBridgeStatus() {
		logger.trace("Initializing Snowflake IoT Bridge Status");
		
		iotBridgeStatus = readIotBridgeStatus();
		
		if (iotBridgeStatus == null) {
			logger.trace("Creating new Snowflake IoT Bridge Status");
			iotBridgeStatus = new IotBridgeStatus.IotBridgeStatusBuilder().build();
			
			boolean result = persistenceService.create(iotBridgeStatus);
			logger.trace("Snowflake IoT Bridge Status created {}", result);
		}
		
		logger.trace("Initialized Snowflake IoT Bridge Status: isStopped = {}", iotBridgeStatus.isStopped());
	}
	
	// Wraps the stored properties in a new object on each call, or returns null when no record
	// exists.
	private IotBridgeStatus readIotBridgeStatus() {
		logger.trace("Reading Snowflake IoT Bridge Status");
		PersistedResource<String> resource = persistenceService.read(IotBridgeStatus.RESOURCE_TYPE, IotBridgeStatus.ID);
		if (resource != null) {
			IotBridgeStatus iotBridgeStatus = new IotBridgeStatus(resource.getProperties());
			logger.trace("Snowflake IoT Bridge Status read: isStopped = {}", iotBridgeStatus.isStopped());
			
			return iotBridgeStatus;
		}
		
		logger.trace("No Snowflake IoT Bridge Status found");
		return null;
	}
	
	// A single record with a fixed ID and type whose values live in the property map. The getters
	// cast to Boolean, Long and Integer, so stored values must keep those types.
	public static class IotBridgeStatus extends PersistedResource<String>{
		
		private static final String ID 								= "ibsnow";
		private static final String KEY_NAME 						= "name";
		private static final String KEY_STOPPED 					= "isStopped";
		private static final String KEY_STOPPED_ON 					= "stoppedOn";
		private static final String KEY_LAST_METERED_EVENT_SENT 	= "lastMeteredEvent";
		private static final String KEY_UNIT_COUNT 					= "unitCount";
		private static final String KEY_CURRENT_MONTH 				= "currentMonth";
		private static final String KEY_ERROR_MESSAGE 				= "errorMessage";
		private static final String KEY_LAST_ERROR_TIMESTAMP 		= "lastErrorTimestamp";
		private static final String KEY_LAST_ERROR_COUNT 			= "lastErrorCount";
		
		private static final String RESOURCE_TYPE = "iotbridgestatus";
		
		protected IotBridgeStatus(Map<String, Object> infoProps) {
			super(ID, RESOURCE_TYPE, infoProps);
		}
		
		protected boolean isStopped() {
			return (Boolean)getProperties().get(KEY_STOPPED);
		}
		
		protected Long stoppedOn() {
			return (Long)getProperties().get(KEY_STOPPED_ON);
		}
		
		/**
		 * stoppedOn is written only when stopping, so after a restart it still shows the last stop
		 * time.
		 */
		protected void setStopped(boolean isStopped) {
			this.getProperties().put(KEY_STOPPED, isStopped);
			
			if (isStopped) {
				this.getProperties().put(KEY_STOPPED_ON, new Date().getTime());
			}
		}
		
		protected void setLastMeteredEvent(long timestamp) {
			this.getProperties().put(KEY_LAST_METERED_EVENT_SENT, timestamp);
		}

		protected Long getLastMeteredEvent() {
			return (Long)this.getProperties().get(KEY_LAST_METERED_EVENT_SENT);
		}
		
		protected Integer getUnitCount() {
			return (Integer)this.getProperties().get(KEY_UNIT_COUNT);
		}
		
		protected void incUnitCount() {
			this.getProperties().put(KEY_UNIT_COUNT, getUnitCount() + 1);
		}

		protected void clearUnitCount() {
			this.getProperties().put(KEY_UNIT_COUNT, 0);
		}
		
		protected Integer getCurrentMonth() {
			return (Integer)this.getProperties().get(KEY_CURRENT_MONTH);
		}
		
		protected void setCurrentMonth(Integer currentMonth) {
			this.getProperties().put(KEY_CURRENT_MONTH, currentMonth);
		}
		
		protected String getErrorMessage() {
			return (String)this.getProperties().get(KEY_ERROR_MESSAGE);
		}
		
		protected void setErrorMessage(String errorMessage) {
			this.getProperties().put(KEY_ERROR_MESSAGE, errorMessage);
		}
		
		/**
		 * A missing timestamp reads as 0.
		 */
		protected long getLastErrorTimestamp() {
			final Long timestamp = (Long)this.getProperties().get(KEY_LAST_ERROR_TIMESTAMP);
			return timestamp == null ? 0 : timestamp;
		}
		
		protected void setLastErrorTimestamp(long lastErrorTimestamp) {
			this.getProperties().put(KEY_LAST_ERROR_TIMESTAMP, lastErrorTimestamp);
		}
		
		protected int getLastErrorCount() {
			final Integer count = (Integer)this.getProperties().get(KEY_LAST_ERROR_COUNT);
			return count == null ? 0 : count;
		}
		
		protected void setLastErrorCount(int lastErrorCount) {
			this.getProperties().put(KEY_LAST_ERROR_COUNT, lastErrorCount);
		}
		
		protected void incLastErrorCount() {
			this.getProperties().put(KEY_LAST_ERROR_COUNT, getLastErrorCount() + 1);
		}
		
		/**
		 * The month defaults to the current one. The unit count and error fields have no setters
		 * here, so build always writes 0 for them and stores a missing stoppedOn as null.
		 */
		public static class IotBridgeStatusBuilder {
			public boolean isStopped = false;
			public Date stoppedOn;
			public long lastMeteredEvent = 0;
			public int unitCount = 0;
			public int currentMonth = 0;
			public String errorMessage = null;
			public long lastErrorTimestamp = 0;
			public int lastErrorCount = 0;
			
			public IotBridgeStatusBuilder() {
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date());
				
				this.currentMonth = cal.get(Calendar.MONTH);
			}
			
			public IotBridgeStatusBuilder isStopped(boolean isStopped) {
				this.isStopped = isStopped;
				return this;
			}
			
			public IotBridgeStatusBuilder stoppedOn(Date stoppedOn) {
				this.stoppedOn = stoppedOn;
				return this;
			}
			
			public IotBridgeStatusBuilder setLastMeteredEvent(long timestamp) {
				this.lastMeteredEvent = timestamp;
				return this;
			}
			
			public IotBridgeStatusBuilder setCurrentMonth(int currentMonth) {
				this.currentMonth = currentMonth;
				return this;
			}
			
			public IotBridgeStatusBuilder setErrorMessage(String errorMessage) {
				this.errorMessage = errorMessage;
				return this;
			}
			
			public IotBridgeStatus build() {
				Map<String, Object> props = new HashMap<>();
				props.put(KEY_STOPPED, isStopped);
				props.put(KEY_LAST_METERED_EVENT_SENT, lastMeteredEvent);
				props.put(KEY_UNIT_COUNT, unitCount);
				props.put(KEY_CURRENT_MONTH, currentMonth);
				props.put(KEY_ERROR_MESSAGE, errorMessage);
				props.put(KEY_LAST_ERROR_TIMESTAMP, lastErrorTimestamp);
				props.put(KEY_LAST_ERROR_COUNT, lastErrorCount);
				
				props.put(KEY_STOPPED_ON, stoppedOn == null ? null : stoppedOn.getTime());
				
				props.put(KEY_NAME, ID);
				return new IotBridgeStatus(props);
			}
		}
	}
	
}
