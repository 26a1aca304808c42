/*
 * An OSGi Declarative Services component that serves account resources under "/accounts" by
 * filling in the account-specific settings and hooks of AbstractChariotResourceService. The
 * framework binds the persistence, permission and event services before activate runs, and
 * activate then registers this domain's permission list with the permission service. The static
 * property-filter map and required-field set are built once and handed out as the same objects on
 * every call. The resource, delete, update and validation hooks are empty, so accounts get no
 * checks or side effects from this class.
 */
package com.valsaria.chariot.account.impl;

import com.valsaria.chariot.api.model.Account;
import com.valsaria.chariot.api.model.PersistedResource;
import com.valsaria.chariot.api.model.RequiredField;
import com.valsaria.chariot.api.model.ResourceFilterParams;
import com.valsaria.chariot.api.model.filter.ResourceFilter;
import com.valsaria.chariot.api.service.AbstractChariotResourceService;
import com.valsaria.chariot.api.service.IAccountService;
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
 * With immediate set and an optional configuration policy, the component activates as soon as its
 * references are satisfied, even when no configuration exists for this PID.
 */
@Component(
		name = AccountService.PID,
		configurationPid = AccountService.PID,
		configurationPolicy = ConfigurationPolicy.OPTIONAL,
		service = { IAccountService.class, IChariotRequestHandler.class },
		immediate = true)
public class AccountService extends AbstractChariotResourceService<Account> implements IAccountService {

	final static Logger logger = LoggerFactory.getLogger(AccountService.class);
	final static String PID = "com.valsaria.chariot.account";

	private static final String PATTERN = "/accounts";
	private static final String DOMAIN = "account";

	// Maps a filter name to the property names it allows; the same mutable map is returned by
	// getPropertyFilters, so a caller that changes it changes it for every later call.
	private static final Map<String, Set<String>> PROP_FILTERS;
	static
	{
		PROP_FILTERS = new HashMap<String, Set<String>>();
		PROP_FILTERS.put("accountFilter", new HashSet<String>(Arrays.asList("accountId", "id", "meta")));
	}

	// Only the account name is listed as required.
	private static final Set<RequiredField> REQUIRED_FIELDS;
	static
	{
		REQUIRED_FIELDS = new HashSet<RequiredField>(Arrays.asList(
				new RequiredField(Account.KEY_ACCOUNT_NAME, false)));
	}

	// Set by bindIPersistenceService rather than by field injection.
	public IPersistenceService persistenceService;

	public IPermissionService permissionService;

	 @Reference
	 public EventAdmin eventAdmin;

	public AccountService() {
		super(DOMAIN);
	}

	// The target filter picks only a persistence service registered with the property
	// name=default.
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

	// References are bound before activate is called, so permissionService is non-null here and
	// the permission list is registered under the "account" domain.
	@Activate
	void activate(Map<String,Object> props) throws Exception {
		logger.debug("Account Service ACTIVATED");
		permissionService.registerPermissions(DOMAIN, getPermissionList());
	}

	@Modified
	void modified(Map<String,Object> props) throws Exception {
		logger.debug("Account Service MODIFIED");
	}

	@Deactivate
	void deactivate() {
		logger.debug("Account Service DEACTIVATED");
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
		// Accounts are identified by their "accountName" property.
		return "accountName";
	}

	@Override
	protected Account fromPersistedResource(PersistedResource<String> persistRes) {
		return Account.fromPersistedResource(persistRes);
	}

	// This hook and the delete and update hooks below do nothing for accounts.
	@Override
	protected void onResource(Map<String, Object> account) {
	}

	@Override
	protected ResourceFilter<Account> getFilter(ResourceFilterParams rfp) throws CirrusException {
		// No account filter is built; the result is null for any parameters.
		return null;
	}

	@Override
	protected Account newInstance(Map<String,Object> props) {
		return new Account(props);
	}

	// Accepts every property map, new or existing, without checks.
	@Override
	protected void validateResource(Map<String, Object> props, boolean isNew)
			throws CirrusException {
	}
	@Override
	protected void onDelete(String accountName) {
	}

	@Override
	protected void onUpdate(String resourceId, Map<String, Object> props) throws CirrusException {
	}
}
