/*
 * Keeps the application's license state, combining the license4j License singleton with a
 * persisted "chariot_license" record. Activation decrypts the license config, reads or creates
 * that record, builds and validates the License, and picks a state, or uses cloud mode on Azure or
 * AWS. Requests and ILicenseService calls go through initLicense, activateLicense,
 * deactivateLicense and the offline helpers. Each ends by persisting the record, updating the
 * in-memory LicenseState and notifying registered listeners with copies. A LicenseMonitor thread
 * checks expiry every minute, and a single-thread scheduler runs a two-hour trial timer.
 */
package com.valsaria.chariot.license.impl;

import com.valsaria.chariot.api.model.ChariotLicense;
import com.valsaria.chariot.api.model.ChariotRequest;
import com.valsaria.chariot.api.model.ChariotRequestVersion;
import com.valsaria.chariot.api.model.ChariotResponse;
import com.valsaria.chariot.api.model.ChariotVersion;
import com.valsaria.chariot.api.model.PersistedResource;
import com.valsaria.chariot.api.model.ResourceMeta;
import com.valsaria.chariot.api.model.ResourceMeta.ResourceMetaBuilder;
import com.valsaria.chariot.api.model.StripeItem;
import com.valsaria.chariot.api.model.license.ILicenseStateChangeListener;
import com.valsaria.chariot.api.model.license.LicenseMode;
import com.valsaria.chariot.api.model.license.LicenseState;
import com.valsaria.chariot.api.model.license.LicenseStatus;
import com.valsaria.chariot.api.model.license.LicenseType;
import com.valsaria.chariot.api.model.license.State;
import com.valsaria.chariot.api.model.license.UsageMeterInfo;
import com.valsaria.chariot.api.service.IChariotRequestHandler;
import com.valsaria.chariot.api.service.ILicenseService;
import com.valsaria.chariot.api.service.IPermissionService;
import com.valsaria.chariot.api.service.IPersistenceService;
import com.valsaria.chariot.api.service.IStripeService;
import com.valsaria.chariot.api.util.AuthUtils;
import com.valsaria.chariot.aws.marketplace.Ec2;
import com.valsaria.chariot.azure.marketplace.Azure;
import com.valsaria.chariot.common.model.PermissionAction;
import com.valsaria.chariot.common.util.CryptoUtils;
import com.valsaria.chariot.license.LicenseConfig;
import com.valsaria.chariot.license.LicenseServiceConfiguration;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.common.util.exception.InternalErrorCirrusException;
import com.valsaria.common.util.exception.InvalidArgumentCirrusException;
import com.valsaria.common.util.exception.NotFoundCirrusException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.license4j.License;
import com.license4j.License.Builder;
import com.license4j.License.Feature;
import com.license4j.License.LicenseInformation;
import com.license4j.License.Status;
import com.license4j.License.StatusChangeListener;

import java.io.File;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.shiro.SecurityUtils;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents an implementation of the ILicenseService interface.
 */
@Component(
	name=LicenseService.PID,
	configurationPolicy=ConfigurationPolicy.OPTIONAL,
	service={ILicenseService.class, IChariotRequestHandler.class},
	configurationPid=LicenseService.PID,
	immediate=true)
public class LicenseService implements ILicenseService, IChariotRequestHandler, StatusChangeListener
{
	/** Service PID. */
	static final String PID = "com.valsaria.chariot.license";
	
	/** Logger. */
	static final Logger logger = LoggerFactory.getLogger(LicenseService.class);
	
	// Request handler members
	private static final String ALIAS = "license";
	// The handler is registered under this single pattern, and getPatterns returns it as a
	// one-element list.
	private static final String PATTERN = "/license/*";
	private static final String DOMAIN = "license";
	// The view permission is required only by read(). The action permission guards action(),
	// initLicense and the offline helpers. Both are registered at activation through
	// getPermissionList.
	private static final String PERMISSION_VIEW = AuthUtils.getPermissionString(DOMAIN, PermissionAction.READ);
	private static final String PERMISSION_ACTION = AuthUtils.getPermissionString(DOMAIN, PermissionAction.ACTION);
	// Action names that action() matches. In cloud mode only the two trial-timer actions are
	// accepted, and the rest are rejected with NOT_SUPPORTED.
	private static final String ACTION_ACTIVATE = "activate";
	private static final String ACTION_DEACTIVATE = "deactivate";
	private static final String ACTION_GET_OFFLINE_USAGE_REQUEST = "get-offline-usage-request";
	private static final String ACTION_TRIAL_START = "start-trial-timer";
	private static final String ACTION_TRIAL_STOP = "stop-trial-timer";
	private static final String ACTION_CHECKOUT = "checkout";
	// Keys read from the checkout request body by handleCheckout. The "items" list is preferred;
	// when it is absent, a legacy "features" list is used.
	private static final String KEY_CHECKOUT_SUCCESS_URL = "successUrl";
	private static final String KEY_CHECKOUT_CANCEL_URL = "cancelUrl";
	private static final String KEY_CHECKOUT_ITEMS = "items";
	// Feature whose value is compared as a string against the build timestamp in
	// isChariotVersionSupported.
	private static final String FEATURE_KEY_SUPPORT_EXP = "support-exp";
	private static final String FEATURE_KEY_TYPE = "type";
	private static final String FEATURE_VALUE_TEMPORARY = "temporary";
	
	// Error Messages
	private static final String ERROR_USAGE_LICENSE_INVALID = "Invalid usage license";
	
	// Property Filter Keys
	private static final Map<String, Set<String>> PROP_FILTERS;
	static
	{
		// Returned as-is by getPropertyFilters. The single "licenseFilter" entry names the
		// properties that filter may use.
		PROP_FILTERS = new HashMap<>();
		PROP_FILTERS.put("licenseFilter", new HashSet<>(Arrays.asList(
				"accountId",
				"id",
				"meta")));
	}

	// Error Codes
	private static final int STATE_CODE_EXPIRED = 3004;
	
	// Test settings
	public final boolean testMode = false;
	public final String testCode = "aaf25bf1-e14e-4e98-b44b-df6a13307dfd";
	
	// Trial duration
	private static final int TRIAL_LENGTH_SECONDS = 2 * 60 * 60;
	
	// Active expiring constants
	private static final long ACTIVE_EXPIRING_PERIOD_MS = TimeUnit.MILLISECONDS.convert(2, TimeUnit.DAYS);
	
	// Configuration
	private LicenseServiceConfiguration config;
	
	// Listeners
	private Map<String, ILicenseStateChangeListener> listeners = new HashMap<>();
	
	// Only the persistence service whose name property is "default" is bound. The stored license
	// record is read and written through it under storedLicenseLock.
	@Reference(
		target = "(name=default)"
	)
	public void bindIPersistenceService(final IPersistenceService persistenceService) {
		logger.debug("Binding Persistence Service [{}]", persistenceService.getName());
		this.persistenceService = persistenceService;
	}

	// Used once at activation to register the view and action permissions.
	@Reference()
	public void bindIPermissionService(final IPermissionService permissionService) {
		logger.debug("Binding Permission Service");
		this.permissionService = permissionService;
	}
	
	// Supplies checkout URLs, product pricing and status for every LicenseStatus built by
	// getStatus.
	@Reference()
	public void bindIStripeService(final IStripeService stripeService) {
		logger.debug("Binding Stripe Service");
		this.stripeService = stripeService;
	}
	
	// Dependencies
	public IPersistenceService persistenceService;
	// Public fields assigned by the bind methods above; they are declared after those methods,
	// which Java allows.
	public IPermissionService permissionService;
	public IStripeService stripeService;
	
	// Current license state/info
	private LicenseState licenseState = LicenseState.createNew();
	// Guards the listeners map while it is iterated, registered into or removed from. Each
	// notification hands listeners licenseState.copy() rather than the live object.
	private final Object listenerLock = new Object();
	
	// Trial Timer
	private ScheduledExecutorService trialTimerExecutor = Executors.newScheduledThreadPool(1);
	// Replaced on every resetTrialTimer call and read by isTrialTimerRunning, together with
	// trialFuture from the last schedule call.
	private TrialTimer timer;
	private ScheduledFuture<?> trialFuture;
	
	// Expiration Monitor
	private LicenseMonitor licenseMonitor;
	// Set when a floating license loses its server connection while ACTIVE. The monitor and
	// getStatus measure the ACTIVE_EXPIRING grace period from it, which is two days, or
	// 172,800,000 ms.
	private long expiringTimestamp = 0;
	// Serialises starting and stopping the monitor thread so that licenseMonitor always refers to
	// the thread most recently started.
	private final Object monitorLock = new Object();
	
	// Internals
	private final Object storedLicenseLock = new Object();
	// When true, activation takes the cloud branch exactly as if an Azure deployment had been
	// detected.
	private static final boolean FORCE_CLOUD_MODE_DEV = false;
	
	// License mode normal or cloud
	private LicenseMode mode = LicenseMode.NORMAL;
	
	// License configuration
	private LicenseConfig licenseConfig;
	// Relative path, so it is resolved against the process working directory. Activation throws if
	// the file is absent.
	private File licenseConfigFile = new File("conf/license.enc");
	
	// Used flag to disable listening to status change callbacks while validating internally
	private boolean validating = false;
	
	// =================================
	// Service Methods
	// =================================
	
