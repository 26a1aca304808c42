/*
 * OSGi component that serves bridge server configs as a persisted REST resource. It supplies the
 * resource type, the id field, the URL patterns, the property filters and the required fields to
 * AbstractChariotResourceService, which performs the reads and writes. On activation it checks the
 * component properties by mapping them to SnowflakeIotBridgeServerServiceConfiguration, then
 * registers the permission domain. The persistence and permission services arrive through bind
 * methods before activation, and the create, update and delete hooks do nothing extra.
 */
package com.valsaria.chariot.ibsnow.impl;

import com.valsaria.chariot.api.model.PersistedResource;
import com.valsaria.chariot.api.model.RequiredField;
import com.valsaria.chariot.api.model.ResourceFilterParams;
import com.valsaria.chariot.api.model.SnowflakeIotBridgeServerConfig;
import com.valsaria.chariot.api.model.filter.ResourceFilter;
import com.valsaria.chariot.api.service.AbstractChariotResourceService;
import com.valsaria.chariot.api.service.IChariotRequestHandler;
import com.valsaria.chariot.api.service.IPermissionService;
import com.valsaria.chariot.api.service.IPersistenceService;
import com.valsaria.chariot.api.service.ISnowflakeIotBridgeServerService;
import com.valsaria.chariot.common.util.SystemUtils;
import com.valsaria.chariot.ibsnow.SnowflakeIotBridgeServerServiceConfiguration;
import com.valsaria.common.util.exception.CirrusException;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Because of ConfigurationPolicy.REQUIRE, the component starts only once a configuration exists
 * under PID. It is published as both the bridge server service and a request handler.
 */
@Component(
        immediate = true,
        service = {ISnowflakeIotBridgeServerService.class, IChariotRequestHandler.class},
        configurationPolicy = ConfigurationPolicy.REQUIRE,
        configurationPid = SnowflakeIotBridgeServerService.PID,
        name = SnowflakeIotBridgeServerService.PID
)
public class SnowflakeIotBridgeServerService extends AbstractChariotResourceService<SnowflakeIotBridgeServerConfig> implements ISnowflakeIotBridgeServerService {

    static final Logger logger = LoggerFactory.getLogger(SnowflakeIotBridgeServerService.class);
    static final String PID = "com.valsaria.chariot.ibsnow.server";

    private static final String ALIAS = "ibsnowservers";
    private static final String PATTERN = "/ibsnowservers";
    private static final String PERMISSION_DOMAIN = "ibsnow";

    // Returned by getPropertyFilters under the key "ibsnowserverFilter", naming the fields
    // accountId, id, meta and password.
    private static final Map<String, Set<String>> PROP_FILTERS = new HashMap<>();
    static {
        PROP_FILTERS.put("ibsnowserverFilter", new HashSet<>(Arrays.asList("accountId", "id", "meta", "password")));
    }

    // Lists name as the only required field, matching getResourceIdField, which also uses name.
    private static final Set<RequiredField> REQUIRED_FIELDS = new HashSet<>(Arrays.asList(
            new RequiredField("name", false)
    ));

    // Public so the bind methods below can set it; it is used by activate and
    // getPersistenceService.
    public IPersistenceService persistenceService;
    public IPermissionService permissionService;

    /* Event Admin */
    @Reference
    public EventAdmin eventAdmin;

    public SnowflakeIotBridgeServerService() {
        super(PERMISSION_DOMAIN);
    }

    // The target filter binds only the persistence service whose name property is "default".
    @Reference(target = "(name=default)")
    public void bindIPersistenceService(IPersistenceService persistenceService) {
        logger.debug("Binding Persistence Service [{}]", persistenceService.getName());
        this.persistenceService = persistenceService;
    }

    @Reference
    public void bindIPermissionService(IPermissionService permissionService) {
        logger.debug("Binding Permission Service");
        this.permissionService = permissionService;
    }

    @Override
    protected EventAdmin getEventAdmin() {
        return eventAdmin;
    }

    // Validates first, so permissions are registered only when the properties map without an
    // IOException. An IOException is logged and the whole framework is stopped, not just this
    // component.
    @Activate
    void activate(Map<String, Object> props) throws Exception {
        logger.debug("Mqtt SnowflakeIotBridgeServerService ACTIVATED");

        try {
            // Crashes if config properties are invalid
            SnowflakeIotBridgeServerServiceConfiguration.fromProperties(props);

            //Register component with permission service
            permissionService.registerPermissions(PERMISSION_DOMAIN, getPermissionList());

        } catch (IOException e) {
            logger.error("An error occured while activating component {}", PID, e);
            // Stop the framework
            SystemUtils.stopFramework();
        }
    }

    // Repeats the property check on reconfiguration but does not register permissions again.
    @Modified
    void modified(Map<String, Object> props) throws Exception {
        logger.debug("Mqtt User Service MODIFIED");

        try {
            // Crashes if config properties are invalid
            SnowflakeIotBridgeServerServiceConfiguration.fromProperties(props);
        } catch (IOException e) {
            logger.error("An error occured while modifying component {}", PID, e);
            // Stop the framework
            SystemUtils.stopFramework();
        }
    }

    @Deactivate
    void deactivate() {
        logger.debug("Mqtt User Service DEACTIVATED");
    }

    @Override
    public List<SnowflakeIotBridgeServerConfig> getConfigs() throws CirrusException {
        // Reads through the base class's trustedRead and returns only the result list.
        return trustedRead().getResults();
    }

    @Override
    public List<String> getPatterns() {
        // Matches both the collection path and any sub-path, for example /ibsnowservers/abc.
        return Arrays.asList(PATTERN, PATTERN + "/*");
    }

    @Override
    public String getAlias() {
        return ALIAS;
    }

    @Override
    public Map<String, Set<String>> getPropertyFilters() {
        return PROP_FILTERS;
    }

    @Override
    protected IPersistenceService getPersistenceService() {
        return persistenceService;
    }

    @Override
    protected String getResourceType() {
        return "ibsnowserver";
    }

    @Override
    protected String getResourceIdField() {
        // Resources are identified by their name field.
        return "name";
    }

    @Override
    protected SnowflakeIotBridgeServerConfig fromPersistedResource(PersistedResource<String> resource) {
        return SnowflakeIotBridgeServerConfig.fromPersistedResource(resource);
    }

    @Override
    protected SnowflakeIotBridgeServerConfig newInstance(Map<String, Object> props) {
        return new SnowflakeIotBridgeServerConfig(props);
    }

    // Create, update, delete and validation hooks are all no-ops, so the base class's default
    // handling is the only processing.
    @Override
    protected void onResource(Map<String, Object> props) {
        // Do nothing
    }

    @Override
    protected void validateResource(Map<String, Object> props, boolean isNew) throws CirrusException {
        // Do nothing
    }

    @Override
    protected void onUpdate(String id, Map<String, Object> props) throws CirrusException {
        // Do nothing
    }

    @Override
    protected void onDelete(String id) throws CirrusException {
        // Do nothing
    }

    @Override
    protected ResourceFilter<SnowflakeIotBridgeServerConfig> getFilter(ResourceFilterParams params) throws CirrusException {
        // Returns null for every parameter set.
        return null;
    }

    @Override
    protected Set<RequiredField> getRequiredFields() {
        return REQUIRED_FIELDS;
    }
}
