package com.valsaria.chariot.config;

import com.valsaria.chariot.api.model.ChariotRequest;
import com.valsaria.chariot.api.model.ChariotRequestVersion;
import com.valsaria.chariot.api.model.ChariotResponse;
import com.valsaria.chariot.api.model.ConfigPropertyType;
import com.valsaria.chariot.api.service.IChariotRequestHandler;
import com.valsaria.chariot.api.service.IConfigHandler;
import com.valsaria.chariot.api.service.IConfigService;
import com.valsaria.chariot.api.util.AuthUtils;
import com.valsaria.chariot.common.model.PermissionAction;
import com.valsaria.chariot.config.util.ConfigUtil;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.common.util.exception.InvalidArgumentCirrusException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class returns server configuration properties to the client.
 */
@Component(service = { IChariotRequestHandler.class, IConfigService.class },
        name = ConfigService.PID,
        configurationPolicy = ConfigurationPolicy.OPTIONAL ,
        configurationPid = ConfigService.PID )

public class ConfigService implements IChariotRequestHandler, IConfigService {

    // Serves as both the component name and the configuration PID the component reads its own
    // settings from.
    static final String PID = "com.valsaria.chariot.config";

    // Request handler constants
    static final Logger logger = LoggerFactory.getLogger(ConfigService.class);
    private static final String PATTERN = "/config/*";
  
    private static final String CONFIG_PREFIX = "com.valsaria.chariot.";
    // Starts with three ids, and bindIConfigHandler adds each bound handler's id. Unbinding never
    // removes an id, so getConfigId still accepts it afterwards, and authorizeAction then answers
    // FORBIDDEN because no handler is found.
    private static final Set<String> VALID_CONFIG_IDS = new HashSet<>(Arrays.asList(new String[] { "server", "system", "sparkplug" }));
    // Removed from every read result; on update the stored value is put back, so clients never see
    // or change it.
    private static final String PROP_FILE_INSTALL_FILENAME = "felix.fileinstall.filename";
    private static final String PROP_SERVICE_PID = "service.pid";
    
    private static final String DOMAIN = "config";
    private static final String PERMISSION_ACTION = AuthUtils.getPermissionString(DOMAIN, PermissionAction.ACTION);
    // Keyed by handler id. The request path uses this id, and getConfigPid turns it into the
    // Configuration PID.
    private Map<String, IConfigHandler> configHandlerMap = new HashMap<>();
    // Keyed by filter id. getPropertyFilters returns this map itself, so it reflects later binds
    // and unbinds.
    private Map<String, Set<String>> propertyFilters = new HashMap<>();

    /**
     * Dynamically set by Declarative Services when the service is activated.
     */
    public ConfigurationAdmin configAdmin;
    
    /** Object lock guarding access to the IConfigHandler map */
    private final Object configHandlerLock = new Object();

    
    // A static mandatory reference, so configAdmin is set before activate runs and uses it.
    @Reference
    public void bindConfigurationAdmin(ConfigurationAdmin congAdmin) {	
    		logger.debug("Binding Configuration Admin Service");
        this.configAdmin = congAdmin;
    }

    /**
     * Adds the given IConfigHandler.
     * 
     * @param configHandler
     */
    @Reference(
            cardinality = ReferenceCardinality.MULTIPLE,
            policy = ReferencePolicy.DYNAMIC
    )
    public void bindIConfigHandler(IConfigHandler configHandler) {
        logger.debug("Binding Property Handler with ID {}", configHandler.getHandlerId());
        // Both maps change under one lock so they stay in step. A handler with an id that is
        // already present replaces the earlier one.
        synchronized (configHandlerLock) {
            this.configHandlerMap.put(configHandler.getHandlerId(), configHandler);
            propertyFilters.put(configHandler.getFilterId(), configHandler.getFilteredProperties());
            VALID_CONFIG_IDS.add(configHandler.getHandlerId());
        }
    }

    /**
     * Removes the given IConfigHandler.
     * 
     * @param configHandler
     */
    public void unbindIConfigHandler(IConfigHandler configHandler) {
        logger.debug("Unbinding Property Handler with ID {}", configHandler.getHandlerId());
        // Removes whatever is stored under the id and filter id, even if a later handler with the
        // same ids replaced this one.
        synchronized (configHandlerLock) {
            this.configHandlerMap.remove(configHandler.getHandlerId());
            propertyFilters.remove(configHandler.getFilterId());
        }
    }