	@Activate
	void activate(LicenseServiceConfiguration config) throws Exception
	{
		// Every step below depends on licenseConfig, so a missing or undecryptable config file
		// aborts activation by throwing.
		logger.debug("LicenseService Service ACTIVATED");
		
		// Cache service configuration
		this.config = config;
		
		// Decrypt and load license configuration
		if(licenseConfigFile.exists())
		{
			try
			{
				// The file is decrypted to JSON text, then bound to LicenseConfig. Any failure is
				// logged and rethrown so the component does not activate half-configured.
				String decryptedConfig = CryptoUtils.decryptFile(licenseConfigFile);
				licenseConfig  = new ObjectMapper().readValue(decryptedConfig, new TypeReference<LicenseConfig>() {});
			}
			catch(Exception ex)
			{
				logger.error("Error decrypting stripe config file: {}", licenseConfigFile.getAbsolutePath(), ex);
				throw ex;
			}
			
			// Read stored Chariot license
			ChariotLicense chariotLicense = readStoredLicense();
			
			// If no request code, create one
			if(chariotLicense.getRequestCode() == null)
			{
				// The request code is the "code" that encryptOfflineRequest embeds and that
				// decryptUsageLicense demands back. It must exist before any offline exchange.
				logger.debug("Updating stored Chariot License with new request code");
				chariotLicense.setRequestCode(generateRequestCode());
				updateStoredLicense(chariotLicense);
			}
			
			// Check for legacy product ID/server (create for legacy compatibility)
			String productId = chariotLicense.getProductId() != null ? chariotLicense.getProductId() : licenseConfig.getChariotProductId();
			// Values stored in the record take precedence over configuration defaults, so a
			// license installed against a specific product or server keeps using it.
			String serverUrl = chariotLicense.getServerUrl() != null ? chariotLicense.getServerUrl() : config.licenseServerUrl();
			
			// Build Chariot license
			License.getInstance().getBuilder()
										.file(config.licenseFile())
										.server(serverUrl)
										.product(productId)
										.build();
			
			// Check global license and validate
			License license = License.getInstance();
			// From here on, license4j reports status changes to onStatusChange. Callbacks that
			// arrive while internalValidateLicense runs are dropped through the validating flag.
			license.setStatusChangeListener(this);
			printDetails(license);
			
			// Print current Chariot license info
			printChariotLicenseDetails(chariotLicense);
			
			// If Chariot license exists
			LicenseType type = chariotLicense.getLicenseType();
			// A null type means no license was ever installed. That case goes to deployment
			// detection instead of validation.
			if(type != null)
			{
				Status status = null;
				
				// Validate and get features
				try
				{
					// If floating, validate and catch new status
					if(LicenseType.FLOATING.equals(type))
					{
						logger.info("Attempting floating license server validation WITHOUT KEY");
						// A floating license is validated without a key, so it is granted through
						// the server and product set on the builder.
						internalValidateLicense(license, null);
					}
					else
					{
						internalValidateLicense(license, chariotLicense.getLicenseKey());
					}
					
					// Get refreshed status
					license = License.getInstance();
					// The instance is fetched again after validation so that the status read
					// reflects the validation just done.
					status = license.getStatus();
					
					// Print status and features
					status.isValid();
					printFeatures(license);
				}
				catch(Exception ex)
				{
					// On an exception, status stays null. The code below then only logs an error
					// and leaves licenseState as created.
					logger.error("Unexpected error during license validation", ex);
				}
				
				// If status
				if(status != null)
				{
					// If valid, reactivate the license
					if(status.isValid())
					{
						// A valid license becomes ACTIVE. The exception is a stored
						// ACTIVE_EXPIRING state, which is carried over across restarts.
						logger.debug("Chariot License is VALID");
						// Set the new state (handling legacy)
						State newState = State.ACTIVE;
						
						// Check for permanent expiring (legacy)
						switch(chariotLicense.getState())
						{
							case ACTIVE_EXPIRING:
								newState = State.ACTIVE_EXPIRING;
								break;
							default:
						}
						
						// Start license monitor if there is a license
						if(license != null)
						{
							logger.debug("Starting license monitor");
							// The monitor is started here directly, not through
							// updateLicenseState, because updateState below only sets fields and
							// starts nothing.
							startLicenseMonitor();
						}
						
						// Update state
						updateState(newState, getFeatures());
					}
					else
					{
						// Check state and handle
						handleInvalidStatus("Startup", status, chariotLicense);
					}
					
					// Print current state
					logger.info("Chariot License is {}", licenseState.getState());
				}
				else
				{
					// No status found
					logger.error("License Service startup error: Unable to find License Status");
				}
			}
			else
			{
				// First check whether the deployment is for Azure or AWS
				// Default is normal or traditional install
				ChariotVersion version = ChariotVersion.getCurrentVersion();
				// Both flags stay false unless the build platform is "linux", so other platforms
				// always take the traditional branch.
				boolean isAzureDeployed = false;
				boolean isAwsDeployed = false;
				
				// Check if Azure and/or AWS (only if on Linux)
				if("linux".equals(version.getBuildPlatform()))
				{
					try
					{
						// Any failure while probing is treated as not deployed there and logged
						// only at trace level.
						isAzureDeployed = Azure.verify();
					}
					catch(Exception ex)
					{
						logger.trace("Unable to verify if Chariot deployment is Azure", ex);
					}
					
					try
					{
						isAwsDeployed = Ec2.verify();
					}
					catch(Exception ex)
					{
						logger.trace("Unable to verify if Chariot deployment is AWS", ex);
					}
				}
				
				// If mode is cloud
				if(FORCE_CLOUD_MODE_DEV || isAzureDeployed)
				{
					// Run with permanent license
					logger.info("Chariot Deployment: {}", "Azure");
					// In cloud mode the stored record is forced to ACTIVE, features come from
					// licenseConfig's cloud features, and create and most actions are refused.
					mode = LicenseMode.CLOUD;
					
					// Update if not active
					if(!State.ACTIVE.equals(chariotLicense.getState()))
					{
						chariotLicense.setState(State.ACTIVE);
						updateStoredLicense(chariotLicense);
					}
				}
				else if(isAwsDeployed)
				{
					logger.info("Chariot Deployment: {}", "AWS");
					mode = LicenseMode.CLOUD;
					
					// Update if not active
					if(!State.ACTIVE.equals(chariotLicense.getState()))
					{
						chariotLicense.setState(State.ACTIVE);
						updateStoredLicense(chariotLicense);
					}
				}
				else
				{
					// A traditional install with no license type is forced to INACTIVE with no
					// features until a license is added.
					logger.info("Chariot Deployment: {}", "Traditional");
					
					// Update if not inactive
					if(!State.INACTIVE.equals(chariotLicense.getState()))
					{
						chariotLicense.setState(State.INACTIVE);
						updateStoredLicense(chariotLicense);
					}
				}
				
				// If in cloud mode, print if debug
				if(LicenseMode.CLOUD.equals(mode))
				{
					// Debug-only listing of the cloud features that become the active feature set.
					printFeatures(licenseConfig.getCloudFeatures());
				}
				
				// Update the license state
				updateState(chariotLicense.getState(), LicenseMode.CLOUD.equals(mode) ? licenseConfig.getCloudFeatures() : Collections.emptyMap());
			}
			
			// Create service permissions
			permissionService.registerPermissions(ALIAS, getPermissionList());
		}
		else
		{
			// Configuration file does not exist
			logger.error("License config file does not exist: {}", licenseConfigFile.getAbsolutePath());
			// Reached only when conf/license.enc is missing. Activation fails before permissions
			// are registered.
			throw new Exception("Missing License configuration file");
		}
		
		// Log the state
		logger.debug("Chariot License State: {}", licenseState.getState());
	}

	// Activation helpers
	private String generateRequestCode()
	{
		// A random UUID string, regenerated on every deactivation, so an offline usage license
		// issued earlier no longer matches.
		return UUID.randomUUID().toString();
	}
	
	private String handleInvalidStatus(String source, Status status, ChariotLicense license) throws CirrusException
	{
		// Variant that always applies and persists the state chosen for the status code.
		return handleInvalidStatus(source, status, license, true);
	}
	
	private String handleInvalidStatus(String source, Status status, ChariotLicense license, boolean updateState) throws CirrusException
	{
		// Maps a license4j status code to an error message and a target state, and returns
		// "message [code, statusMessage]". For example, code 3004 while ACTIVE persists EXPIRED
		// and returns "License Expired Error [3004, ...]".
		State currentState = licenseState.getState();
		State newState = State.INACTIVE;
		String errorMessage = "";
		boolean updateLicenseState = true;
		
		switch(status.getCode())
		{
			// Code 1000 persists INACTIVE and returns at once, regardless of the updateState flag,
			// and skips the warning log below.
			case 1000:
				this.updateLicenseState(State.INACTIVE, license);
				return "License not validated";
			case 1005:
			case 3001:
			case 3002:
			case 3003:
			case 3005:
			case 3006:
			case 3007:
			case 3008:
				errorMessage = "License Invalid Error";
				newState = State.INACTIVE;
				break;
			case 2001:
			case 2002:
			case 2003:
			case 2004:
				errorMessage = "License Read Error";
				newState = State.INACTIVE;
				break;
			// When the current state is already EXPIRED, the message is still produced, but the
			// record is not rewritten.
			case STATE_CODE_EXPIRED:
				errorMessage = "License Expired Error";
				// If already expired, no need to update state again
				if(State.EXPIRED.equals(currentState))
				{
					updateLicenseState = false;
				}
				else
				{
					newState = State.EXPIRED;
				}
				break;
			// These codes, like 9001 below, produce a message but leave the stored and in-memory
			// state unchanged.
			case 4001:
			case 4002:
				errorMessage = "License Deleted";
				newState = State.INACTIVE;
				updateLicenseState = false;
				break;
			case 5001:
			case 5002:
			case 5003:
			case 5004:
			case 5005:
				errorMessage = "Foating License Server Error";
				newState = State.INACTIVE;
				break;
			case 9001:
				errorMessage = "License Server Connection Error";
				newState = State.INACTIVE;
				// A connection failure never applies newState. Only a floating license that is
				// currently ACTIVE moves to ACTIVE_EXPIRING and starts the grace clock; anything
				// else keeps its state.
				updateLicenseState = false;
				
				// Handle failure to check in to floating license server
				if(LicenseType.FLOATING.equals(license.getLicenseType()))
				{
					// Check current state to ensure that it is active
					if(State.ACTIVE.equals(currentState))
					{
						// Server went offline, go to ACTIVE_EXPIRING to allow the license to expire
						logger.debug("License state transitioning to ACTIVE_EXPIRING");
						expiringTimestamp = System.currentTimeMillis();
						updateLicenseState(State.ACTIVE_EXPIRING, license);
					}
				}
				break;
			default:
				errorMessage = "License Invalid Error";
				newState = State.INACTIVE;
				break;
		}
		
		// Persist and apply the new state if requested
		if(updateState && updateLicenseState)
		{
			 // Both flags must hold, so initLicense can pass false to report a failed attempt
			 // without overwriting the current state.
			 updateLicenseState(newState, license);
		}
		
		// Assign and log error
		String result = StringUtils.join(errorMessage, " [", status.getCode(), ", ", status.getMessage(), "]");
		logger.warn(StringUtils.join(source, " - ", result));
		
		return result;
	}
	
