/*
 * Runs the system component as an OSGi Declarative Services service: it answers requests under the
 * system path for status, SSL, thread and statistics data, copies its HTTP and keystore settings
 * into the Apache Felix HTTP configuration, and installs or removes an uploaded private key and
 * certificate in a PKCS12 keystore. The @Reference bind methods fill the service fields before
 * activation, and activate, the request methods and the SSL helpers then use those fields
 * directly. Activation and modification rebuild the SystemStatus, load the keystore into a
 * JVM-wide default SSLContext when the keystore settings are complete, and push HTTP settings to
 * Felix through ConfigurationAdmin. SSL state lives in both the keystore file and one persisted
 * record, which getSslStatus, reconcileSslStatusWithKeystore and updateSslStatus keep in step.
 */
package com.valsaria.chariot.system.impl;

import com.valsaria.chariot.api.model.ChariotRequest;
import com.valsaria.chariot.api.model.ChariotRequestVersion;
import com.valsaria.chariot.api.model.ChariotResponse;
import com.valsaria.chariot.api.model.ChariotVersion;
import com.valsaria.chariot.api.model.ConfigPropertyType;
import com.valsaria.chariot.api.model.PersistedResource;
import com.valsaria.chariot.api.model.SystemStatsTracker;
import com.valsaria.chariot.api.model.SystemStatus;
import com.valsaria.chariot.api.model.UploadedFile;
import com.valsaria.chariot.api.service.IChariotRequestHandler;
import com.valsaria.chariot.api.service.IConfigHandler;
import com.valsaria.chariot.api.service.IPermissionService;
import com.valsaria.chariot.api.service.IPersistenceService;
import com.valsaria.chariot.api.service.ISystemEventHandler;
import com.valsaria.chariot.api.service.ISystemService;
import com.valsaria.chariot.api.service.IUploadService;
import com.valsaria.chariot.api.util.AuthUtils;
import com.valsaria.chariot.common.model.PermissionAction;
import com.valsaria.chariot.common.util.SystemUtils;
import com.valsaria.chariot.system.SslStatus;
import com.valsaria.chariot.system.ThreadStatus;
import com.valsaria.common.util.SecurityUtils;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.ThreadUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.common.util.exception.InternalErrorCirrusException;
import com.valsaria.common.util.exception.InvalidArgumentCirrusException;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.kstruct.gethostname4j.Hostname;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ThreadInfo;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The configuration is optional, so the component also activates when no configuration exists for
 * its PID; the config map then lacks every key read below, and the keystore getters return null.
 */
@Component(
        name=SystemService.PID,
        configurationPid=SystemService.PID,
        configurationPolicy=ConfigurationPolicy.OPTIONAL,
        service={ISystemService.class, IChariotRequestHandler.class, IConfigHandler.class}
        )
public class SystemService implements IChariotRequestHandler, ISystemService, IConfigHandler {

    final static Logger logger = LoggerFactory.getLogger(SystemService.class);
    // One string serves as component name, configuration PID and the PID rewritten by
    // updateSystemConfiguration, so changing it moves all three together.
    final static String PID = "com.valsaria.chariot.system";
    // The @JsonFilter on SystemConfigMap refers to this name, and getFilterId returns the same
    // string so that a filter can be registered under it.
    public static final String FILTER_ID = "systemFilter";
    
    private static final String PATTERN = "/system/*";
    
    // read matches these as a two-token path: "tracker" followed by "counts" or "trends".
    private static final String PATTERN_TRACKER = "tracker";
    private static final String PATTERN_COUNTS = "counts";
    private static final String PATTERN_TRENDS = "trends";
    // These are single-token paths: read returns SSL or thread status for them, and action runs
    // SSL setup or thread export on them.
    private static final String PATH_SSL = "ssl";
    private static final String PATH_THREADS = "threads";
    
    public static final String DOMAIN = "system";
    
    // There is one permission string per action in the "system" domain; activate registers all
    // five through getPermissionList.
    private static final String PERMISSION_VIEW = AuthUtils.getPermissionString(DOMAIN, PermissionAction.READ);
    private static final String PERMISSION_DELETE = AuthUtils.getPermissionString(DOMAIN, PermissionAction.DELETE);
    private static final String PERMISSION_CREATE = AuthUtils.getPermissionString(DOMAIN, PermissionAction.CREATE);
    private static final String PERMISSION_UPDATE = AuthUtils.getPermissionString(DOMAIN, PermissionAction.UPDATE);
    private static final String PERMISSION_ACTION = AuthUtils.getPermissionString(DOMAIN, PermissionAction.ACTION);
    
    // getPermissions returns this map, which holds four actions; ACTION is not among its keys, so
    // a lookup for it gets null.
    private static final Map<PermissionAction, String> permissionMap = new HashMap<>();
    static {
        permissionMap.put(PermissionAction.READ, PERMISSION_VIEW);
        permissionMap.put(PermissionAction.CREATE, PERMISSION_CREATE);
        permissionMap.put(PermissionAction.UPDATE, PERMISSION_UPDATE);
        permissionMap.put(PermissionAction.DELETE, PERMISSION_DELETE);
    }
    
	// These are the keys of this component's own configuration; updateFelixHttpSettings copies the
	// HTTP and keystore keys to Felix HTTP property names.
	private static final String CONFIG_KEY_SERVER_NAME = "chariotServerName";
	private static final String CONFIG_KEY_VERSION_FILE = "chariotVersionFile";
	
	private static final String CONFIG_KEY_HTTP_ENABLE = "httpEnabled";
	private static final String CONFIG_KEY_HTTP_PORT = "httpPort";
	private static final String CONFIG_KEY_HTTPS_ENABLE = "httpsEnabled";
	private static final String CONFIG_KEY_HTTPS_PORT = "httpsPort";
	private static final String CONFIG_KEY_KEYSTORE_FILE = "keyStoreFile";
	private static final String CONFIG_KEY_KEYSTORE_TYPE = "keyStoreType";
	private static final String CONFIG_KEY_KEYSTORE_PASSWORD = "keyStorePassword";
	private static final String CONFIG_KEY_KEYSTORE_KEY_PASSWORD = "keyPassword";
	private static final String CONFIG_KEY_TRUSTSTORE_FILE = "trustStoreFile";
	private static final String CONFIG_KEY_TRUSTSTORE_PASSWORD = "trustStorePassword";
	
	// getFilteredProperties returns this set: the keystore and truststore files, the three
	// passwords and the version file.
	private static final Set<String> FILTERED_PROPS = new HashSet<>(Arrays.asList(
			CONFIG_KEY_KEYSTORE_FILE,
			CONFIG_KEY_KEYSTORE_PASSWORD,
			CONFIG_KEY_KEYSTORE_KEY_PASSWORD,
			CONFIG_KEY_TRUSTSTORE_FILE,
			CONFIG_KEY_TRUSTSTORE_PASSWORD,
			CONFIG_KEY_VERSION_FILE
			));
	