    // Only logs the PID, bundle location and change count of every existing configuration. A null
    // filter lists them all.
    @Activate
    void activate( Map<String, Object> serviceConfig ) throws Exception {	
        logger.debug( "Config Service ACTIVATED" );
        
        // Get All Existing Configurations
        Configuration[] configs = configAdmin.listConfigurations(null);
        // listConfigurations returns null rather than an empty array when nothing exists.
        if (configs != null) {
            for( Configuration config : configs ) {
            		logger.trace(" Config PID:    {}", config.getPid());
            		logger.trace(" Config Bundle: {}", config.getBundleLocation());
            		logger.trace(" Config Change: {}", config.getChangeCount());
            }
        }
        
        // Example configuration thread; it is created but never started
        logger.trace("Starting thread");
        // When run, the task fills in an 'example' configuration with an int, a string, an int
        // list and a file-install filename, unless that configuration already has properties.
        new Thread(new Runnable() {
			@Override
			public void run() {
				logger.info("Waiting for 5 seconds");
				try {
				Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				logger.info("Building Configuration for 'example'");
				Dictionary<String, Object> exampleConfigDictionary = new Hashtable<>();
				List<Integer> intList = new ArrayList<Integer>();
				intList.add(new Integer(100));
				intList.add(new Integer(200));
				intList.add(new Integer(300));
				exampleConfigDictionary.put("myInt", new Integer(1));
				exampleConfigDictionary.put("myStr", "my-custom-string");
				exampleConfigDictionary.put("myList", intList);
				exampleConfigDictionary.put("felix.fileinstall.filename", "file:/Users/demo/git/sample/Chariot/build/conf/example.config");
				try {
					Configuration exampleConfig = configAdmin.getConfiguration("example");
					// Writes only when the configuration is new or empty, so existing values are
					// never overwritten.
					if (exampleConfig.getProperties() == null || (exampleConfig.getProperties() != null && exampleConfig.getProperties().size() == 0)) {
						logger.info("Updating Configuration for 'example'");
						// A location starting with "?" makes the configuration a multi-location
						// one, so it is not tied to a single bundle.
						exampleConfig.setBundleLocation("?");
						exampleConfig.update(exampleConfigDictionary);
						ConfigUtil.printConfig(exampleConfigDictionary, "  CONFIG SERVICE:  ", logger);
					} else {
						logger.info("NOT Updating Configuration for 'example'");
						ConfigUtil.printConfig(exampleConfig.getProperties(), "  CONFIG SERVICE:  ", logger);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
        });
    }
    
    @Modified
    void modified() {     
    		logger.debug( "Config Service MODIFIED" );
    }

    @Deactivate
    void deactivate() {
    		logger.debug("Config Service DEACTIVATED");
    }
    
    //---------------------------------------------------------------
    // IChariotRequestHandler implementation
    //---------------------------------------------------------------

    @Override
    public String getAlias() {
        return DOMAIN;
    }

    @Override
    public boolean isCollection() {
        return true;
    }

    
    @Override
    public List<String> getPatterns() {
        return Arrays.asList(new String[] { PATTERN });
    }
    
    @Override
    public Map<String, Set<String>> getPropertyFilters() {
        // Returns the live map shared with bind and unbind, not a copy.
        return propertyFilters;
    }

    @Override
    public boolean allowWildcards() {
        return true;
    }
 
    @Override
    public ChariotResponse create(ChariotRequest request) throws CirrusException {
        throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
    }
   
    // Order: resolve id, check UPDATE permission (this throws when no handler is bound for the
    // id), require exactly one data object, write it, then return a fresh read. A false result
    // comes only from an IOException inside updateConfig.
    @Override
    public ChariotResponse update(ChariotRequest request) throws CirrusException {
        boolean success = false;
        
        String configId = getConfigId(request);
        IConfigHandler handler = this.configHandlerMap.get(configId);
        
       
        authorizeAction(PermissionAction.UPDATE, handler);
        
        List<Map<String, Object>> resources = request.getDataObjects();
        // Exactly one data object is accepted. Zero or several are rejected as invalid arguments.
        if (resources.size() == 1) {
            String configPid = getConfigPid(configId);
            logger.debug("Received updated '{}' configuration", configPid);
            // mergeMissing is false here, so any stored key absent from the request is dropped on
            // write. The file-install filename and filtered properties are the exceptions, since
            // updateConfig restores them.
            success = updateConfig(configPid, handler, resources.get(0), false);
   
            if (success) {
                // return the updated configuration
                return read(request);
            }
        } else {
            throw new InvalidArgumentCirrusException("Invalid request data");
        }
        
        return new ChariotResponse(success);
    }
   
    @Override
    public ChariotResponse read(ChariotRequest request) throws CirrusException {
        String configId = getConfigId(request);
        IConfigHandler handler = this.configHandlerMap.get(configId);
        authorizeAction(PermissionAction.READ, handler);

        // The handler is looked up again by id, and its filters and types shape the returned map.
        return new ChariotResponse(true, null, readConfig(getConfigPid(configId), configHandlerMap.get(configId)));
    }
 
    @Override
    public ChariotResponse delete(ChariotRequest request) throws CirrusException {
        throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
    }
   
    @Override
    public ChariotResponse action(ChariotRequest request) throws CirrusException {
        throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
    }
    
    @Override
    public List<String> getVersions() {
        return ChariotRequestVersion.getSupportedVersions();
    }
  
    //---------------------------------------------------------------
    // IConfigService implementation
    //---------------------------------------------------------------
    
    /* (non-Javadoc)
     * @see com.valsaria.chariot.api.service.IConfigService#exportConfigs()
     */
    @Override
    public Map<String, Object> exportConfigs(Collection<String> pidFilters) throws CirrusException {
        return this.readAllConfigs(pidFilters);
    }
    
    /* (non-Javadoc)
     * @see com.valsaria.chariot.api.service.IConfigService#exportConfigs()
     */
    @Override
    public Map<String, Object> exportConfigs() throws CirrusException {
        // An empty filter collection excludes nothing, so every prefixed configuration is
        // exported.
        return this.readAllConfigs(Collections.emptyList());
    }
    
    /* (non-Javadoc)
     * @see com.valsaria.chariot.api.service.IConfigService#importConfigs(java.util.Map)
     */
    @Override
    public void importConfigs(Map<String, Object> configs) throws CirrusException {
        // Each value must be a Map of that PID's properties, or the cast throws
        // ClassCastException. An IOException on one PID is only logged, and the loop goes on to
        // the next.
        for (String pid : configs.keySet()) {
            @SuppressWarnings("unchecked")
            Map<String, Object> config = (Map<String, Object>) configs.get(pid);
            
            // mergeMissing is true, so stored properties absent from the import are kept rather
            // than deleted.
            if (this.updateConfig(pid, getConfigHandlerByPid(pid), config, true)) {
                logger.debug("Successfully imported config for {}", pid);
            } else {
                logger.error("Failed to import config for {}", pid);
            }
        }
    }

    // The handlers are keyed by handler id; this finds the one whose PID is the given one, or null.
    private IConfigHandler getConfigHandlerByPid(String pid) {
        // There is no break, so if several handlers report the same PID the last one met in
        // HashMap order wins.
        IConfigHandler handler = null;
        synchronized (configHandlerLock) {
            for (IConfigHandler configHandler : this.configHandlerMap.values()) {
                if (pid.equals(configHandler.getPid())) {
                    logger.debug("Found IConfigHandler matching '{}'", pid);
                    handler = configHandler;
                }
            }
        }
        return handler;
    }

    /**
     * Test whether value matches a string that may include a wildcard prefix.
     * @param value
     * @param match
     * @return
     */
    private boolean matchesWithWildcard(String value, String match) {
        // If exactly one of the two is null they do not match.
        if ((value == null && match != null) || (match == null && value != null))
            return false;
        
        // Only a trailing asterisk acts as a wildcard, meaning a prefix match:
        // "com.valsaria.chariot.server" matches "com.valsaria.chariot.*". An asterisk anywhere
        // else is compared literally.
        if (match.endsWith("*"))
            return value.startsWith(match.substring(0, match.length()-1));
        return value.equals(match);
    }
    
    /**
     * Extracts the configuration ID from the given request's path tokens. An invalid
     * argument exception is thrown if the request data is null, the wrong size, or
     * does not correspond to a known configuration ID.
     * 
     * @param request
     * @return
     * @throws CirrusException
     */
    private String getConfigId(ChariotRequest request) throws CirrusException {
        String[] pathTokens = request.getPathTokens();
        // For example, tokens ["server"] give "server", while ["server","x"] or ["unknown"] are
        // rejected.
        if (pathTokens != null && pathTokens.length == 1 && VALID_CONFIG_IDS.contains(pathTokens[0])) {
            return pathTokens[0];
        } else {
            throw new InvalidArgumentCirrusException("Invalid request path");
        }
    }
   
    private void authorizeAction(PermissionAction action, IConfigHandler handler) throws CirrusException {
        // A missing handler and a handler with no permission string for this action both end in
        // FORBIDDEN. Otherwise AuthUtils.authorize decides, using the handler's string.
        String permissionString = handler != null ? handler.getPermissions().get(action) : null;
        if (permissionString != null) {
            AuthUtils.authorize(permissionString);
        } else {
            throw new CirrusException(CirrusErrorCode.FORBIDDEN, StringUtils.join(new Object[] { action, " access forbidden"} ));
        }
    }
    
    // For example, "server" becomes "com.valsaria.chariot.server".
    private String getConfigPid(String configId) throws CirrusException {
        return StringUtils.join(new String[] { CONFIG_PREFIX, configId });
    }
    
    // Builds a map from PID to property map for every configuration whose service.pid starts with
    // the prefix. A configuration whose PID matches any entry in pidFilters is left out, so the
    // filters act as exclusions.
    private Map<String, Object> readAllConfigs(Collection<String> pidFilters) throws CirrusException {
        Map<String, Object> configsMap = new HashMap<>();
        
        try {
            // The filter string is LDAP syntax: (service.pid=com.valsaria.chariot.*).
            Configuration[] configurations = configAdmin.listConfigurations("(" + PROP_SERVICE_PID + "=" + CONFIG_PREFIX + "*)");
            if (configurations == null) {
                // ConfigurationAdmin returns null when no configuration matches
                configurations = new Configuration[0];
            }
            logger.debug("Found {} configurations", configurations.length);
            for( Configuration config : configurations ) {
    		    logger.debug(" Config PID:    {}", config.getPid());
    		    logger.debug(" Config Bundle: {}", config.getBundleLocation());
    		    logger.debug(" Config Change: {}", config.getChangeCount());

    		    // With a null or empty filter collection no configuration is skipped. For example,
    		    // filters ["com.valsaria.chariot.system*"] drop the system entry and keep server.
    		    if (pidFilters != null && !pidFilters.isEmpty()) {
    	            boolean matchFound = false;
    	            for (String filter : pidFilters) {
    	                logger.trace("matching {} with {}", config.getPid(), filter);
                        if (matchesWithWildcard(config.getPid(), filter)) {
                            logger.trace("match found");
                            matchFound = true;
                            break;
                        }
                    }
    	            if (matchFound) {
    	                logger.debug(" Ignoring Filtered Config {}", config.getPid());
    	                // Skips the put below, so an excluded PID is absent from the result rather
    	                // than mapped to an empty map.
    	                continue;
    	            }
    	        } 
    		    // The handler is found by matching its PID against the configuration PID. When none
    		    // is found, getConfigMap applies no property filtering and no type coercion.
    		    Map<String, Object> configMap = getConfigMap(config, getConfigHandlerByPid(config.getPid()));
    		    configsMap.put(config.getPid(), configMap);
            }
        } catch (IOException | InvalidSyntaxException e ) {
        		logger.error("Error reading all configurations", e);
            throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, "Error reading configuration", e);
        }
        return configsMap;
    }

    private Map<String, Object> readConfig(String configPid, IConfigHandler handler) throws CirrusException {
        logger.debug("Reading Configuration for '{}'", configPid);
        
        try {
            // getConfiguration creates an empty configuration when none exists for the PID. A PID
            // with no stored entry therefore reads as the handler's base map or an empty map, not
            // as an error.
            Configuration config = configAdmin.getConfiguration(configPid);
            return getConfigMap(config, handler);
        } catch (IOException e) {
            logger.error("Error reading configuration for PID: {}", configPid, e);
            throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, "Error reading configuration", e);
        }
    }

    private Map<String, Object> getConfigMap(Configuration config, IConfigHandler handler) throws IOException {
        // The result starts from the handler's map, so its entries stay unless a stored value with
        // the same key replaces them.
        Map<String, Object> configMap = handler != null ? handler.getFilterablePropertyMap() : new HashMap<>();
        Set<String> filteredProperties = handler != null ? handler.getFilteredProperties() : new HashSet<>();
       
        Dictionary<String, Object> configProps = config.getProperties();
        if (configProps != null && !configProps.isEmpty()) {
            Enumeration<String> keys = configProps.keys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                Object value = configProps.get(key);
                // Patterns use FilenameUtils wildcard rules, where * matches any run of characters
                // and ? matches one. For example, "auth.*" hides "auth.token" but not "authority".
                if (!filteredProperties.stream().anyMatch(p -> FilenameUtils.wildcardMatch(key, p))) {
                    if (!PROP_FILE_INSTALL_FILENAME.equals(key) && !PROP_SERVICE_PID.equals(key)) {
                        // A value that cannot be parsed to its declared type is returned raw, so
                        // one bad value does not fail the whole read.
                        configMap.put(key, getReadPropertyValue(key, value, handler));
                    }
                } else {
                    logger.debug("Ignoring filtered property {}", key);
                }
            }
        }
        return configMap;
    }

    // Order: flatten the request, load the stored properties, optionally merge in the missing
    // ones, restore the file-install filename, swap in stored values for filtered keys, then
    // write. It returns false only on an IOException.
    private boolean updateConfig(String configPid, IConfigHandler handler, Map<String, Object> configMap, boolean mergeMissing) {
        logger.debug("Updating Configuration for '{}'", configPid);
        
        try {
            Dictionary<String, Object> dictionary = new Hashtable<>();
            // A null prefix keeps top-level keys as they are. Nested values become dotted keys.
            flattenConfigMap(dictionary, configMap, null, handler);
            
            Configuration config = configAdmin.getConfiguration(configPid);
            Dictionary<String, Object> configProps = config.getProperties();
            // A configuration that has never been updated has null properties, so an empty table
            // stands in for it here.
            if (configProps == null) {
                configProps = new Hashtable<>();
            }
            if (configProps != null) {
                // Fill in any existing properties that do not appear in the given configuration
                // This is used when importing configuration, since non-exported properties should
                // not be deleted
                if (mergeMissing) {
                    Enumeration<String> keys = configProps.keys();
                    while (keys.hasMoreElements()) {
                        String key = keys.nextElement();
                        // A missing key reads as null here, because the flatten steps never store
                        // null values.
                        if (dictionary.get(key) == null) {
                            logger.debug("Adding missing property {} = {}", key, configProps.get(key));
                            dictionary.put(key, configProps.get(key));
                        }
                    }
                }
                

                Object filenameProp = configProps.get(PROP_FILE_INSTALL_FILENAME); 
                if (filenameProp != null) {
                    String filename = filenameProp.toString();
                    logger.debug("Existing config has {} = {}", PROP_FILE_INSTALL_FILENAME,  filename);
                    // The stored filename replaces any value the request sent.
                    dictionary.put(PROP_FILE_INSTALL_FILENAME, filename);
                }
                
                if (handler != null) {
                    // Add back any filtered properties found in the existing config, but ignore
                    // them if they are null (meaning it was never set to begin with)
                    for (String filteredProperty : handler.getFilteredProperties()) {
                        // Collections.list copies the keys first, so entries can be removed inside
                        // the loop without disturbing the iteration.
                        for (String key : Collections.list(dictionary.keys())) {
                            // Request values for filtered keys are discarded, so clients cannot
                            // set hidden properties. The loop below puts back their stored values.
                            if (FilenameUtils.wildcardMatch(key, filteredProperty)) {
                                logger.debug("Ignoring filtered property {} to config {}", key, configPid);
                                dictionary.remove(key);
                            }
                        }
                        for (String key : Collections.list(configProps.keys())) {
                            Object value = configProps.get(key);
                            if (value != null && FilenameUtils.wildcardMatch(key, filteredProperty)) {
                                logger.debug("Adding filtered property {} to config {}", key, configPid);
                                dictionary.put(key, value);
                            }
                        }
                    }
                } else {
                    logger.debug("No IConfigHandler found for '{}'", configPid);
                }
            }
            config.setBundleLocation("?");
            // update replaces the whole property set, so any key not in the dictionary is removed
            // from the stored configuration.
            config.update(dictionary);
            ConfigUtil.printConfig(dictionary, "  CONFIG SERVICE:  ", logger);
            return true;
        } catch (IOException e) {
            logger.error("Error handling configuration for PID: {}", configPid, e);
            return false;
        } 
    }

	// List elements take their index as the key segment. For example, prefix "hosts" with
	// [{"name":"a"}, "b"] yields hosts.0.name=a and hosts.1=b. A null element is skipped, and its
	// index is not reused.
	private void flattenConfigList(Dictionary<String, Object> dictionary, List<Object> configList, String prefix, IConfigHandler handler) {
		for (int i=0; i < configList.size(); i++) {
			// A list with no prefix uses the bare index, such as "0".
			String prefixedKey = (prefix == null) ? Integer.toString(i) : StringUtils.join(new Object[] { prefix, ".", i });
			Object value = configList.get(i);
			logger.trace(" class -> value.getClass(), is assignable from Map? {}", (value instanceof Map));
			if (value != null) {
	            if (value instanceof Map<?,?>) {
	                @SuppressWarnings("unchecked")
					Map<String, Object> valueMap = (Map<String, Object>) value;
	                flattenConfigMap(dictionary, valueMap, prefixedKey, handler);
	            } else if (value instanceof List<?>) {
					@SuppressWarnings("unchecked")
					List<Object> valueList = (List<Object>)value;
					flattenConfigList(dictionary, valueList, prefixedKey, handler);					
				} else {
	                dictionary.put(prefixedKey, getPropertyValue(prefixedKey, value, handler));
	            }
			}	
		}
	}
    
    private void flattenConfigMap(Dictionary<String, Object> dictionary, Map<String, Object> configMap, String prefix, IConfigHandler handler) {
        for (String key : configMap.keySet()) {
            // For example, {"mqtt":{"port":"1883"}} becomes mqtt.port=1883. Types are looked up by
            // this dotted key, so the handler's type map must use dotted keys for nested values.
            String prefixedKey = (prefix == null) ? key : StringUtils.join(new String[] { prefix, ".", key });
            Object value = configMap.get(key);
            logger.trace(" class -> value.getClass(), is assignable from Map? {}", (value instanceof Map));
            if (value != null) {
                if (value instanceof Map<?,?>) {
					@SuppressWarnings("unchecked")
					Map<String, Object> valueMap = (Map<String, Object>)value;
					flattenConfigMap(dictionary, valueMap, prefixedKey, handler);
				} else if (value instanceof List<?>) {
					@SuppressWarnings("unchecked")
					List<Object> valueList = (List<Object>)value;
					flattenConfigList(dictionary, valueList, prefixedKey, handler);					
				} else {
					// A value that fails to parse throws NumberFormatException, which updateConfig
					// does not catch. It reaches the caller before getConfiguration is called, so
					// nothing is written.
					dictionary.put(prefixedKey, getPropertyValue(prefixedKey, value, handler));
				}
			}
		}
	}

	// Read-side wrapper: null is passed through, and a parse failure is logged and the raw value
	// returned.
	private Object getReadPropertyValue(String key, Object value, IConfigHandler handler) {
		if (value == null) {
			return value;
		}
		try {
			return getPropertyValue(key, value, handler);
		} catch (NumberFormatException e) {
			logger.warn("Could not coerce config property '{}' (value '{}') to its declared type; returning raw value", key, value);
			return value;
		}
	}
    
    // Coerces only keys listed in the handler's type map, by parsing value.toString(). For
    // example, INTEGER turns "42" into 42, and BOOLEAN gives true only for "true" in any case, so
    // "yes" becomes false. Other types and unlisted keys keep their value.
    private Object getPropertyValue(String key, Object value, IConfigHandler handler) {
        if (handler != null && handler.getPropertyTypeMap() != null && handler.getPropertyTypeMap().containsKey(key)) {
            switch (handler.getPropertyTypeMap().get(key)) {
            case BOOLEAN:
                return Boolean.parseBoolean(value.toString());
            case DOUBLE:
                return Double.parseDouble(value.toString());
            case FLOAT:
                return Float.parseFloat(value.toString());
            case INTEGER:
                return Integer.parseInt(value.toString());
            case LONG:
                return Long.parseLong(value.toString());
            default:
                break;
            }
        }
        return value;
    }
}