	// Used to invalidate the Chariot license
	private void invalidateLicense()
	{
		logger.warn("Invalidating Chariot License");
		// Called by the monitor when the grace period ends. updateLicenseState(State,
		// ChariotLicense) persists but does not notify, so listeners are notified here.
		ChariotLicense chariotLicense = readStoredLicense();
		updateLicenseState(State.INACTIVE, chariotLicense);
		
		// Notify listeners that state has changed
		synchronized(listenerLock)
		{
			for (ILicenseStateChangeListener listener : listeners.values())
			{
				listener.licenseStateChanged(licenseState.copy());
			}
		}
	}
			
	@Modified
	void modified(LicenseServiceConfiguration config) 
	{
		// Only logs; configuration changes after activation are not applied.
		logger.debug("LicenseService Service MODIFIED");
	}
	
	@Deactivate
	void deactivate()
	{
		// Only logs.
		logger.debug("LicenseService Service DEACTIVATED");
	}
	
	// License Monitoring for internal state checking
	private class LicenseMonitor extends Thread
	{
		final Logger logger = LoggerFactory.getLogger(LicenseMonitor.class);
		
		/**
		 * One-minute pause between checks. running is volatile so that stopRunning from another
		 * thread is seen, and the interrupt cuts a pending sleep short.
		 */
		private final long interval = 60000;
		private volatile boolean running = true;
		
		public void stopRunning()
		{
			this.logger.debug("Stopping the License Monitor Thread {}", getId());
			running = false;
			this.interrupt();
		}
		
		@Override
		public void run()
		{
			logger.debug("Starting the License Monitor Thread {}", getId());
			
			// Each pass first asks isLicenseExpired. Otherwise it invalidates an ACTIVE_EXPIRING
			// license once more than two days have passed since expiringTimestamp; for example, a
			// failure at time t is invalidated on the first check after t plus 48 hours.
			while(running)
			{
				try
				{
					// Check whether expired
					if(isLicenseExpired())
					{
						logger.trace("License Monitor Thread: EXPIRED");
					}
					else
					{
						logger.trace("License Monitor Thread: Checking State");
						
						// Get current state
						com.valsaria.chariot.api.model.license.State currentState = licenseState.getState();
						
						// Check for expired floating licese
						if(com.valsaria.chariot.api.model.license.State.ACTIVE_EXPIRING.equals(currentState) && (System.currentTimeMillis() - expiringTimestamp) > ACTIVE_EXPIRING_PERIOD_MS)
						{
							logger.warn("Chariot floating license has expired");
							
							// Expiring period is over, invalidate license
							invalidateLicense();
						}
					}
					
					// Sleep for interval
					try
					{
						Thread.sleep(interval);
					}
					catch(InterruptedException ie)
					{
						// An interrupt is swallowed here, and the loop then re-reads running, so
						// stopRunning ends the thread after at most the current pass.
						logger.debug("LicenseMonitor {} interrupted", getId());
					}
				}
				catch(Exception e)
				{
					// Any exception during a pass is logged and the loop continues, so a single
					// failure does not stop monitoring.
					logger.warn("Error monitoring license expiration", e);
				}
			}
		}
	}

	// =================================
	// IChariotRequestHandler methods
	// =================================
	
	@Override
	public List<String> getPatterns()
	{
		return Arrays.asList(PATTERN);
	}
	
	@Override
	public String getAlias()
	{
		return ALIAS;
	}
	
	@Override
	public boolean isCollection()
	{
		// The license is exposed as a single resource, not a collection.
		return false;
	}
	
	@Override
	public Map<String, Set<String>> getPropertyFilters()
	{
		return PROP_FILTERS;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public ChariotResponse create(ChariotRequest request) throws CirrusException
	{
		// Check mode
		if(LicenseMode.CLOUD.equals(mode))
		{
			// Cloud license mode, invalid
			throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED, "Request not allowed");
		}
		
		// Create response
		LicenseStatus status = null;
		
		// Get path tokens
		String[] pathTokens = request.getPathTokens();
		// Only the root path with a data object is accepted. initLicense performs the
		// action-permission check for this path.
		logger.debug("Handling License Service create on: {}", request.getServletPath());
		
		// Validate request
		Map<String, Object> resource = request.getDataObject();
		
		// If no path
		if(pathTokens == null || pathTokens.length == 0)
		{
			// Check data support
			if(resource != null)
			{
				// Build request
				LicenseRequest licenseRequest = LicenseRequest.fromProps(resource);
				
				// Initialize the license
				status = initLicense(licenseRequest);
			}
			else
			{
				// Invalid data set
				throw new InvalidArgumentCirrusException("Invalid request data");
			}
		}
		else
		{
			// Invalid path specified
			throw new InvalidArgumentCirrusException("Invalid request path");
		}
		
		// The response carries the LicenseStatus that initLicense built for the newly validated
		// license.
		return new ChariotResponse(true, null, status);
	}

	@Override
	public ChariotResponse update(ChariotRequest request) throws CirrusException
	{
		// Updates are not supported on this resource.
		throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
	}

	@Override
	public ChariotResponse read(ChariotRequest request) throws CirrusException
	{
		// Get path tokens
		String[] pathTokens = request.getPathTokens();
		
		// If no path
		if(pathTokens == null || pathTokens.length == 0)
		{
			// Check authorization
			AuthUtils.authorize(PERMISSION_VIEW);
			
			// Get status
			LicenseStatus status = readStoredLicenseStatus();
			// readStoredLicenseStatus may also revalidate features or apply an invalid-status
			// transition before the mode is attached.
			status.setMode(mode);
			
			// Create successful response
			return new ChariotResponse(true, null, status);
		}
		else
		{
			// Invalid path specified
			throw new InvalidArgumentCirrusException("Invalid request path");
		}
	}

	@Override
	public ChariotResponse delete(ChariotRequest request) throws CirrusException
	{
		// Deletion is not supported; deactivation goes through the deactivate action instead.
		throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
	}

	@Override
	public ChariotResponse action(ChariotRequest request) throws CirrusException
	{
		// Validate authorization
		AuthUtils.authorize(PERMISSION_ACTION);
		
		// Create response
		LicenseStatus status = null;
		
		// Get request details
		String action = request.getAction();
		// Authorization is checked before the action is even read, so every action, including
		// checkout, needs the action permission.
		logger.debug("Handling Chariot Server action:{}", action);
		
		// Check mode
		if(LicenseMode.CLOUD.equals(mode) && !ACTION_TRIAL_START.equals(action) && !ACTION_TRIAL_STOP.equals(action))
		{
			// Cloud license mode, invalid
			throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED, "Request not allowed");
		}
		
		// Get resources
		List<Map<String, Object>> resources = request.getDataObjects();
		
		// If activate
		if(ACTION_ACTIVATE.equals(action))
		{
			// Validate no resources
			if(resources == null || resources.size() == 0)
			{
				// Activate and deactivate accept only a null or empty data list. Any payload is
				// rejected as invalid data.
				status = activateLicense();
			}
			else
			{
				// Check data support
				throw new InvalidArgumentCirrusException("Invalid request data");
			}
		}

		// If deactivate
		else if(ACTION_DEACTIVATE.equals(action))
		{
			// Validate no resources
			if(resources == null || resources.size() == 0)
			{
				status = deactivateLicense();
			}
			else
			{
				// Check data support
				throw new InvalidArgumentCirrusException("Invalid request data");
			}
		}
		
		// If offline request
		else if(ACTION_GET_OFFLINE_USAGE_REQUEST.equals(action))
		{
			// Get the resource map which should contain the usage license key
			Map<String, Object> props = request.getDataObject();
			
			// If usage license exists
			if(props != null && !props.isEmpty())
			{
				// From props
				String key = LicenseRequest.fromProps(props).getKey();
				
				// Get the offline request string 
				LicenseStatus requestStatus = getOfflineUsageRequest(key);
				
				// If no valid request string found, license is invalid
				if(requestStatus.getRequestText() == null)
				{
					// A null request text is reported as NOT_FOUND rather than returned as an
					// empty request.
					throw new CirrusException(CirrusErrorCode.NOT_FOUND, "No Chariot license found");
				}
				else
				{
					// Valid request string returned
					logger.info("Chariot license offline usage request created");
					return new ChariotResponse(true, null, requestStatus);
				}
			}
			else
			{
				throw new InvalidArgumentCirrusException("Invalid request data");
			}
		}
		
		// If start trial timer
		else if(ACTION_TRIAL_START.equals(action))
		{
			activateTrialLicense();
			// The trial methods' boolean results are ignored. The current status is returned
			// whether or not the timer actually changed.
			status = readStoredLicenseStatus();
		}
		
		// If stop trial timer
		else if(ACTION_TRIAL_STOP.equals(action))
		{
			deactivateTrialLicense();
			status = readStoredLicenseStatus();
		}
		else if(ACTION_CHECKOUT.equals(action))
		{
			logger.info("Handling Chariot License checkout request");
			// Checkout returns a CheckoutResponse holding the payment URL instead of a
			// LicenseStatus, so no mode is attached.
			return new ChariotResponse(true, null, handleCheckout(request.getDataObject()));
		}
		
