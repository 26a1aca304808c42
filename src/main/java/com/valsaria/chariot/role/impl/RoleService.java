/*
 * An OSGi Declarative Services component that serves role resources at "/roles" through
 * AbstractChariotResourceService, identified by name and requiring name and permissions. After the
 * references are bound, activate registers the "role" permission list with the permission service.
 * validateResource rejects a role listing any permission the current subject is not allowed, so a
 * user can only put permissions they hold into a role. The "admin" role is protected: onDelete and
 * onUpdate reject it with FORBIDDEN. Filtering delegates to RoleFilter, which only accepts the
 * "name" field.
 */
package com.valsaria.chariot.role.impl;

import com.valsaria.chariot.api.model.PersistedResource;
import com.valsaria.chariot.api.model.RequiredField;
import com.valsaria.chariot.api.model.ResourceFilterParams;
import com.valsaria.chariot.api.model.Role;
import com.valsaria.chariot.api.model.filter.ResourceFilter;
import com.valsaria.chariot.api.service.AbstractChariotResourceService;
import com.valsaria.chariot.api.service.IChariotRequestHandler;
import com.valsaria.chariot.api.service.IPermissionService;
import com.valsaria.chariot.api.service.IPersistenceService;
import com.valsaria.chariot.api.service.IRoleService;
import com.valsaria.chariot.api.util.AuthUtils;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
		name = RoleService.PID,
		configurationPid = RoleService.PID,
		configurationPolicy = ConfigurationPolicy.OPTIONAL,
		service = { IRoleService.class, IChariotRequestHandler.class },
		immediate = true)
public class RoleService extends AbstractChariotResourceService<Role> implements IRoleService {

	final static Logger logger = LoggerFactory.getLogger(RoleService.class);
	final static String PID = "com.valsaria.chariot.role";

	private static final String PATTERN = "/roles";
	private static final String DOMAIN = "role";

	private static final Map<String, Set<String>> PROP_FILTERS;
	static
	{
		PROP_FILTERS = new HashMap<String, Set<String>>();
		// Maps a filter name to the property names it allows; the same mutable map is returned on
		// every call.
		PROP_FILTERS.put("roleFilter", new HashSet<String>(Arrays.asList("accountId", "id", "meta")));
	}

	private static final Set<RequiredField> REQUIRED_FIELDS;
	static
	{
		REQUIRED_FIELDS = new HashSet<RequiredField>(Arrays.asList(
				new RequiredField("name", false),
				new RequiredField("permissions", false)));
	}

	// Compared with the resource id, which is the role's "name" property.
	private static final String ADMIN_NAME = "admin";

	public IPersistenceService persistenceService;

	public IPermissionService permissionService;

	@Reference
	public EventAdmin eventAdmin;

	public RoleService() {
		super(DOMAIN);
	}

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

	@Activate
	void activate(Map<String,Object> props) throws Exception {
		logger.debug("Role Service ACTIVATED");
		// References are bound before activate, so permissionService is set when this domain's
		// permissions are registered.
		permissionService.registerPermissions(DOMAIN, getPermissionList());
	}

	@Modified
	void modified(Map<String,Object> props) throws Exception {
		logger.debug("Role Service MODIFIED");
	}

	@Deactivate
	void deactivate() {
		logger.debug("Role Service DEACTIVATED");
	}

	@Override
	public Map<String, Set<String>> getPropertyFilters() {
		return PROP_FILTERS;
	}

	@Override
	public Set<RequiredField> getRequiredFields() {
		return REQUIRED_FIELDS;
	}

	@Override
	public List<String> getPatterns() {
		return Arrays.asList(PATTERN, PATTERN + "/*");
	}

	@Override
	public String getAlias() {
		return DOMAIN;
	}

	@Override
	protected IPersistenceService getPersistenceService() {
		return persistenceService;
	}

	@Override
	protected String getResourceType() {
		return DOMAIN;
	}

	@Override
	protected String getResourceIdField() {
		return "name";
	}

	@Override
	protected Role fromPersistedResource(PersistedResource<String> persistRes) {
		return Role.fromPersistedResource(persistRes);
	}

	@Override
	protected Role newInstance(Map<String,Object> props) {
		return new Role(props);
	}

	@Override
	protected void onResource(Map<String, Object> role) {
	}

	@Override
	protected ResourceFilter<Role> getFilter(ResourceFilterParams rfp) throws CirrusException {
		// A field other than "name" makes RoleFilter throw InvalidArgumentCirrusException, which
		// propagates to the caller.
		return RoleFilter.getFilter(rfp.getName(), rfp.getMatch());
	}

	@Override
	protected void validateResource(Map<String, Object> props, boolean isNew)
			throws CirrusException {
		// Unchecked cast: a value that is not a List fails here, and a non-String element fails in
		// the for-each header, both outside the try block.
		List<String> permissions = (List<String>)props.get("permissions");
		Subject currentUser = SecurityUtils.getSubject();
		// A missing permissions entry skips every check, so the map passes this method.
		if (permissions != null) {
			for (String permission : permissions) {
				try {
					// Each permission is checked against the caller's own rights; one disallowed
					// entry rejects the whole role.
					if (AuthUtils.isAllowed(currentUser, permission)) {
						logger.trace("Role contains allowed permission '{}'", permission);
					} else {
						logger.trace("Invalid role permission '{}'", permission);
						throw new CirrusException(CirrusErrorCode.FORBIDDEN, "Invalid role permissions");
					}
				} catch (CirrusException e) {
					throw e;
				} catch (Exception e) {
					String msg = StringUtils.join(new String[] { "Invalid role permission: ", e.getMessage() });
					logger.trace(msg);
					throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, msg);
				}
			}
		}
	}
	@Override
	protected void onDelete(String roleName) throws CirrusException {
		// Calling equals on the constant means a null role name is simply not matched; only the
		// exact name "admin" is blocked.
		if (ADMIN_NAME.equals(roleName)) {
			throw new CirrusException(CirrusErrorCode.FORBIDDEN, "Admin Role may not be deleted");
		}
	}

	@Override
	protected void onUpdate(String resourceId, Map<String, Object> props) throws CirrusException {
		// Updates are refused only when the id is exactly "admin"; every other role passes without
		// checks here.
		if (ADMIN_NAME.equals(resourceId)) {
			throw new CirrusException(CirrusErrorCode.FORBIDDEN, "Admin Role may not be updated");
		}
	}
}