	// Each of the twelve configuration keys is listed once with its value type; getPropertyTypeMap
	// returns this shared map.
	private static final Map<String, ConfigPropertyType> configPropertyMap;
	static {
		configPropertyMap = new HashMap<>();
		configPropertyMap.put(CONFIG_KEY_SERVER_NAME, ConfigPropertyType.STRING);
		configPropertyMap.put(CONFIG_KEY_VERSION_FILE, ConfigPropertyType.STRING);
		configPropertyMap.put(CONFIG_KEY_HTTP_ENABLE, ConfigPropertyType.BOOLEAN);
		configPropertyMap.put(CONFIG_KEY_HTTP_PORT, ConfigPropertyType.INTEGER);
	    configPropertyMap.put(CONFIG_KEY_HTTPS_ENABLE, ConfigPropertyType.BOOLEAN);
	    configPropertyMap.put(CONFIG_KEY_HTTPS_PORT, ConfigPropertyType.INTEGER);
	    configPropertyMap.put(CONFIG_KEY_KEYSTORE_FILE, ConfigPropertyType.STRING);
	    configPropertyMap.put(CONFIG_KEY_KEYSTORE_TYPE, ConfigPropertyType.STRING);
	    configPropertyMap.put(CONFIG_KEY_KEYSTORE_PASSWORD, ConfigPropertyType.STRING);
	    configPropertyMap.put(CONFIG_KEY_KEYSTORE_KEY_PASSWORD, ConfigPropertyType.STRING);
	    configPropertyMap.put(CONFIG_KEY_TRUSTSTORE_FILE, ConfigPropertyType.STRING);
	    configPropertyMap.put(CONFIG_KEY_TRUSTSTORE_PASSWORD, ConfigPropertyType.STRING);
	}
	
	// action stores the private key entry and the certificate entry under these aliases, and
	// delete removes both; the status code looks only at CERT_ALIAS.
	private static final String KEY_ALIAS = "private-key";
	private static final String CERT_ALIAS = "certificate";
	
	// These are the PID and property names of the Felix HTTP configuration;
	// updateFelixHttpSettings maps each HTTP and keystore key of this component onto one of them.
	private static final String FELIX_HTTP_PID = "org.apache.felix.http";
	private static final String FELIX_HTTP_PORT = "org.osgi.service.http.port";
	private static final String FELIX_HTTP_ENABLE = "org.apache.felix.http.enable";
	private static final String FELIX_HTTPS_PORT = "org.osgi.service.http.port.secure";
	private static final String FELIX_HTTPS_ENABLE = "org.apache.felix.https.enable";
	private static final String FELIX_HTTPS_KEYSTORE = "org.apache.felix.https.keystore";
	private static final String FELIX_HTTPS_KEYSTORE_TYPE = "org.apache.felix.https.keystore.type";
	private static final String FELIX_HTTPS_KEYSTORE_PASSWORD = "org.apache.felix.https.keystore.password";
	private static final String FELIX_HTTPS_KEYSTORE_KEY_PASSWORD = "org.apache.felix.https.keystore.key.password";
	private static final String FELIX_HTTPS_TRUSTSTORE = "org.apache.felix.https.truststore";
	private static final String FELIX_HTTPS_TRUSTSTORE_PASSWORD = "org.apache.felix.https.truststore.password";
	// updateJettyConfig stamps this extra property with the current time, so
	// handleFelixConfiguration sees a changed value and calls update even when every other setting
	// is the same.
	private static final String FELIX_HTTPS_TIMESTAMP = "timestamp";
	
    // The SystemStatus built in activate and modified reads these JVM system properties.
    private static final String KEY_JVM_NAME = "java.vm.name";
    private static final String KEY_JVM_VERSION = "java.vm.version";
    private static final String KEY_JVM_VENDOR = "java.vm.vendor";
	
	// The SSL status is kept in one persisted record with this type and id; getSslStatus creates
	// it on the first read and updateSslStatus overwrites it.
	private static final String PERSISTED_RESOURCE_TYPE = "system";
	private static final String PERSISTED_ID = "ChariotSystem";
	private static final String PERSISTED_PROP_SYSTEM_NAME = "systemName";
	private static final String PERSISTED_PROP_SETUP = "isSslSetup";
	private static final String PERSISTED_PROP_SETUP_ON = "setupOn";
	private static final String PERSISTED_PROP_FILENAME_PRIVATE_KEY = "privateKeyFilename";
	private static final String PERSISTED_PROP_FILENAME_CERTIFICATE = "certificateFilename";
	private static final String PERSISTED_PROP_FILENAME_CACHAIN = "caChainFilename";
	
	// bindIUploadService registers these upload ids, and the SSL setup action reads them back; its
	// post-commit step removes all three.
	private static final String PRIVATE_KEY_FILE_ID = "privateKey";
	private static final String CERTIFICATE_FILE_ID = "certificate";
	private static final String CA_CHAIN_FILE_ID = "caChain";
	// The path is relative, so the export lands under the process working directory, and
	// Files.createFile fails if the tmp directory is missing.
	private static final String THREADS_EXPORT_FILEPATH = "tmp/threads.json";
	
	// The action name must match its path token: "setup" only with ssl and "export" only with
	// threads.
	private static final String ACTION_SETUP_SSL = "setup";
	private static final String ACTION_EXPORT = "export";
	
	// This is the prefix for a generated server name; for example, host "node1" gives
	// "Chariot-node1".
	private static final String DEFAULT_SERVER_NAME = "Chariot";
	
	// Handlers are keyed by id, so a second handler with the same id replaces the first; the
	// concurrent map lets registration and removal run while the SSL post-commit step iterates the
	// values.
	private Map<String,ISystemEventHandler> handlers = new ConcurrentHashMap<>();
	
	// initKeystore and the SSL setup and delete paths build this context and also install it as
	// the JVM default.
	private SSLContext sslContext;
	private KeyStore keyStore;
	private KeyStore trustStore;
	
    // activate starts the tracker at its end and deactivate stops it; read serves its count and
    // trend maps.
    private SystemStatsTracker statsTracker = new SystemStatsTracker();
	
    // The bind methods below set these service fields, and the rest of the class calls them
    // without null checks.
    public ConfigurationAdmin configAdmin;
    
	public IPermissionService permissionService;

    public IUploadService uploadService;
    
    public IPersistenceService persistenceService;

    // Get a reference to this service so we can listen for config updates
    public ManagedService jettyManagedService;
    