		// Invalid action
		else
		{
			// Any unrecognised action name is rejected with the action echoed in the message.
			throw new InvalidArgumentCirrusException(StringUtils.join("Invalid request action ", action));
		}
		
		// Add mode
		if(status != null)
		{
			// status is null only on paths that already returned, so this guard only protects the
			// mode assignment.
			status.setMode(mode);
		}
		
		return new ChariotResponse(true, null, status);
	}

	// =================================
	// StatusChangeListener methods
	// =================================
	
	@Override
	public void onStatusChange(License.Status status)
	{
		// Callback from license4j. Outside internal validation it loads the stored record, so the
		// record follows validations that license4j performs by itself.
		logger.debug("---On-Status-Change-------------------------------");
		printStatus(status);
		
		// Check if internal validation, if so, just ignore the status change since it will be checked after
		if(validating)
		{
			// Set only inside internalValidateLicense, whose callers inspect the status themselves
			// after validating.
			logger.debug("Internally validating, ignoring status change");
			return;
		}
		
		// Valdation happens outside of stored license, update the stored license state
		ChariotLicense chariotLicense = readStoredLicense();
		
		// Get the license
		License license = License.getInstance();
		
		// If valid
		if(status.isValid())
		{
			// Refresh the license state
			updateChariotLicense(chariotLicense, license.getLicenseInformation().getLicenseKey(), true);
			
			// Notify listeners that state has changed
			synchronized(listenerLock)
			{
				for (ILicenseStateChangeListener listener : listeners.values())
				{
					listener.licenseStateChanged(licenseState.copy());
				}
			}
		}
		else
		{
			// No longer valid
			try
			{
				// An invalid status is persisted through handleInvalidStatus. Its CirrusException
				// is logged here, because the callback cannot throw it.
				handleInvalidStatus("Status Changed", status, chariotLicense);
			}
			catch(CirrusException e)
			{
				logger.error("Error handling status change to invalid", e);
			}
		}
	}
	
	// =================================
	// Internal license methods
	// =================================
	
	private void printFeatures(License license)
	{
		// The feature list is built only when debug logging is enabled.
		if(logger.isDebugEnabled())
		{
			logger.debug("---License-Features------------------------------");
			for(Feature feature : license.getLicenseInformation().getFeatures())
			{
				logger.debug(" -> Feature:{} = {}", feature.getKey(), feature.getValue());
			}
			logger.debug("-------------------------------------------------");
		}
	}
	
	private void printFeatures(Map<String, String> features)
	{
		// Variant for a plain map, used for the cloud features, which do not come from license4j.
		if(logger.isDebugEnabled())
		{
			logger.debug("---License-Features------------------------------");
			for(String key : features.keySet())
			{
				logger.debug(" -> Feature:{} = {}", key, features.get(key));
			}
			logger.debug("-------------------------------------------------");
		}
	}
	
	private void printChariotLicenseDetails(ChariotLicense license)
	{
		if(logger.isTraceEnabled())
		{
			// For an OFFLINE license the licenseKey property holds the decrypted usage license, so
			// its value is masked in the trace output.
			Map<String, Object> props = license.toPersistedResource().getProperties();
			logger.trace("---Chariot-License-Details-----------------------");
			// Do not print usage key contents
			props.entrySet().forEach(entry -> {
				if("licenseKey".equals(entry.getKey()) && LicenseType.OFFLINE.equals(license.getLicenseType()))
				{
					logger.trace("{}: <usage-license>", entry.getKey());
				}
				else
				{
					logger.trace("{}: {}", entry.getKey(), entry.getValue());
				}
			});
			logger.trace("-------------------------------------------------");
		}
	}
	
	private void printStatus(License.Status status)
	{
		// Logs only the validity flag, the code and the message of the status.
		logger.debug("License Status          :{}", status.isValid());
		logger.debug("License Status Error    :{}", status.getCode());
		logger.debug("License Status Message  :{}", status.getMessage());
	}
	
	private void printDetails(License license)
	{
		if(logger.isDebugEnabled())
		{
			logger.debug("---License-Details-------------------------------");
			printStatus(license.getStatus());
			logger.debug("");
			
			License.LicenseInformation licenseInfo = license.getLicenseInformation();
			License.LicenseeInformation licenseeInfo = license.getLicenseeInformation();
			
			logger.debug("License Key             :{}", licenseInfo.getLicenseKey());
			
			// Don't log expiration if no key
			if(licenseInfo.getLicenseKey() != null)
			{
				// The expiration local date-time is read as UTC and logged as epoch milliseconds,
				// or 0 when the license has no expiration.
				logger.debug("License Expiration Date :{}", licenseInfo.getExpirationDateTime() != null ? licenseInfo.getExpirationDateTime().toLocalDateTime().toInstant(ZoneOffset.UTC).toEpochMilli() : 0);
				logger.debug("License File Location   :{}", licenseInfo.getLicenseDataSaveLocation());
				logger.debug("License Fingerprint     :{}", licenseInfo.getFingerprint());
				logger.debug("");
				logger.debug("Licensee Full Name      :{}", licenseeInfo.getFullName());
				logger.debug("Licensee E-Mail         :{}", licenseeInfo.getEMail());
				logger.debug("Licensee Company        :{}", licenseeInfo.getCompany());
			}
			logger.debug("");
			logger.debug("System User Name        :{}", license.getSystemInformation().getOSUserName());
			logger.debug("System Host Name        :{}", license.getSystemInformation().getOSHostName());
			logger.debug("System Domain Name      :{}", license.getSystemInformation().getDomainName());
			logger.debug("System OS Family        :{}", license.getSystemInformation().getOSFamily());
			logger.debug("System Java             :{}", license.getSystemInformation().getJava());
			logger.debug("System CPU Core Count   :{}", license.getSystemInformation().getCPUCoreCount());
			logger.debug("System is Virtual       :{}", license.getSystemInformation().isVirtual());
			logger.debug("System is Cloud         :{}", license.getSystemInformation().isCloud());
			logger.debug("System is Container     :{}", license.getSystemInformation().isContainer());
			logger.debug("System Fingerprint      :{}", license.getSystemInformation().getFingerprint());
			logger.debug("-------------------------------------------------");
		}
	}
	
	private void startLicenseMonitor()
	{
		synchronized(monitorLock)
		{
			// Replaces the reference without stopping an earlier thread. updateLicenseState calls
			// stopLicenseMonitor first for that reason.
			licenseMonitor = new LicenseMonitor();
			licenseMonitor.start();
		}
	}
	
	private void stopLicenseMonitor()
	{
		synchronized(monitorLock)
		{
			// A no-op when no monitor was started. Otherwise the thread is signalled to stop and
			// then forgotten.
			if(licenseMonitor != null)
			{
				licenseMonitor.stopRunning();
				licenseMonitor = null;
			}
		}
	}
	
	// =================================
	// Helper methods
	// =================================
	
	private List<String> getPermissionList()
	{
		// Exactly the two permission strings registered under the "license" alias at activation.
		List<String> permissionList = new ArrayList<>();
		
		// Add license permissions
		permissionList.add(PERMISSION_VIEW);
		permissionList.add(PERMISSION_ACTION);
		
		return permissionList;
	}
	
	private ChariotLicense readStoredLicense()
	{
		// Never returns null. When no record exists, an INACTIVE record with a null key is created
		// and persisted first, so later updates have something to update.
		synchronized(storedLicenseLock)
		{
			// Check for stored license
			PersistedResource<String> licenseResource = persistenceService.read("license", "chariot_license");
			
			// If persisted resource exists
			if(licenseResource != null)
			{
				// Create from persisted resource
				return ChariotLicense.fromPersistedResource(licenseResource);
			}
			else
			{
				// Create new stored license
				ChariotLicense chariotLicense = new ChariotLicense.ChariotLicenseBuilder(null, new ResourceMetaBuilder().build())
																 .state(State.INACTIVE)
																 .build();
				
				// Persist new license
				persistenceService.create(chariotLicense.toPersistedResource());
				
				return chariotLicense;
			}
		}
	}
	
	private LicenseStatus readStoredLicenseStatus() throws CirrusException
	{
		// Nested calls to readStoredLicense and updateStoredLicense take the same lock again,
		// which Java monitors allow on one thread.
		synchronized(storedLicenseLock)
		{
			// Check for Chariot license
			ChariotLicense chariotLicense = readStoredLicense();
			
			// If has license
			if(chariotLicense != null)
			{
				logger.debug("Chariot license found");
				
				// Get license key
				String licenseKey = chariotLicense.getLicenseKey();
				
				// Check for activation
				if(licenseKey != null)
				{
					// Get the license
					License license = License.getInstance();
					
					// Print License details
					if(logger.isTraceEnabled())
					{
						printDetails(license);
					}
					
					// Get status and validate state
					Status status = license.getStatus();
					String errorMessage = null;
					
					// A valid license only refreshes features and notifies when they differ. An
					// invalid one runs the full invalid-status handling, and its message goes into
					// the returned status.
					if(status.isValid())
					{
						// Refresh and update state and features
						updateLicenseFeatures(getFeatures());
					}
					else
					{
						errorMessage = handleInvalidStatus("Read License", status, chariotLicense);
					}
					
					// Only the key-present branch reports expiry, activation and feature details.
					// Without a key, the lighter getStatus() is used.
					return getStatus(license, licenseKey, chariotLicense.getLicenseType(), chariotLicense.getServerUrl(), errorMessage);
				}
				
				// No license key
				return getStatus();
			}
			else
			{
				// No Chariot license
				throw new NotFoundCirrusException("No Chariot license found");
			}
		}
	}
	
	private void updateStoredLicense(ChariotLicense license)
	{
		synchronized(storedLicenseLock)
		{
			// Log update
			logger.debug("Updating stored license: {}", license.getState());
			
			// Get user
			Object principal = SecurityUtils.getSubject().getPrincipal();
			
			// If exists
			if(principal != null)
			{
				// Update account/timestamp
				license.getMeta().setModifiedBy(principal.toString());
				// The modifier and timestamp are set only when a security subject has a principal.
				// Otherwise the existing meta is kept as it is.
				license.getMeta().setModifiedOn(new Date());
			}
			
			// Try to update, will fail if not created
			if(!persistenceService.update(license.toPersistedResource()))
			{
				// A failed update is only logged. Callers continue with the in-memory state
				// already changed.
				logger.error("Failed to update persisted license, state:{}", license.getState());
			}
		}
	}
	
	// =================================
	// ILicenseService methods
	// =================================
	
	@Override
	public boolean addChariotLicense(String licenseKey) throws CirrusException
	{
		try
		{
			// Adds an online license from a bare key. Only an invalid-argument failure maps to
			// false; other CirrusExceptions propagate.
			initLicense(new LicenseRequest(LicenseType.ONLINE, null, licenseKey, null, new HashMap<>(), null));
			return true;
		}
		catch(InvalidArgumentCirrusException e)
		{
			return false;
		}
	}

	// Raises validating only for the duration of the validate call, and the finally block clears
	// it even if validate throws.
	private void internalValidateLicense(License license, String key)
	{
		try
		{
			// Ignore status change while validating
			validating = true;
			
			// Check for key
			if(key == null)
			{
				license.validate();
			}
			else
			{
				// Validate license with key provided
				license.validate(key);
			}
		}
		finally
		{
			validating = false;
		}
	}
	
	private LicenseStatus initLicense(LicenseRequest request) throws CirrusException
	{
		// Check auth
		AuthUtils.authorize(PERMISSION_ACTION);
		
		// Get information from request
		String licenseKey = request.getKey();
		String usageLicense = request.getUsageLicense();
		// A request without a server falls back to the configured license server URL.
		String serverUrl = request.getServer() != null ? request.getServer() : config.licenseServerUrl();
		// A named product is looked up in the floating-license product map, giving null for an
		// unknown name. Without a name, the default product id is used.
		String product = request.getProduct() != null ? licenseConfig.getFlsProductIds().get(request.getProduct()) : licenseConfig.getChariotProductId();
		
		// Build license (now that we have product)
		Builder builder = License.getInstance().getBuilder()
											   .file(config.licenseFile())
											   .server(serverUrl)
											   .product(product);
		
		// If of type floating, apply features
		if(LicenseType.FLOATING.equals(request.getType()))
		{
			// Apply all features (filtering handled client side)
			Map<String, String> features = request.getFeatures();
			// Request features are passed to the builder only for floating licenses.
			for(String key : features.keySet())
			{
				logger.debug("Including feature {}={} in validation", key, features.get(key));
				builder.feature(key, features.get(key));
			}
		}

		// Build the license
		builder.build();
		
		// Build resource meta
		ResourceMeta meta = new ResourceMetaBuilder(SecurityUtils.getSubject().getPrincipal().toString()).build();
		
		// Build Chariot license
		ChariotLicense chariotLicense = new ChariotLicense.ChariotLicenseBuilder(licenseKey, meta)
															 .state(State.INACTIVE)
															 .licenseType(request.getType())
															 .serverUrl(request.getServer())
															 .productId(product)
															 .build();
		
		// Get the license
		License license = License.getInstance();
		
		// Check for offline type
		if(LicenseType.OFFLINE.equals(request.getType()))
		{
			// The offline path ignores the record built above. offlineActivateLicense works on the
			// stored record so that its request code can be checked.
			return offlineActivateLicense(usageLicense);
		}
		else
		{
			// If license key present
			if(licenseKey != null)
			{
				logger.debug("Validating license of type {} with key {}", request.getType(), licenseKey);
				// Online and floating requests validate with the key when one is given, otherwise
				// keyless through the configured server.
				internalValidateLicense(license, licenseKey);
			}
			else
			{
				// Attempt validation without key
				logger.debug("Validating license of type {} without key", request.getType());
				internalValidateLicense(license, null);
			}
			
			// Refresh the instance after install
			license = License.getInstance();
			
			// Check status
			printDetails(license);
			// The status comes from the refreshed instance, after printDetails has logged it at
			// debug level.
			Status status = license.getStatus();
			if(status.isValid())
			{
				// Check version supported
				checkVersionSupported(license);
				
				// Stop monitor since if running
				stopLicenseMonitor();
				
				// Log operation
				String key = license.getLicenseInformation().getLicenseKey();
				logger.debug("Added valid license for license key: {}", key);
				
				// Update the Chariot license
				updateChariotLicense(chariotLicense, key, true);
				// On success the stored record has become ACTIVE with the key license4j reports,
				// and the monitor has been restarted through updateLicenseState.
				return getStatus(license, chariotLicense.getLicenseType(), chariotLicense.getServerUrl());
			}
			else
			{
				// updateState is false, so a rejected new license does not overwrite the current
				// state, except for code 1000, which always persists INACTIVE.
				String msg = handleInvalidStatus("Initialize License", status, chariotLicense, false);
				throw new InvalidArgumentCirrusException(msg);
			}
		}
	}
	
	// Used to activate an offline license for the first time
	private LicenseStatus offlineActivateLicense(String offlineUsageText) throws CirrusException
	{
		// Check auth
		AuthUtils.authorize(PERMISSION_ACTION);
		
		// Get information from request
		ChariotLicense chariotLicense = readStoredLicense();
		// The type is set before validation, so OFFLINE is saved even when validation then fails
		// and the invalid state is persisted.
		chariotLicense.setLicenseType(LicenseType.OFFLINE);
		
		// Activate with key
		logger.debug("Validating offline activated license");
		License license = License.getInstance();
		
		// Decrypt the usage license
		String usageLicense = decryptUsageLicense(offlineUsageText, chariotLicense.getRequestCode());
		// Decryption throws before any validation when the text cannot be decrypted or its code
		// differs from the stored request code.
		internalValidateLicense(license, usageLicense);
		
		// Refresh status
		Status status = license.getStatus();
		if(status.isValid())
		{
			// Check version supported
			checkVersionSupported(license);
			
			// Log operation
			String licenseKey = license.getLicenseInformation().getLicenseKey();
			logger.info("Offline license activation succeeded for license key: {}", licenseKey);
			
			// Update the Chariot license
			updateChariotLicense(chariotLicense, usageLicense, true);
			// The stored key becomes the decrypted usage license, which is why it is masked in
			// trace logs.
			return getStatus(license, chariotLicense.getLicenseType(), chariotLicense.getServerUrl());
		}
		else
		{
			// Unlike initLicense, this path persists the invalid state while reporting the
			// failure.
			throw new InvalidArgumentCirrusException(handleInvalidStatus("Offline License", status, chariotLicense));
		}
	}

	private LicenseStatus activateLicense() throws CirrusException
	{
		// Check auth
		AuthUtils.authorize(PERMISSION_ACTION);
		
		// Log operation
		logger.debug("Auto Activate License");
		
		// Get Chariot license
		ChariotLicense chariotLicense = readStoredLicense();
		
		// Check for legacy product ID/server
		String url = chariotLicense.getServerUrl() != null ? chariotLicense.getServerUrl() : config.licenseServerUrl();
		
		// Check license type
		logger.debug("Activating License of type {}", chariotLicense.getLicenseType());
		
		// If floating, need to init builder
		boolean isFloatingLicenseServer = LicenseType.FLOATING.equals(chariotLicense.getLicenseType());
		// A floating license needs the builder rebuilt with the stored server and product, since
		// the last build may have used different values.
		if(isFloatingLicenseServer)
		{
			logger.debug("Activating floating License of type {} with URL {}", chariotLicense.getLicenseType(), url);
			License.getInstance().getBuilder()
									 .file(config.licenseFile())
									 .server(url)
									 .product(chariotLicense.getProductId())
									 .build();
		}
		
		// Activate with key
		logger.debug("Validating activated license");
		String licenseKey = chariotLicense.getLicenseKey();
		// validateLicense picks a keyed or keyless validation from the stored type and key.
		License license = validateLicense(chariotLicense);
		
		// Refresh status
		Status status = License.getInstance().getStatus();
		// The status is read from a fresh instance after validation, and the success path requires
		// the build to be covered by support.
		if(status.isValid())
		{
			// Check version supported
			checkVersionSupported(license);
			
			// Log operation
			logger.debug("License activation succeeded");
			
			// Update the Chariot license
			updateChariotLicense(chariotLicense, licenseKey, true);
			return getStatus(license, chariotLicense.getLicenseType(), chariotLicense.getServerUrl());
		}
		else
		{
			// Failure persists the invalid state and surfaces its message as an invalid-argument
			// error.
			throw new InvalidArgumentCirrusException(handleInvalidStatus("Activate License", status, chariotLicense));
		}
	}

	private LicenseStatus deactivateLicense() throws CirrusException
	{
		// Check auth
		AuthUtils.authorize(PERMISSION_ACTION);
		
		// Get Chariot license
		ChariotLicense chariotLicense = readStoredLicense();
		
		// Validate license
		License license = validateLicense(chariotLicense);
		Status status = license.getStatus();
		
		// Get hardware ID
		String fingerprint = license.getSystemInformation().getFingerprint();
		// Stays null unless a valid OFFLINE license is deactivated. In that case it carries the
		// encrypted deactivation request.
		String requestText = null;
		
		// Check validity
		if(status.isValid())
		{
			String key = license.getLicenseInformation().getLicenseKey();
			logger.debug("License is valid, attempting to invalidate (deactivate)");
			// After invalidating, the instance is fetched again. If it still reports valid,
			// deactivation fails with an internal error and nothing is stored.
			license.invalidate();
			
			// Refresh
			license = License.getInstance();
			printDetails(license);
			
			// If still valid, throw error
			if(license.getStatus().isValid())
			{
				String msg = StringUtils.join("Deactivation failed, license is still valid after attempted deactivation");
				logger.error(msg);
				throw new InternalErrorCirrusException(msg);
			}

			logger.debug("Chariot license deactivation request created, generating new custom hardware ID");
			
			// Create the text string (offline type only)
			if(LicenseType.OFFLINE.equals(chariotLicense.getLicenseType()))
			{
				// The machine fingerprint fills the "request" slot, alongside the old key and the
				// current request code.
				requestText = encryptOfflineRequest(key, fingerprint, chariotLicense.getRequestCode());
			}
		}
		else
		{
			try
			{
				// The license is already invalid. invalidate is attempted anyway, and the finally
				// block deletes the saved license file even if invalidate throws.
				logger.debug("License is already invalid, attempting to delete");
				license.invalidate();
				String msg = StringUtils.join("Deactivation failed: [", status.getCode(), ", ", status.getMessage(), "]");
				logger.warn(msg);
			}
			finally
			{
				// If license is already invalid but exists, try to delete
				String fileLocation = license.getLicenseInformation().getLicenseDataSaveLocation();
				if(fileLocation != null)
				{
					File licenseFile = new File(fileLocation);
					if(licenseFile.exists())
					{
						logger.warn("Manually deleting license file");
						licenseFile.delete();
					}
				}
			}
		}
		
		// Create new request code to be used if reactivated with offline license
		logger.debug("Updating stored Chariot License with new request code");
		// This runs after the offline request was encrypted with the old code. The new code then
		// applies to any later offline activation.
		chariotLicense.setRequestCode(generateRequestCode());
		
		// Update the Chariot license
		stopLicenseMonitor();
		// The monitor is stopped and the record is saved INACTIVE with its key cleared.
		updateChariotLicense(chariotLicense, null, false);
		
		//Create the status
		LicenseStatus licenseStatus = getStatus(license, null, requestText, chariotLicense.getLicenseType(), chariotLicense.getServerUrl());

		// A null key here leaves expiry, activation and feature fields out of the returned status.
		return licenseStatus;
	}

	private License validateLicense(ChariotLicense chariotLicense)
	{
		String licenseKey = chariotLicense.getLicenseKey();
		boolean isFloatingLicenseServer = LicenseType.FLOATING.equals(chariotLicense.getLicenseType());
		License license = License.getInstance();
		// Only a non-floating license with a stored key validates with that key. Floating and
		// keyless licenses validate through the server.
		if(licenseKey != null && !isFloatingLicenseServer)
		{
			logger.debug("Validating activated license with key {}", chariotLicense.getLicenseKey());
			internalValidateLicense(license, chariotLicense.getLicenseKey());
		}
		else
		{
			logger.debug("Validating activated license without key");
			internalValidateLicense(license, null);
		}
		return license;
	}

	@Override
	public boolean activateChariotLicense(String activatedLicenseText) throws CirrusException
	{
		try
		{
			// Boolean wrapper: only an invalid-argument failure becomes false, and other
			// CirrusExceptions still propagate.
			offlineActivateLicense(activatedLicenseText);
			return true;
		}
		catch(InvalidArgumentCirrusException e)
		{
			return false;
		}
	}
	
	@Override
	public boolean activateChariotLicense() throws CirrusException
	{
		try
		{
			// Same wrapping for reactivating the stored license.
			activateLicense();
			return true;
		}
		catch(InvalidArgumentCirrusException e)
		{
			return false;
		}
	}
	
	@Override
	public boolean deactivateChariotLicense() throws CirrusException
	{
		try
		{
			// Same wrapping for full deactivation.
			deactivateLicense();
			return true;
		}
		catch(InvalidArgumentCirrusException e)
		{
			return false;
		}
	}
	
	@Override
	public Map<String, String> getFeatures()
	{
		// Cloud mode always reports the configured cloud features. Otherwise features are read
		// from the current license4j license information.
		return LicenseMode.CLOUD.equals(mode) ? licenseConfig.getCloudFeatures() : getFeatures(License.getInstance().getLicenseInformation());
	}

	@Override
	public String getOfflineUsageRequestString(String licenseKey) throws CirrusException
	{
		// Returns only the encrypted request text from the status that getOfflineUsageRequest
		// builds.
		return getOfflineUsageRequest(licenseKey).getRequestText();
	}
	
	@Override
	public String getOfflineDeactivationCodeString() throws CirrusException
	{
		// Performs a full deactivation, with all its side effects, and returns the resulting
		// status code.
		return deactivateLicense().getCode();
	}
	
	@Override
	public boolean activateTrialLicense()
	{
		// Ensure trial mode is not already running
		if(licenseState.isTrialRunning())
		{
			// A second start while the trial runs is refused. The state itself is not checked,
			// only the running flag.
			logger.warn("Not activivating the Trial License with current state {}, trial running {}", licenseState.getState(), licenseState.isTrialRunning());
			return false;
		}
		else
		{
			logger.debug("Current state {}, activating Trial License", licenseState.getState());
		}
		
		// Reset currently active Trial Timer
		resetTrialTimer();
		
		// Turn on and mark state
		licenseState.setTrialRunning(true);
		// The fresh timer from resetTrialTimer runs once after 7,200 seconds (two hours), unless
		// it is disabled first.
		trialFuture = trialTimerExecutor.schedule(timer, TRIAL_LENGTH_SECONDS, TimeUnit.SECONDS);
		
		// Notify listeners that state has changed
		synchronized(listenerLock)
		{
			for (ILicenseStateChangeListener listener : listeners.values())
			{
				listener.licenseStateChanged(licenseState.copy());
			}
		}
		
		// Listeners are notified before returning, each with its own copy of the state.
		return true;
	}
	
	@Override
	public boolean deactivateTrialLicense()
	{
		// Verify that trial license is active
		if(!licenseState.isTrialRunning())
		{
			logger.warn("Not deactivivating the Trial License with current state {}, trial running {}", licenseState.getState(), licenseState.isTrialRunning());
			return false;
		}
		else
		{
			logger.debug("Current state {}, trial running {}, deaactivating Trial License", licenseState.getState(), licenseState.isTrialRunning());
		}
		
		// Disabling the current timer makes the pending scheduled run a no-op. The future itself
		// is not cancelled.
		resetTrialTimer();
		licenseState.setTrialRunning(false);
		
		// Notify listeners that state has changed
		synchronized(listenerLock)
		{
			for (ILicenseStateChangeListener listener : listeners.values())
			{
				listener.licenseStateChanged(licenseState.copy());
			}
		}
		
		return true;
	}
	
	@Override
	public LicenseState registerListener(ILicenseStateChangeListener listener) throws CirrusException
	{
		synchronized(listenerLock)
		{
			// Listener ids must be unique; a duplicate id is rejected with ALREADY_EXISTS.
			if(listeners.containsKey(listener.getListenerId()))
			{
				throw new CirrusException(CirrusErrorCode.ALREADY_EXISTS, "Listener ID already registered");
			}
			logger.debug("Registering new License State Change Listener with ID: {}, current state: {}", listener.getListenerId(), licenseState);
			listeners.put(listener.getListenerId(), listener);
		}
		
		// Returns the live state object, unlike notifications, which pass copies.
		return licenseState;
	}
	
	@Override
	public void unregisterListener(ILicenseStateChangeListener listener)
	{
		synchronized(listenerLock)
		{
			String id = listener.getListenerId();
			// Unknown ids are only logged, so unregistering twice is harmless.
			if(listeners.containsKey(id))
			{
				logger.debug("Unregistering License State Change Listener with ID {}", id);
				listeners.remove(id);
			}
			else
			{
				logger.warn("Failed to unregister License State Change Listener with ID {}, listener not registered", id);
			}
		}
	}
	
	@Override
	public List<String> getVersions()
	{
		// Delegates to the supported request versions.
		return ChariotRequestVersion.getSupportedVersions();
	}

	// Handle checkout
	@SuppressWarnings("unchecked")
	private CheckoutResponse handleCheckout(Map<String, Object> requestObject) throws CirrusException
	{
		// Get required params
		String cancelUrl = (String)requestObject.getOrDefault(KEY_CHECKOUT_CANCEL_URL, null);
		String successUrl = (String)requestObject.getOrDefault(KEY_CHECKOUT_SUCCESS_URL, null);
		List<Map<String, Object>> items = (List<Map<String, Object>>)requestObject.get(KEY_CHECKOUT_ITEMS);
		// A license key is sent to checkout only when the state is exactly ACTIVE. ACTIVE_EXPIRING
		// and other states send null.
		String licenseKey = State.ACTIVE.equals(licenseState.getState()) ? License.getInstance().getLicenseInformation().getLicenseKey() : null;
		
		List<StripeItem> itemList = null;
		
		// If items specified
		if(items != null)
		{
			// Map each item to stripe item
			itemList = items.stream().map(item -> { 
				// Each item needs an "id" and a numeric "quantity"; a missing entry throws
				// NullPointerException from the mapping lambda.
				String id = item.get("id").toString();
				long quantity = ((Number)item.get("quantity")).longValue();
				StripeItem rval = new StripeItem(id, quantity);
				return rval;
			}).collect(Collectors.toList());
		}
		else
		{
			// Legacy, get list of features
			List<String> features = (List<String>)requestObject.get("features");
			// Legacy form: each feature name becomes one item of quantity 1. For example,
			// ["a","b"] yields two items. A missing features list also throws
			// NullPointerException.
			itemList = features.stream().map(feature -> new StripeItem(feature, 1)).collect(Collectors.toList());
		}
		
		// The URL returned by the payment service is wrapped as the response body.
		return new CheckoutResponse(stripeService.checkout(successUrl, cancelUrl, itemList, licenseKey));
	}

	// Usage information
	private LicenseStatus getOfflineUsageRequest(String key) throws CirrusException
	{
		// Check auth
		AuthUtils.authorize(PERMISSION_ACTION);
		
		// Get the Chariot license
		ChariotLicense chariotLicense = readStoredLicense();
		
		// Create offline usage request text
		License license = License.getInstance();
		// license4j produces the offline usage request text for the given key. That text is then
		// bundled with the key and the stored request code and encrypted.
		String request = license.getLicenseInformation().getOfflineUsageRequestText(key);
		String encryptedRequest = encryptOfflineRequest(key, request, chariotLicense.getRequestCode());
		
		// Add the new usage request text
		return getStatus(license, key, encryptedRequest, LicenseType.OFFLINE, chariotLicense.getServerUrl());
	}
	
	private String encryptOfflineRequest(String licenseKey, String request, String code) throws CirrusException
	{
		// The JSON object carries "request", "key" and "code". decryptUsageLicense checks the
		// "code" field of replies against the stored request code.
		Map<String, String> map = new HashMap<>();
		map.put("request", request);
		map.put("key", licenseKey);
		map.put("code", code);
		try
		{
			// Stringify
			ObjectMapper mapper = new ObjectMapper();
			String value = mapper.writeValueAsString(map);
			logger.trace("Encrypt Offline Usage Request - Value:{}", value);
			
			// Encrypt
			String timestamp = CryptoUtils.handleTimestamp(System.currentTimeMillis());
			// The AES key bytes are taken from the string that CryptoUtils.handleTimestamp derives
			// from the current time. decryptUsageLicense derives its key the same way.
			SecretKeySpec aesKey = new SecretKeySpec(timestamp.getBytes(), "AES");
		    Cipher cipher = Cipher.getInstance("AES");
		    cipher.init(Cipher.ENCRYPT_MODE, aesKey);
		    byte[] encrypted = cipher.doFinal(value.getBytes());
		    
		    // The ciphertext is Base64-encoded so that the request can be copied as plain text.
		    String encodedEncryptedString = Base64.getEncoder().encodeToString(encrypted);
		    logger.trace("Encrypt Offline Usage Request - Encrypted:{}", encodedEncryptedString);
		    
		    return encodedEncryptedString;
		}
		catch(Exception ex)
		{
			// Any serialisation or cipher failure is reported as an internal error.
			throw new InternalErrorCirrusException(ex);
		}
	}
	
	private String decryptUsageLicense(String usageLicense, String code) throws CirrusException
	{
		try
		{
			// Create decrypter
			String timestamp = CryptoUtils.handleTimestamp(System.currentTimeMillis());
			SecretKeySpec aesKey = new SecretKeySpec(timestamp.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES");
			logger.trace("Decrypt Usage License - Encrypted:{}", usageLicense);
			
			// Decode and decrypt
			byte[] decoded = Base64.getDecoder().decode(usageLicense);
			cipher.init(Cipher.DECRYPT_MODE, aesKey);
			String decrypted = null;
			try
			{
				// A failed decryption is reported only as an invalid usage license, with the cause
				// logged and not returned.
				decrypted = new String(cipher.doFinal(decoded));
			}
			catch(Exception ex)
			{
				// Unable to decrypt
				logger.error("Error decrypting usage license: {}", ex.getMessage());
				throw new InvalidArgumentCirrusException(ERROR_USAGE_LICENSE_INVALID);
			}
			
			logger.trace("Decrypt Usage License - Value: {}", decrypted);
			
			// Deserialize
			ObjectMapper mapper = new ObjectMapper();
			Map<String, String> map = mapper.readValue(decrypted, new TypeReference<Map<String, String>>() {});
			
			// Validate code matches ours
			if(!map.containsKey("code") || !map.get("code").equals(code))
			{
				logger.error("Mismatching usage license code");
				throw new InvalidArgumentCirrusException(ERROR_USAGE_LICENSE_INVALID);
			}
			
			return map.get("license");
		}
		catch(InvalidArgumentCirrusException e)
		{
			// Rethrown unchanged so that the generic catch below does not turn it into an internal
			// error.
			throw e;
		}
		catch(Exception e)
		{
			throw new InternalErrorCirrusException(e);
		}
	}
	
	private void updateChariotLicense(ChariotLicense chariotLicense, String licenseKey, boolean activated)
	{
		// Update Chariot license
		State newState = activated ? State.ACTIVE : State.INACTIVE;
		chariotLicense.setLicenseKey(licenseKey);
		chariotLicense.setState(newState);
		// The record is persisted before the in-memory state changes, and then updateLicenseState
		// notifies listeners and may restart the monitor.
		updateStoredLicense(chariotLicense);
		
		// Refresh state
		updateLicenseState(chariotLicense, newState, getFeatures());
	}
	
	private void updateLicenseState(State state, ChariotLicense license)
	{
		// Persists and sets the in-memory state without notifying listeners. Callers such as
		// invalidateLicense notify themselves.
		license.setState(state);
		updateStoredLicense(license);
		updateState(state, getFeatures());
	}
	
	private void updateState(State state, Map<String, String> features)
	{
		// Plain assignment, with no change detection, monitor handling or notification.
		licenseState.setState(state);
		licenseState.setFeatures(features);
	}
	
	private void updateLicenseState(ChariotLicense chariotLicense, State newState, Map<String, String> features)
	{
		// Check whether state and/or features have changed
		boolean stateChanged = !newState.equals(licenseState.getState());
		// A call where neither the state nor the features differ does nothing beyond a warning.
		boolean featuresChanged = !licenseState.getFeatures().equals(features);
		
		// If neither has changed, return with warning (should not get here)
		if(!stateChanged && !featuresChanged)
		{
			// Skipping here also skips the monitor restart and the notification.
			logger.warn("Not updating unchanged state {}", newState);
			return;
		}
		
		logger.info("License state changing from {} to {}", licenseState.getState(), newState);
		
		// Get the license
		License license = License.getInstance();
		
		// Update
		licenseState.setState(newState);
		// Both fields are set before the notification below, so listeners see the new state and
		// features together.
		licenseState.setFeatures(license != null ? features : new HashMap<>());
		
		// Print features enabled
		printFeatures(license);
		
		// Update to active and license is valid
		if(stateChanged && State.ACTIVE.equals(newState) && license != null)
		{
			// Stop license monitor if there is a license
			stopLicenseMonitor();
			
			// Start license monitor if there is a license
			logger.debug("Starting license monitor");
			// The monitor is restarted only on an actual transition into ACTIVE. Feature-only
			// changes keep the running thread.
			startLicenseMonitor();
		}
		
		// Notify listeners that state has changed
		synchronized(listenerLock)
		{
			for (ILicenseStateChangeListener listener : listeners.values())
			{
				listener.licenseStateChanged(licenseState.copy());
			}
		}
	}
	
	// Lightweight, just notify listeners of features change with no feature impact
	private void updateLicenseFeatures(Map<String, String> features)
	{
		// Check whether features have changed
		boolean featuresChanged = !licenseState.getFeatures().equals(features);
		
		// If features have been unchanged
		if(!featuresChanged)
		{
			// Unchanged features are skipped silently. Otherwise they are replaced and listeners
			// notified, while the state is left alone.
			logger.trace("Not updating unchanged features");
			return;
		}
		
		// Debug log of the old and new feature maps before the swap.
		logger.debug("License features changing from {} to {}", licenseState.getFeatures(), features);
		
		// Update
		licenseState.setFeatures(features);
		
		// Notify listeners that state has changed
		synchronized(listenerLock)
		{
			for (ILicenseStateChangeListener listener : listeners.values())
			{
				listener.licenseStateChanged(licenseState.copy());
			}
		}
	}
	
	private boolean isLicenseExpired()
	{
		// Get the license
		License license = License.getInstance();
		
		// Print details
		Status status = license.getStatus();
		// Returns true on expired status code 3004. Otherwise, once the expiration time has
		// passed, it validates again without a key and checks for 3004 a second time.
		logger.debug("---Check-License-Expired-------------------------------");
		printStatus(status);
		
		// Check status
		if(STATE_CODE_EXPIRED == status.getCode())
		{
			logger.trace("License is expired: {}", status);
			return true;
		}
		
		// Log status
		logger.trace("License Status: {}", status);
		
		// Not expired, check expiration time
		ZonedDateTime expTime = license.getLicenseInformation().getExpirationDateTime();
		logger.trace("       Expires: {}", expTime);
	    // The expiration is read as a UTC local time. For example, an expiration at 12:00 UTC
	    // triggers revalidation on the first check after 12:00.
	    if(expTime != null && System.currentTimeMillis() > expTime.toLocalDateTime().toInstant(ZoneOffset.UTC).toEpochMilli())
	    {
	    	// Revalidate since the expiration time has passed
	    	internalValidateLicense(license, null);
	    	if(STATE_CODE_EXPIRED == License.getInstance().getStatus().getCode())
	    	{
	    		logger.debug("License is now expired: {}", status);
	    		return true;
	    	}
	    }
	    return false;
	}
	
	private void checkVersionSupported(License license) throws InvalidArgumentCirrusException
	{
		Map<String, String> features = getFeatures(license.getLicenseInformation());
		
		// Check whether an enabled feature requires support, and whether support covers the current build
		if(isSupportCheckRequired(features) && !isChariotVersionSupported(license))
		{
			// Failing the support check invalidates the license before throwing. The message names
			// the support-exp value when the license has one.
			String expDate = features.get(FEATURE_KEY_SUPPORT_EXP);
			String msg = expDate != null ? StringUtils.join("Unsupported Version: License only supports releases before ", expDate) : "Unsupported Version: No upgrade support contained in license";
			logger.warn(msg);
			license.invalidate();
			throw new InvalidArgumentCirrusException(msg);
		}
	}
	
	// Checks whether any listener requiring support has its feature enabled
	private boolean isSupportCheckRequired(Map<String, String> features)
	{
		// A LicenseState with a null state is used only to test whether each support-requiring
		// listener's id is an enabled feature.
		synchronized(listenerLock)
		{
			// Perform support check
			LicenseState state = new LicenseState(null, features);
			
			// Check for listener requiring support
			for(ILicenseStateChangeListener listener : listeners.values())
			{
				if(listener.requiresSupport() && state.isFeatureEnabled(listener.getListenerId()))
				{
					return true;
				}
			}
			
			return false;
		}
	}
	
	// Ensure that our build timestamp is valid for the expiration time defined by support-exp
	private boolean isChariotVersionSupported(License license)
	{
		String expDate = getFeatures(license.getLicenseInformation()).get(FEATURE_KEY_SUPPORT_EXP);
		// A lexicographic string comparison: the build is supported only when its timestamp sorts
		// before support-exp. A missing support-exp means not supported.
		return expDate != null && ChariotVersion.getCurrentVersion().getBuildTimestamp().compareTo(expDate) < 0;
	}
	
	// =================================
	// Trial Timer methods/internal classes
	// =================================
	
	private class TrialTimer implements Runnable
	{
		/**
		 * Per-instance flag. Disabling an old timer makes its already scheduled run log and return
		 * without touching the trial state.
		 */
		private boolean disabled = false;
		
		public void disable()
		{
			disabled = true;
		}
		
		public boolean isDisabled()
		{
			return disabled;
		}
		
		@Override
		public void run()
		{
			if(!disabled)
			{
				// Disabled before clearing the running flag, so a later check through
				// isTrialTimerRunning reports this timer as finished.
				disabled = true;
				licenseState.setTrialRunning(false);
				logger.info("Trial License has expired");
				
				// Notify listeners that state has changed
				synchronized(listenerLock)
				{
					for (ILicenseStateChangeListener listener : listeners.values())
					{
						listener.licenseStateChanged(licenseState.copy());
					}
				}
			}
			else
			{
				logger.debug("Trial timer was disabled");
			}
		}
	}
	
	private void resetTrialTimer()
	{
		if(timer != null)
		{
			// The previous timer is only disabled, not cancelled, and a new instance becomes the
			// one that the next schedule call uses.
			timer.disable();
		}
		
		// Create a new timer
		timer = new TrialTimer();
	}
	
	// Status helpers
	private LicenseStatus getStatus(License license, String licenseKey, String requestText, LicenseType type, String serverUrl)
	{
		// Same as the full variant with no error message, plus the encrypted request text.
		LicenseStatus status = getStatus(license, licenseKey, type, serverUrl, null);
		status.setRequestText(requestText);
		return status;
	}
	
	private LicenseStatus getStatus(License license, LicenseType type, String serverUrl)
	{
		LicenseInformation licenseInfo = license.getLicenseInformation();
		// Takes the key from license4j instead of the caller.
		return getStatus(license, licenseInfo.getLicenseKey(), type, serverUrl, null);
	}
	
	private LicenseStatus getStatus(License license, String licenseKey, LicenseType type, String serverUrl, String errorMessage)
	{
		// The state string comes from licenseState, not from the License status. Expiry fields are
		// filled only when a key is given, and missing dates become 0.
		LicenseStatus status = new LicenseStatus();
		LicenseInformation licenseInfo = license.getLicenseInformation();
		status.setServerUrl(serverUrl);
		status.setState(licenseState.getState().toString());
		status.setLicenseKey(licenseKey);
		
		// Don't set expiration if no key
		if(licenseKey != null)
		{
			status.setExpiresOn(licenseInfo.getExpirationDateTime() != null ? licenseInfo.getExpirationDateTime().toLocalDateTime().toInstant(ZoneOffset.UTC).toEpochMilli() : 0);
			status.setActivatedOn(licenseInfo.getActivationDateTime() != null ? licenseInfo.getActivationDateTime().toLocalDateTime().toInstant(ZoneOffset.UTC).toEpochMilli() : 0);
			status.setActivationPeriod(licenseInfo.getValidDays());
			status.setFeatures(getFeatures(licenseInfo));
		}
		
		status.setType(type.toString());
		status.setTrialRunning(isTrialTimerRunning());
		status.setErrorMessage(errorMessage);
		
		if(isTrialTimerRunning())
		{
			// Remaining trial time in milliseconds from the scheduled future, set only while the
			// timer is running.
			status.setTrialTimer(trialFuture.getDelay(TimeUnit.MILLISECONDS));
		}
		
		// Calculate the time remaining on an inactive expiring license
		long inactiveTimer = -1;
		if(State.ACTIVE_EXPIRING.equals(licenseState.getState()))
		{
			long delta = System.currentTimeMillis() - expiringTimestamp;
			// Grace time left, floored at 0, or -1 when the state is not ACTIVE_EXPIRING. For
			// example, one day after the failure it reports 86,400,000 ms.
			inactiveTimer = Math.max(0, ACTIVE_EXPIRING_PERIOD_MS - delta);
		}
		status.setInactiveTimer(inactiveTimer);
		
		try
		{
			// A pricing failure leaves pricing unset. It is logged at debug level for offline
			// licenses and at error level otherwise.
			status.setPricing(stripeService.getProductInfo());
		}
		catch(CirrusException e)
		{
			if(LicenseType.OFFLINE.equals(type))
			{
				logger.debug("Error getting product pricing: {}", e.getMessage());
			}
			else
			{
				logger.error("Error getting product pricing: {}", e.getMessage());
			}
		}
		// The payment service status is always included; an exception from it propagates.
		status.setStripeStatus(stripeService.getStatus().toMap());
		
		// Process listeners that have usage data
		synchronized(listenerLock)
		{
			for(ILicenseStateChangeListener listener : listeners.values())
			{
				UsageMeterInfo info = listener.getMeterInfo();
				if(info != null)
				{
					// Metered usage is added only for listeners that return meter info.
					// getMeterInfo is called a second time to fill in the value.
					status.setMeteredUsage(listener.getListenerId(), listener.getMeterInfo());
				}
			}
		}
		
		return status;
	}
	
	private Map<String, String> getFeatures(LicenseInformation licenseInfo)
	{
		// Null license information gives an empty map. Collectors.toMap throws on a duplicate
		// feature key or a null value.
		return licenseInfo == null ? Collections.emptyMap() : licenseInfo.getFeatures().stream()
																		   .collect(Collectors.toMap(Feature::getKey, Feature::getValue));
	}
	
	// License status with no license key use case
	private LicenseStatus getStatus()
	{
		// Status for a license with no key: state, trial timer, cloud features in cloud mode, and
		// pricing.
		LicenseStatus status = new LicenseStatus();
		
		status.setState(licenseState.getState().toString());
		status.setTrialRunning(isTrialTimerRunning());
		
		if(isTrialTimerRunning())
		{
			status.setTrialTimer(trialFuture.getDelay(TimeUnit.MILLISECONDS));
		}
		
		// If cloud mode, include the cloud features
		if(LicenseMode.CLOUD.equals(mode))
		{
			// Only cloud mode has features without a key, so these are the configured cloud
			// features.
			status.setFeatures(getFeatures());
		}
		
		try
		{
			status.setPricing(stripeService.getProductInfo());
		}
		catch(CirrusException e)
		{
			logger.error("Error getting product pricing", e);
		}
		status.setStripeStatus(stripeService.getStatus().toMap());
		return status;
	}
	
	private boolean isTrialTimerRunning()
	{
		// Running means the current timer is not disabled and its future exists and is neither
		// done nor cancelled.
		return timer != null && !timer.isDisabled() && trialFuture != null && !trialFuture.isDone() && !trialFuture.isCancelled();
	}
	
	// =================================
	// Internal classes
	// =================================
	
	// License Request
	public static class LicenseRequest
	{
		/**
		 * Property names read by fromProps from a request body.
		 */
		public static final String KEY_TYPE = "type";
		public static final String KEY_SERVER = "server";
		public static final String KEY_KEY = "key";
		public static final String KEY_USAGE_LICENSE = "usageLicense";
		public static final String KEY_FEATURES = "features";
		public static final String KEY_PRODUCT = "product";
		
		/**
		 * Parsed license request. Which fields matter depends on the type: key for online, server,
		 * product and features for floating, and usageLicense for offline.
		 */
		private LicenseType type;
		private String server;
		private String key;
		private String usageLicense;
		private Map<String, String> features;
		private String product;

		public LicenseRequest(LicenseType type, String server, String key, String usageLicense, Map<String, String> features, String product)
		{
			this.type = type;
			this.server = server;
			this.key = key;
			this.usageLicense = usageLicense;
			this.features = features;
			this.product = product;
		}
		
		protected LicenseType getType()
		{
			return type;
		}
		
		protected String getServer()
		{
			return server;
		}
		
		protected String getKey()
		{
			return key;
		}
		
		protected String getUsageLicense()
		{
			return usageLicense;
		}
		
		protected Map<String, String> getFeatures()
		{
			return features;
		}
		
		protected String getProduct()
		{
			return product;
		}
		
		/**
		 * Values are cast directly, so a non-string or non-map value throws ClassCastException. A
		 * missing features entry becomes an empty map, which the floating path can iterate.
		 */
		public static LicenseRequest fromProps(Map<String, Object> props)
		{
			return new LicenseRequest(
					LicenseType.fromString((String)props.get(KEY_TYPE)),
					(String)props.get(KEY_SERVER),
					(String)props.get(KEY_KEY),
					(String)props.get(KEY_USAGE_LICENSE),
					(Map<String, String>)props.getOrDefault(KEY_FEATURES, new HashMap<String, String>()),
					(String)props.get(KEY_PRODUCT));
		}
	}
	
	public static class CheckoutResponse
	{
		/**
		 * Payment URL returned to the client by the checkout action.
		 */
		private String url;
		
		public CheckoutResponse(String url)
		{
			this.url = url;
		}
		
		public String getUrl()
		{
			return url;
		}
		
		public void setUrl(String url)
		{
			this.url = url;
		}
	}
}
