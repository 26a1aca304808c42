package com.valsaria.chariot.server.bridge;

import com.valsaria.chariot.api.model.BridgeClientConfig;
import com.valsaria.chariot.api.model.PersistedResource;
import com.valsaria.chariot.api.model.RequiredField;
import com.valsaria.chariot.api.model.ResourceFilterParams;
import com.valsaria.chariot.api.model.filter.ResourceFilter;
import com.valsaria.chariot.api.service.AbstractChariotResourceService;
import com.valsaria.chariot.api.service.IBridgeClientService;
import com.valsaria.chariot.api.service.IChariotRequestHandler;
import com.valsaria.chariot.api.service.IPermissionService;
import com.valsaria.chariot.api.service.IPersistenceService;
import com.valsaria.common.util.exception.CirrusException;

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
 * OSGi component published both as the bridge client service and as a request handler;
 * configuration is optional, so it activates immediately even with no configuration present.
 */
@Component(service = { IBridgeClientService.class, IChariotRequestHandler.class }, 
name=BridgeClientService.PID, 
configurationPolicy = ConfigurationPolicy.OPTIONAL, 
configurationPid=BridgeClientService.PID,
immediate = true)
public class BridgeClientService extends AbstractChariotResourceService<BridgeClientConfig> implements IBridgeClientService {
	
	static final Logger logger = LoggerFactory.getLogger(BridgeClientService.class);

	static final String PID = "com.valsaria.chariot.server.bridge";
	
	private static final String PATTERN = "/bridgeclients";
	
	private static final String DOMAIN = "bridgeclient";
	
	// Filled once in the static block and handed out by getPropertyFilters, so callers share this
	// one map.
	private static final Map<String, Set<String>> PROP_FILTERS = new HashMap<>();
	
	private static final Set<RequiredField> REQUIRED_FIELDS;
	
	static {
		
		// Property filters applied to the bridge client config attributes when responding to requests.
		// Each entry maps the name of the filter to the set of property names that are excluded,
		// so that passwords and internal fields are not passed over the wire.
		
		PROP_FILTERS.put("bridgeclientFilter", new HashSet<>(Arrays.asList(
						"accountId",
						"id",
						"meta",
						"password"
				)));
		
		// Name is a required field
		REQUIRED_FIELDS = new HashSet<>(Arrays.asList(
				new RequiredField("name", false)));
		
	}
	
	// Assigned by the bind method below rather than by field injection, so the target filter picks
	// the persistence service registered with name=default.
	public IPersistenceService persistenceService;
	
	public IPermissionService permissionService;
	
	@Reference
	public EventAdmin eventAdmin;
	
	// Only the persistence service whose name property is "default" is bound.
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
	protected EventAdmin getEventAdmin() { return this.eventAdmin; }
	
	@Activate
	void activate(Map<String, Object> props) throws Exception {
		logger.debug("Bridge Client Service ACTIVATED");
		// Relies on the permission service reference being bound before activation; permissions
		// are registered under the bridgeclient domain.
		this.permissionService.registerPermissions(DOMAIN, getPermissionList());
	}

	@Modified
	void modified(Map<String, Object> props) throws Exception {
		logger.debug("Bridge Client Service MODIFIED");
	}


	@Deactivate
	void deactivate() {
		logger.debug("Bridge Client Service DEACTIVATED");
	}

	public BridgeClientService() {
		super(DOMAIN);
	}

	/**
	 * Specify the uri patterns that can be used to access this service
	 */	
	@Override
	public List<String> getPatterns() {
		// Matches both the collection path and any single-resource path beneath it, such as
		// /bridgeclients/abc.
		return Arrays.asList(PATTERN, PATTERN + "/*");
	}

	/**
	 * The alias under which requests matching the patterns are handled.
	 */
	@Override
	public String getAlias() {
		return DOMAIN;
	}

	/**
	 * The property filters, mapping each filter name to the property names it excludes.
	 */
	@Override
	public Map<String, Set<String>> getPropertyFilters() {
		return PROP_FILTERS;
	}

	/**
	 * Get a reference to the persistence service.
	 */
	@Override
	protected IPersistenceService getPersistenceService() {
		return this.persistenceService;
	}

	/**
	 * The resource type recorded on the CRUD operations for this object type
	 */
	@Override
	protected String getResourceType() {
		return DOMAIN;
	}

	/**
	 * Returns the identifier field as a string that is set on the concrete
	 * instance of BridgeClientConfig in this case  "name"
	 */
	@Override
	protected String getResourceIdField() {
		// Resources are keyed by their name, which is also the one required field.
		return "name";
	}

	/**
	 * Creates an instance BridgeClientConfig
	 */
	@Override
	protected BridgeClientConfig fromPersistedResource(
			PersistedResource<String> resource) {
		return BridgeClientConfig.fromPersistedResource(resource);
	}

	@Override
	protected BridgeClientConfig newInstance(Map<String, Object> props) {
		return new BridgeClientConfig(props);
	}
	
	// Name is required; the second argument to RequiredField is false here.
	protected Set<RequiredField> getRequiredFields() {
		return REQUIRED_FIELDS;
	}
	
	@Override
	protected ResourceFilter<BridgeClientConfig> getFilter(ResourceFilterParams filterParams)
			throws CirrusException {
		// No resource filter is supplied for bridge clients; this returns null for any filter
		// parameters.
		return null;
	}
	
	// The resource, delete, update and validation hooks below are deliberately empty, so no extra
	// work or checks run for bridge clients.
	@Override
	protected void onResource(Map<String, Object> props) {}

	@Override
	protected void onDelete(String id) throws CirrusException {}

	@Override
	protected void onUpdate(String id, Map<String, Object> props)
			throws CirrusException {}

	@Override
	protected void validateResource(Map<String, Object> props, boolean full)
			throws CirrusException {}


}