    // handleFelixConfiguration and updateSystemConfiguration use this service to read and write
    // configurations.
    @Reference
    public void bindConfigurationAdmin(ConfigurationAdmin configAdmin) {
        logger.debug("Binding Configuration Admin Service");
        this.configAdmin = configAdmin;
    }
	
    @Reference
    public void bindIPermissionService(IPermissionService permissionService) {
        logger.debug("Binding Permission Service");
        this.permissionService = permissionService;
    }
    
    @Reference
    public void bindIUploadService(IUploadService uploadService) {
        logger.debug("Binding Upload Service");
        this.uploadService = uploadService;
        // The upload service learns the three file ids that the SSL setup action reads back
        // through getUploadedFile.
        uploadService.registerFileIds(new HashSet<>(Arrays.asList(PRIVATE_KEY_FILE_ID, CERTIFICATE_FILE_ID, CA_CHAIN_FILE_ID)));
    }

    // Only the persistence service whose name property is "default" is bound, and the SSL status
    // record is stored there.
    @Reference(target="(name=default)")
    public void bindIPersistenceService(IPersistenceService persistenceService) {
        logger.debug("Binding Persistence Service [{}]", persistenceService.getName());
        this.persistenceService = persistenceService;
    }
    
    // This binds the Felix HTTP ManagedService; updateJettyConfig does nothing while this field is
    // null.
    @Reference(target="(service.pid=org.apache.felix.http)")
    public void bindManagedService(ManagedService managedService) {
        logger.debug("Binding ManagedService: {}", managedService.getClass());
        jettyManagedService = managedService;
    }
    
    
	
	// activate and modified rebuild this status; read refreshes its figures before returning it.
	private SystemStatus systemStatus;
	// This is the latest configuration map, and every keystore getter and getServerName reads from
	// it.
	private Map<String, Object> config;
	// This holds the last dictionary passed to handleFelixConfiguration; updateJettyConfig adds a
	// timestamp to it and sends it again.
	private Dictionary jettyConfig;
    
    @Activate
    void activate(Map<String, Object> config) throws Exception {
        logger.debug("System Service ACTIVATED");
        try {
            this.config = config;
            
            // Construct the SystemStatus for external access
            String chariotServerName = getServerName(config);
            ChariotVersion version = ChariotVersion.getCurrentVersion();
            this.systemStatus = new SystemStatus.SystemStatusBuilder()
                    .chariotServerName(chariotServerName)
                    .chariotVersion(version.getChariotVersion())
                    .buildTimestamp(version.getBuildTimestamp())
                    .jvmName(System.getProperty(KEY_JVM_NAME))
                    .jvmVendor(System.getProperty(KEY_JVM_VENDOR))
                    .jvmVersion(System.getProperty(KEY_JVM_VERSION))
                    .build();
            
            // isSslEnabled only checks that the keystore file and both passwords are configured;
            // it opens nothing.
            if (isSslEnabled()) {
                this.initKeystore();
                // If the keystore already holds a certificate, the persisted status is raised to
                // set up.
                this.reconcileSslStatusWithKeystore();
            }
            
            this.updateFelixHttpSettings(config);
            
            // Register permissions
            this.permissionService.registerPermissions(DOMAIN, this.getPermissionList());
            
            
            // Yield to allow Felix config to update before we start the stats thread
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                logger.error("Error waiting to allow Felix config to update", e);
            }
            
            // The tracker starts only if every step above succeeded; otherwise the catch stops the
            // framework before this line.
            this.statsTracker.start();
        } catch (Exception e) {
            logger.error("An error occured while activating component {}", PID, e);
            // A failed activation is fatal for the whole platform, not just for this component.
            SystemUtils.stopFramework();
        }
    }

    // Returns the configured name if it is present and not empty. Otherwise it returns "Chariot"
    // plus "-" and the host name, or just "Chariot" if the host lookup throws.
    private String getServerName(Map<String, Object> config) {
        String configuredServerName = (String)config.get(CONFIG_KEY_SERVER_NAME); 
        if (configuredServerName == null || configuredServerName.isEmpty()) {
            StringBuilder sb = new StringBuilder(DEFAULT_SERVER_NAME);
            try {
                String hostname = Hostname.getHostname();
                sb.append("-").append(hostname);
            } catch (Exception e) {
                logger.error("Error getting hostname", e);
            }
            return sb.toString();
        }
        
        // This reads the key again instead of using configuredServerName; both give the same text
        // for a String value.
        return config.get(CONFIG_KEY_SERVER_NAME).toString();
    }
    
    @Modified
    void modified(Map<String, Object> config) throws Exception {
        logger.debug("System Service MODIFIED");
        try {
            this.config = config;
            String chariotServerName = getServerName(config);
            
            // Update the SystemStatus to reflect the possibly modified chariotServerName
            ChariotVersion version = ChariotVersion.getCurrentVersion();
            this.systemStatus = new SystemStatus.SystemStatusBuilder()
                    .chariotServerName(chariotServerName)
                    .chariotVersion(version.getChariotVersion())
                    .buildTimestamp(version.getBuildTimestamp())
                    .jvmName(System.getProperty(KEY_JVM_NAME))
                    .jvmVendor(System.getProperty(KEY_JVM_VENDOR))
                    .jvmVersion(System.getProperty(KEY_JVM_VERSION))
                    .build();
            
            // The new status would otherwise hold no figures until the next read of the root path.
            this.systemStatus.refreshStats();
            
            if (isSslEnabled()) {
                this.initKeystore();
            }
            
            this.updateFelixHttpSettings(config);
        } catch (Exception e) {
            logger.error("An error occured while modifying component {}", PID, e);
            SystemUtils.stopFramework();
        }
    }
    
    @Deactivate
    void deactivate() {
        logger.debug("SystemService Service DEACTIVATED");
        // This stops the tracker started in activate; nothing else is released here.
        this.statsTracker.stopRunning();
    }
    
    // The five system permissions are returned in a fixed order and handed to the permission
    // service on activation.
    private List<String> getPermissionList() {
        List<String> permissionList = new ArrayList<>();
        permissionList.add(PERMISSION_VIEW);
        permissionList.add(PERMISSION_CREATE);
		permissionList.add(PERMISSION_UPDATE);
		permissionList.add(PERMISSION_ACTION);
		permissionList.add(PERMISSION_DELETE);
		return permissionList;
	}
    
    // Only keys present in the configuration are translated into Felix property names; absent keys
    // are left out, not set to null. If none of the ten keys is present, the Felix configuration
    // is not touched at all.
    private void updateFelixHttpSettings(Map<String, Object> configMap) {
    	logger.debug("Handling changes to Apache Felix HTTP system settings");
    	Dictionary<String, Object> dictionary = new Hashtable<>();
    	putUpdatedSetting(configMap, dictionary, CONFIG_KEY_HTTP_ENABLE, FELIX_HTTP_ENABLE);
    	putUpdatedSetting(configMap, dictionary, CONFIG_KEY_HTTP_PORT, FELIX_HTTP_PORT);
    	putUpdatedSetting(configMap, dictionary, CONFIG_KEY_HTTPS_ENABLE, FELIX_HTTPS_ENABLE);
    	putUpdatedSetting(configMap, dictionary, CONFIG_KEY_HTTPS_PORT, FELIX_HTTPS_PORT);
    	putUpdatedSetting(configMap, dictionary, CONFIG_KEY_KEYSTORE_FILE, FELIX_HTTPS_KEYSTORE);
    	putUpdatedSetting(configMap, dictionary, CONFIG_KEY_KEYSTORE_PASSWORD, FELIX_HTTPS_KEYSTORE_PASSWORD);
    	putUpdatedSetting(configMap, dictionary, CONFIG_KEY_KEYSTORE_KEY_PASSWORD, FELIX_HTTPS_KEYSTORE_KEY_PASSWORD);
    	putUpdatedSetting(configMap, dictionary, CONFIG_KEY_KEYSTORE_TYPE, FELIX_HTTPS_KEYSTORE_TYPE);
    	putUpdatedSetting(configMap, dictionary, CONFIG_KEY_TRUSTSTORE_FILE, FELIX_HTTPS_TRUSTSTORE);
    	putUpdatedSetting(configMap, dictionary, CONFIG_KEY_TRUSTSTORE_PASSWORD, FELIX_HTTPS_TRUSTSTORE_PASSWORD);
    	if (!dictionary.isEmpty()) {
    		handleFelixConfiguration(dictionary);
    	}
    }
    
    // Sends the last Felix dictionary again with a fresh timestamp, so the Felix configuration
    // changes after new SSL material is written even when ports and paths are unchanged. The SSL
    // setup post-commit step calls this.
    private void updateJettyConfig() {
    	if (this.jettyManagedService != null) {
    		logger.info("Updating Felix HTTP Jetty config to start/stop service");
    		this.jettyConfig.put(FELIX_HTTPS_TIMESTAMP, System.currentTimeMillis());
    		handleFelixConfiguration(this.jettyConfig);
    	}
    }
    
    @SuppressWarnings("unchecked")
	private void handleFelixConfiguration(Dictionary newProps) {
    	try {
	    	logger.debug("Handling {} Apache Felix HTTP system settings", newProps.size());
	    	// ConfigurationAdmin returns the existing Felix HTTP configuration, or a new one
	    	// without properties, which is why existingProps can be null.
	    	Configuration config = this.configAdmin.getConfiguration(FELIX_HTTP_PID, null);
	    	Dictionary existingProps = config.getProperties();
	    	if (existingProps == null) {
	    		logger.debug("Creating Apache Felix HTTP Configuration");
	    		config.update(newProps);
	    		this.jettyConfig = newProps;
	    	} else {
	    		boolean updated = false;
		    	Enumeration<String> newKeys = newProps.keys(); 
				while (newKeys.hasMoreElements()) {
					String key = newKeys.nextElement(); 
					Object value = newProps.get(key);
					Object existingValue = existingProps.get(key);
					// The comparison is null-aware and uses equals. For example, a stored httpPort
					// of 8080 and a new value of 8081 trigger an update; equal numbers of
					// different classes, such as Long and Integer, also count as changed.
					if (value == null ? existingValue != null : !value.equals(existingValue)) {
						logger.debug("Updating Apache Felix HTTP Configuration");
						updated = true;
			    		config.update(newProps);
			    		this.jettyConfig = newProps;
			    		break;
					}
				}
				if (!updated) {
					this.jettyConfig = newProps;
					logger.debug("Not updating Apache Felix HTTP Configuration");
				}
	    	}
    	} catch (IOException e) {
    		// The failure is only logged, so callers go on and jettyConfig keeps its earlier
    		// value.
    		logger.error("Error updating Apache Felix HTTP system settings", e);
    	}
    }
    
	// Copies one value under its Felix name when the key exists in the configuration; isPassword
	// decides whether the debug log masks the value as "******".
	private void putUpdatedSetting(Map<String, Object> configMap, Dictionary<String, Object> dictionary, String configKey, String dictionaryKey) {
		if (configMap.containsKey(configKey)) {
			logger.debug("Found updated setting: {} = {}", configKey, isPassword(configKey) ? "******" : configMap.get(configKey));
			dictionary.put(dictionaryKey, configMap.get(configKey));
		}
	}
	
	// Only the three password keys are masked; the keystore and truststore file paths are logged
	// as they are.
	private boolean isPassword(String key) {
		return CONFIG_KEY_KEYSTORE_PASSWORD.equals(key) ||
				CONFIG_KEY_KEYSTORE_KEY_PASSWORD.equals(key) ||
				CONFIG_KEY_TRUSTSTORE_PASSWORD.equals(key);
	}
    
    public String getKeyStoreFile() {
    	// Each getter reads the current config directly and returns null when the key is absent;
    	// validateKeystoreSettings and isTrustStoreConfigured treat null as not configured.
    	return (String) config.get(CONFIG_KEY_KEYSTORE_FILE);
    }
    
    public String getKeyStorePassword() {
    	return (String) config.get(CONFIG_KEY_KEYSTORE_PASSWORD);
    }

    public String getKeyPassword() {
    	return (String) config.get(CONFIG_KEY_KEYSTORE_KEY_PASSWORD);
    }
    
    public String getTrustStoreFile() {
    	return (String) config.get(CONFIG_KEY_TRUSTSTORE_FILE);
    }

    public String getTrustStorePassword() {
    	return (String) config.get(CONFIG_KEY_TRUSTSTORE_PASSWORD);
    }
    
    public boolean isTrustStoreConfigured() {
    	// The truststore counts as configured only when both its file and its password are set;
    	// otherwise the SSL code passes a null truststore.
    	return this.getTrustStoreFile() != null && this.getTrustStorePassword() != null;
    }
    
    public SSLContext getSslContext() {
    	// This is null until initKeystore or an SSL setup or delete has built a context.
    	return this.sslContext;
    }
    
    public boolean isSslEnabled() {
    	// Turns the exception from validateKeystoreSettings into false. It checks only that the
    	// settings are present, not that the file opens, and logs an error on each call with
    	// incomplete settings.
    	try {
    		this.validateKeystoreSettings();
    		return true;
    	} catch (Exception e) {
    		logger.error("Error validating KeyStore settings");
    		return false;
    	}
    }
    
    public SystemStatus getStatus() {
        return this.systemStatus;
    }

    @Override
    public List<String> getPatterns() {
        return Arrays.asList(PATTERN, PATTERN + "/" + "*");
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
    public Map<String, Set<String>> getPropertyFilters() {
        // Always return all properties
        return null;
    }

    @Override
    public boolean allowWildcards() {
        // Only one kind of resource; this one
        return false;
    }

    @Override
    public ChariotResponse create(ChariotRequest request) throws CirrusException {
        // Creating under this resource is rejected; only read, delete and action are handled.
        throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
    }

    @Override
    public ChariotResponse update(ChariotRequest request) throws CirrusException {
        // Updates are rejected too; the configuration changes through updateSystemConfiguration
        // instead.
        throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
    }

    @Override
    public ChariotResponse read(ChariotRequest request) throws CirrusException {
        String[] pathTokens = request.getPathTokens();
        
        AuthUtils.authorize(PERMISSION_VIEW);
        
        if (pathTokens == null || pathTokens.length == 0) {
            // Refresh the SystemStatus object and return it
            this.systemStatus.refreshStats();
            return new ChariotResponse(true, null, this.systemStatus);
        } else if (pathTokens.length == 1 && PATH_SSL.equals(pathTokens[0])) {
            // getSslStatus creates the persisted SSL record on its first call, so this read can
            // also write.
            return new ChariotResponse(true, null, this.getSslStatus());
        } else if (pathTokens.length == 1 && PATH_THREADS.equals(pathTokens[0])) {
            return new ChariotResponse(true, null, this.getThreadStatus());
        } else if (pathTokens.length == 2) {
            // handle /tracker/counts and /tracker/trends
            if (PATTERN_TRACKER.equals(pathTokens[0])) {
                if (PATTERN_COUNTS.equals(pathTokens[1])) {
                    return new ChariotResponse(true, null, this.statsTracker.getStatusMap());
                } else if (PATTERN_TRENDS.equals(pathTokens[1])) {
                    return new ChariotResponse(true, null, this.statsTracker.getTrendMap());
                }
                // A second token under "tracker" other than "counts" or "trends" ends here, with
                // the servlet path in the message.
                throw new InvalidArgumentCirrusException(StringUtils.join("Invalid request path ", request.getServletPath()));
            } else {
                throw new InvalidArgumentCirrusException(StringUtils.join("Invalid request path ", request.getServletPath()));
            }
        } else {
            // This covers any other token count, and single tokens other than ssl and threads.
            throw new InvalidArgumentCirrusException("Invalid request path");
        }
    }

    @Override
    public ChariotResponse delete(ChariotRequest request) throws CirrusException {
        String[] pathTokens = request.getPathTokens();
        
        if (pathTokens != null && (pathTokens.length != 1 || !PATH_SSL.equals(pathTokens[0]))) {
            throw new InvalidArgumentCirrusException("Invalid request path");
        }
        
        AuthUtils.authorize(PERMISSION_DELETE);
        
        // Missing keystore file or passwords fail here with INTERNAL_ERROR, before any keystore
        // access.
        this.validateKeystoreSettings();
        
        try {
            SslStatus status = this.getSslStatus();
            
            // There is nothing to remove, so the current status is returned without touching the
            // keystore.
            if (!status.isSslSetup()) {
                logger.warn("SSL is not setup, nothing to delete");
                return new ChariotResponse(true, null, this.getSslStatus());
            }
            
            SecurityUtils.loadBC();
            
            logger.debug("Initializing SSLContext with {} protocol", "TLSv1.2");
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            
            KeyStore keyStore = SecurityUtils.loadKeyStore(this.getKeyStoreFile(), this.getKeyStorePassword(), "PKCS12");
            KeyStore trustStore = isTrustStoreConfigured() ? SecurityUtils.loadKeyStore(this.getTrustStoreFile(), this.getTrustStorePassword(), "PKCS12") : null;
            
            logger.debug("Deleting the SSL Private Key from the KeyStore");
            keyStore.deleteEntry(KEY_ALIAS);
            
            logger.debug("Deleting the SSL certificate from the KeyStore");
            keyStore.deleteEntry(CERT_ALIAS);
            
            // The new context is built from the keystore without the two entries, plus the
            // truststore when one is configured, and replaces the JVM-wide default.
            sslContext.init(SecurityUtils.getKeyManagers(keyStore, this.getKeyPassword()), SecurityUtils.getTrustManagers(trustStore, true), new SecureRandom());
            this.sslContext = sslContext;
            SSLContext.setDefault(this.sslContext);
            
            // The keystore is written back over the configured file with the keystore password.
            keyStore.store(new FileOutputStream(this.getKeyStoreFile()), this.getKeyStorePassword().toCharArray());
            
            // The persisted fields are reset so that later reads report SSL as not set up, with
            // setupOn at 0 and no filenames.
            status.setSslSetup(false);
            status.setSetupOn(0L);
            status.setCaChainFilename(null);
            status.setCertificateFilename(null);
            status.setPrivateKeyFilename(null);
            this.updateSslStatus(status);

        } catch (Exception e) {
            String errorMessage = StringUtils.join("Error modifying the KeyStore: ", e.getMessage());
            logger.error(errorMessage, e);
            // Any keystore, context or persistence failure in the block above becomes
            // INTERNAL_ERROR carrying the original message.
            throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, errorMessage);
        }
        
        return new ChariotResponse(true, null, this.getSslStatus());
    }

    @Override
    public ChariotResponse action(ChariotRequest request) throws CirrusException {
        String[] pathTokens = request.getPathTokens();
        String action = request.getAction();
        if (pathTokens == null || pathTokens.length != 1) {
            throw new InvalidArgumentCirrusException("Invalid request path");
        }
        
        AuthUtils.authorize(PERMISSION_ACTION);
        
        if (PATH_SSL.equals(pathTokens[0]) && ACTION_SETUP_SSL.equals(action)) {
            // Setup SSL
            SslStatus status = this.getSslStatus();
            
            // Missing keystore settings stop the setup here, before any upload is read.
            this.validateKeystoreSettings();
            
            SecurityUtils.loadBC();
            
            // The key and certificate are required, and a missing upload or file gives NOT_FOUND;
            // the CA chain upload is optional.
            UploadedFile privateKey = this.uploadService.getUploadedFile(PRIVATE_KEY_FILE_ID);
            UploadedFile certificate = this.uploadService.getUploadedFile(CERTIFICATE_FILE_ID);
            UploadedFile caChain = this.uploadService.getUploadedFile(CA_CHAIN_FILE_ID);
            
            KeyPair privateKeyPair = null;
            if (privateKey != null && privateKey.getFile() != null && privateKey.getFile().exists()) {
                try {
                    // The configured key password is used to read the PEM key, and the same
                    // password later protects the key entry in the keystore.
                    privateKeyPair = SecurityUtils.getKeyPair(new FileReader(privateKey.getFile()), this.getKeyPassword());
                    // Filenames go into the status now, but they are persisted only if the
                    // keystore step below succeeds.
                    status.setPrivateKeyFilename(privateKey.getFilename());
                } catch (Exception e) {
                    String errorMessage = StringUtils.join("Error handling private key file: ", e.getMessage());
                    logger.error(errorMessage);
                    throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, errorMessage);
                }
            } else {
                throw new CirrusException(CirrusErrorCode.NOT_FOUND, "Missing private key file");
            }
            
            X509Certificate cert = null;
            if (certificate != null && certificate.getFile() != null && certificate.getFile().exists()) {
                try {
                    cert = SecurityUtils.loadCertificateFromPEM(new FileInputStream(certificate.getFile()));
                    status.setCertificateFilename(certificate.getFilename());
                } catch (Exception e) {
                    String errorMessage = StringUtils.join("Error handling certificate file: ", e.getMessage());
                    logger.error(errorMessage);
                    throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, errorMessage);
                }
            } else {
                throw new CirrusException(CirrusErrorCode.NOT_FOUND, "Missing certificate file");
            }
            
            // An expired or not-yet-valid certificate is rejected with InvalidArgument before the
            // keystore is touched.
            validateCertificateValidity(cert, "certificate");
            
            List<X509Certificate> chain = null;
            if (caChain != null && caChain.getFile() != null && caChain.getFile().exists()) {
                try {
                    chain = SecurityUtils.loadCertificatesFromPEM(new FileInputStream(caChain.getFile()));
                    status.setCaChainFilename(caChain.getFilename());
                } catch (Exception e) {
                    String errorMessage = StringUtils.join("Error handling CA chain file: ", e.getMessage());
                    logger.error(errorMessage);
                    throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, errorMessage);
                }
            } else {
                // Without a CA chain upload, the key entry's chain is just the leaf certificate.
                chain = new ArrayList<>();
            }
            
            for (X509Certificate chainCert : chain) {
                // Every CA certificate must be valid now; the first failure aborts the setup with
                // its label and subject.
                validateCertificateValidity(chainCert, "CA chain certificate");
            }
            
            try {
                logger.debug("Initializing SSLContext with {} protocol", "TLSv1.2");
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                
                KeyStore keyStore = SecurityUtils.loadKeyStore(this.getKeyStoreFile(), this.getKeyStorePassword(), "PKCS12");
                KeyStore trustStore = isTrustStoreConfigured() ? SecurityUtils.loadKeyStore(this.getTrustStoreFile(), this.getTrustStorePassword(), "PKCS12") : null;
                
                // The certificate is stored twice: as a certificate entry under CERT_ALIAS, which
                // the status code reads, and as the first element of the key entry's chain.
                keyStore.setCertificateEntry(CERT_ALIAS, cert);
                
                // The chain holds the leaf first, then the CA certificates in file order; a leaf
                // plus two CA certificates gives an array of three.
                List<Certificate> certChain = new ArrayList<>();
                certChain.add(cert);
                certChain.addAll(chain);
                keyStore.setKeyEntry(KEY_ALIAS, privateKeyPair.getPrivate(), this.getKeyPassword().toCharArray(), certChain.toArray(new Certificate[certChain.size()]));
                
                // The context is built from the updated keystore before the file is saved, and
                // becomes the JVM default at once.
                sslContext.init(SecurityUtils.getKeyManagers(keyStore, this.getKeyPassword()), SecurityUtils.getTrustManagers(trustStore, true), new SecureRandom());
                this.sslContext = sslContext;
                SSLContext.setDefault(this.sslContext);
                
                keyStore.store(new FileOutputStream(this.getKeyStoreFile()), this.getKeyStorePassword().toCharArray());
                
                // The keyStore field and the persisted status change only after the file has been
                // written.
                this.keyStore = keyStore;
                status.setSslSetup(true);
                // setupOn holds epoch milliseconds; delete resets it to 0.
                status.setSetupOn(new Date().getTime());
                this.updateSslStatus(status);

            } catch (Exception e) {
                String errorMessage = StringUtils.join("Error modifying the KeyStore: ", e.getMessage());
                logger.error(errorMessage, e);
                throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, errorMessage);
            }
            
            
            // This work goes to the response's post-commit hook instead of running here. Felix is
            // refreshed first so HTTPS uses the new keystore, then the handlers are told, then the
            // three uploads are removed. A failing handler is logged and does not stop the others
            // or the cleanup.
            return new ChariotResponse(true, null, this.getSslStatus())
            		.setPostCommitAction(() -> {
		                this.updateJettyConfig();

                        //Fire the ssl setup event, but only after the config is updated
                        handlers.values().stream().forEach((ISystemEventHandler handler) -> {
                            try {
                                logger.info("Notifying System Event Handler {} of SSL setup event", handler.getId());
                                handler.handleSslSetup();
                            } catch (Exception e1) {
                                logger.error("Error notifying System Event Handler {}", handler.getId(), e1);
                            }
                        });

		                uploadService.removeUploadedFile(PRIVATE_KEY_FILE_ID);
		                uploadService.removeUploadedFile(CERTIFICATE_FILE_ID);
		                uploadService.removeUploadedFile(CA_CHAIN_FILE_ID);
            });
            
        } else if (PATH_THREADS.equals(pathTokens[0]) && ACTION_EXPORT.equals(action)) {
            // Deletes any earlier export, creates an empty file, serializes getThreadStatus to
            // JSON and writes it, then returns the file with an application/json type.
            try {
                //Delete old threads.json if it exists
                Path threadsFilePath = Paths.get(THREADS_EXPORT_FILEPATH);
                Files.deleteIfExists(threadsFilePath);

                // Create new threads.json
                Files.createFile(threadsFilePath);

                // Write thread status to file as json
                ObjectMapper mapper = getObjectMapper();

                // The output is pretty-printed, and each StackTraceElement becomes one string
                // through StackElementSerializer.
                String threadDump = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this.getThreadStatus());

                // false opens the file in overwrite mode; the file was just created empty anyway.
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(THREADS_EXPORT_FILEPATH, false))) {
                    // Write dump to file as a json
                    writer.append(threadDump);
                } catch (Throwable t) {
                    // Any Throwable during the write, including Errors, becomes InternalError with
                    // its message.
                    String msg = StringUtils.join("Error writing thread dump to file: ", t.getMessage());
                    logger.error(msg);
                    throw new InternalErrorCirrusException(msg);
                }

                // Return the file
                return new ChariotResponse(true, threadsFilePath.toFile(), "application/json");
            } catch (IOException e) {
                logger.error("Error attmpting to export threads", e);
                // Failures in deleting or creating the file and in JSON serialization end here as
                // InternalError.
                throw new InternalErrorCirrusException(e.getMessage());
            }
        } else {
            // Valid tokens with the wrong action also land here, for example ssl with export.
            throw new InvalidArgumentCirrusException(StringUtils.join("Invalid request action ", action));
        }
       
    }

    @Override
    public List<String> getVersions() {
        // The shared list of supported request versions is returned, with nothing specific to this
        // handler.
        return ChariotRequestVersion.getSupportedVersions();
    }
    
    @Override
    public String getHandlerId() {
        // The handler id is the alias, so both are "system".
        return this.getAlias();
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
    
    
    // This is a plain HashMap whose only addition is the JsonFilter annotation, so Jackson applies
    // the filter registered under FILTER_ID when serializing it. getFilterablePropertyMap returns
    // a new empty one on each call.
    @JsonFilter(FILTER_ID)
    public class SystemConfigMap extends HashMap<String, Object> {
    	private static final long serialVersionUID = 8454087103605572959L;
	}
    
    @Override
    public Map<String, Object>getFilterablePropertyMap() {
    	return new SystemConfigMap();
    }

	@Override
	public Map<PermissionAction, String> getPermissions() {
		return permissionMap;
	}
    
	
	// Overwrites the single persisted record with every status field. Certificate details are not
	// stored, because getSslStatus reads them again from the keystore.
	private void updateSslStatus(SslStatus status) {
		logger.debug("Updating SSL Status: {}", status);
		Map<String, Object> props = sslStatusToPersistedProps(status);
		this.persistenceService.update(new PersistedResource<String>(PERSISTED_ID, PERSISTED_RESOURCE_TYPE, props) {});
	}
	
	// Only raises the persisted flag to true when a certificate is present; it does not clear the
	// flag when the certificate is missing. Errors are logged, and activation goes on.
	private void reconcileSslStatusWithKeystore() {
		if (this.getKeyStoreFile() == null) {
			// If there is no keystore configured, we can't check it.  
			return;
		}
		
		try {
			KeyStore keyStore = SecurityUtils.loadKeyStore(this.getKeyStoreFile(), this.getKeyStorePassword(), "PKCS12");
			if (keyStore.getCertificate(CERT_ALIAS) != null) {
				// There is a certificate in the keystore, so let's make sure the persisted status shows SSL as setup
				SslStatus status = this.getSslStatus();
				if (!status.isSslSetup()) {
					logger.info("Found an existing certificate in the keystore but the persisted SSL status was not marked as set up; updating the SSL status now");
					status.setSslSetup(true);
					this.updateSslStatus(status);
				}
			}
		} catch (Exception e) {
			logger.error("Error reconciling the persisted SSL status with the keystore", e);
		}
	}
	
	private ThreadStatus getThreadStatus() throws CirrusException {
	    // Captures ThreadInfo through ThreadUtils and wraps it with the version, the thread count
	    // taken from the array length, and the capture time.
	    ThreadInfo[] threads = ThreadUtils.getThreadInfo(100);
	    return new ThreadStatus(ChariotVersion.getCurrentVersion(), threads.length, new Date().getTime(), threads);
	}
	
	// With a persisted record, the flags and filenames come from it and the certificate details
	// from the keystore. Without one, the keystore alone decides sslSetup, and a new record is
	// created from that result. Both paths need a loadable keystore; a missing file or password
	// ends in INTERNAL_ERROR.
	private SslStatus getSslStatus() throws CirrusException {
		PersistedResource<String> resource = this.persistenceService.read(PERSISTED_RESOURCE_TYPE, PERSISTED_ID);
		
		SslStatus status = new SslStatus();
		if (resource != null) {
		    Map<String, Object> props = resource.getProperties();
		    status.setSslSetup((Boolean) props.get(PERSISTED_PROP_SETUP));
		    status.setSetupOn((Long) props.get(PERSISTED_PROP_SETUP_ON));
		    status.setPrivateKeyFilename((String) props.get(PERSISTED_PROP_FILENAME_PRIVATE_KEY));
		    status.setCertificateFilename((String) props.get(PERSISTED_PROP_FILENAME_CERTIFICATE));
		    status.setCaChainFilename((String) props.get(PERSISTED_PROP_FILENAME_CACHAIN));
		    
	        // Load the certificate info from the Keystore
	        try {
		        KeyStore keyStore = SecurityUtils.loadKeyStore(this.getKeyStoreFile(), this.getKeyStorePassword(), "PKCS12");
		        X509Certificate certificate = (X509Certificate)keyStore.getCertificate(CERT_ALIAS);
		        // getCertMap gives null when no certificate is stored, so a status can show set up
		        // without certificate details.
		        status.setCertificate(this.getCertMap(certificate));
	        } catch (Exception e) {
	            String errorMessage = StringUtils.join("Error loading the KeyStore: ", e.getMessage());
	            logger.error(errorMessage, e);
	            throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, errorMessage);
	        }

		} else {
			// We haven't checked the certificate yet; try to load the KeyStore and get the certificate
			
	        X509Certificate certificate = null;
	        try {
		        KeyStore keyStore = SecurityUtils.loadKeyStore(this.getKeyStoreFile(), this.getKeyStorePassword(), "PKCS12");
		        certificate = (X509Certificate)keyStore.getCertificate(CERT_ALIAS);
		        if (certificate != null) {
		            status.setSslSetup(true);
		            status.setCertificate(this.getCertMap(certificate));
		        }
	        } catch (Exception e) {
	            String errorMessage = StringUtils.join("Error loading the KeyStore: ", e.getMessage());
	            logger.error(errorMessage, e);
	            throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, errorMessage);
	        }
			
	        // Create a persisted resource with the results of the keystore check
	        Map<String, Object> props = sslStatusToPersistedProps(status);
			logger.debug("Creating initial SSL Status: {}", status);
			// This write happens inside a read, so the first status request of any kind creates
			// the record.
			this.persistenceService.create(new PersistedResource<String>(PERSISTED_ID, PERSISTED_RESOURCE_TYPE, props));
		}
		
		return status;
	}

	// Flattens the status into the persisted property map. systemName is fixed to the record id,
	// and null filenames are stored as null values.
	private Map<String, Object> sslStatusToPersistedProps(SslStatus status) {
		Map<String, Object> props = new HashMap<>();
		props.put(PERSISTED_PROP_SYSTEM_NAME, PERSISTED_ID);
		props.put(PERSISTED_PROP_SETUP, status.isSslSetup());
		props.put(PERSISTED_PROP_SETUP_ON, status.getSetupOn());
		props.put(PERSISTED_PROP_FILENAME_PRIVATE_KEY, status.getPrivateKeyFilename());
		props.put(PERSISTED_PROP_FILENAME_CERTIFICATE, status.getCertificateFilename());
		props.put(PERSISTED_PROP_FILENAME_CACHAIN, status.getCaChainFilename());
		return props;
	}
	
	// Loads the keystore and the optional truststore into fields, and installs a TLSv1.2 context
	// as the JVM default. Failures are logged and not rethrown, so activation and modification go
	// on even when the keystore cannot be opened.
	private void initKeystore() {
		try {
			// Load BouncyCastle and initialize the KeyStore
			SecurityUtils.loadBC();
			this.keyStore = SecurityUtils.loadKeyStore(this.getKeyStoreFile(), this.getKeyStorePassword(), "PKCS12");
			this.trustStore = isTrustStoreConfigured() ? SecurityUtils.loadKeyStore(this.getTrustStoreFile(), this.getTrustStorePassword(), "PKCS12") : null;
			
			logger.debug("Initializing SSLContext with {} protocol", "TLSv1.2");
			SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
			
			// This passes getKeyPassword() as the key password, as action and delete do.
			sslContext.init(SecurityUtils.getKeyManagers(this.keyStore, this.getKeyPassword()), SecurityUtils.getTrustManagers(this.trustStore, true), new SecureRandom());
			this.sslContext = sslContext;
			SSLContext.setDefault(this.sslContext);
		} catch (Exception e) {
			logger.error("Error initializing KeyStore", e);
		}
	}
	
	// Checks in order: keystore file, keystore password, key password; only the first missing one
	// is reported. The truststore is not required.
	private void validateKeystoreSettings() throws CirrusException {
        if (this.getKeyStoreFile() == null) {
            throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, "No KeyStore file configured");
        }
        
        if (this.getKeyStorePassword() == null) {
            throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, "No KeyStore password configured");          
        }
        
        if (this.getKeyPassword() == null) {
            throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, "No key password configured");
        }
	
	}

    // A null certificate passes. checkValidity compares against the current time, and each failure
    // names the label, the subject and the bound that was crossed.
    private void validateCertificateValidity(X509Certificate cert, String label) throws CirrusException {
        if (cert == null) {
            return;
        }
        
        try {
            cert.checkValidity();
        } catch (CertificateExpiredException e) {
            String errorMessage = StringUtils.join("The ", label , " '", cert.getSubjectDN().getName(),"' expired on ", cert.getNotAfter().toString());
            logger.error(errorMessage);
            throw new InvalidArgumentCirrusException(errorMessage);
        } catch (CertificateNotYetValidException e) {
            String errorMessage = StringUtils.join("The ", label , " '", cert.getSubjectDN().getName(),"' is not valid until ", cert.getNotBefore().toString());
            logger.error(errorMessage);
            throw new InvalidArgumentCirrusException(errorMessage);
        }
    }

	// Maps a certificate to display fields: subject and issuer names, version, signature
	// algorithm, and the validity dates as Date objects. A null certificate gives null.
	private Map<String, Object> getCertMap(X509Certificate cert) {
		if (cert != null) {
			Map<String, Object> certMap = new HashMap<>();
	        certMap.put("Subject", cert.getSubjectDN().getName());
	        certMap.put("Issuer", cert.getIssuerDN().getName());
	        certMap.put("Version", cert.getVersion());
	        certMap.put("Signature Algorithm", cert.getSigAlgName());
	        certMap.put("Valid From", cert.getNotBefore());
	        certMap.put("Valid To", cert.getNotAfter());
	        return certMap;
		}
		return null;
	}
	
	// A handler registered under an id already present replaces the earlier one; unregisterHandler
	// with an unknown id changes nothing.
	public void registerHandler(ISystemEventHandler handler) {
		this.handlers.put(handler.getId(), handler);
	}
	
	public void unregisterHandler(String id) {
		this.handlers.remove(id);
	}

	@Override
	public void updateSystemConfiguration(String chariotServerName, Integer httpPort, Integer httpsPort) throws CirrusException {
		if (chariotServerName == null && httpPort == null && httpsPort == null) {
			// No-op if all inputs are null
			return;
		}
		
		try {
			Configuration config = this.configAdmin.getConfiguration(PID, null);
			Dictionary<String, Object> props = config.getProperties();
			
			if (props == null) {
				// With no stored configuration yet, an empty dictionary is started so that the
				// update creates one.
				props = new Hashtable<>();
			}
			
	        if (chariotServerName != null) {
	            props.put(CONFIG_KEY_SERVER_NAME, chariotServerName);
	        }
	        if (httpPort != null) {
                props.put(CONFIG_KEY_HTTP_PORT, httpPort);
            }
	        if (httpsPort != null) {
                props.put(CONFIG_KEY_HTTPS_PORT, httpsPort);
            }
	        
	        logger.info("Updating system configuration: serverName={}, http={}, https={}", chariotServerName, httpPort, httpsPort);
	        config.update(props);
			
		} catch (IOException e) {
			throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, StringUtils.join("Error updating system configuration: ", e.getMessage()));
		}
		
	}
	
    
    @Override
    public List<com.fasterxml.jackson.databind.Module> getModules(){

		List<com.fasterxml.jackson.databind.Module> modules = 
				new ArrayList<>();

		SimpleModule module = new SimpleModule();
		module.addSerializer(StackTraceElement.class, new StackElementSerializer());
		modules.add(module);


		return modules;
	}
    
    // Each call builds a new mapper, used here only for the thread export.
    private ObjectMapper getObjectMapper(){
		ObjectMapper mapper = new ObjectMapper();
		SimpleModule module = new SimpleModule();
		module.addSerializer(StackTraceElement.class, new StackElementSerializer());
		mapper.registerModule(module);
		return mapper;
	}
    
    // Writes each stack frame as its toString text, one JSON string per frame, instead of
    // Jackson's default object built from the frame's getters.
    public class StackElementSerializer extends StdSerializer<StackTraceElement>{

        public StackElementSerializer() {
            // The handled type is given as null, because the addSerializer calls name
            // StackTraceElement explicitly.
            this(null);
        }

        public StackElementSerializer(Class<StackTraceElement> t) {
            super(t);
        }

        @Override
        public void serialize(
          StackTraceElement value, JsonGenerator gen, SerializerProvider provider) 
          throws IOException {

            gen.writeString(value.toString());
        }
    }


}
