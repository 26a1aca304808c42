/*
 * Collects the permission strings that resource services register per domain and serves them
 * read-only at "/permissions". Each registerPermissions call stores a domain's list in an
 * in-memory map. A read first authorizes the caller. It then returns two fixed read permissions
 * followed by every registered permission that the current Shiro subject is allowed. Create,
 * update, delete and action all fail with NOT_SUPPORTED, so a domain's permissions appear in a
 * read only after its service has registered them.
 */
package com.valsaria.chariot.role.impl;

import com.valsaria.chariot.api.model.ChariotRequest;
import com.valsaria.chariot.api.model.ChariotRequestVersion;
import com.valsaria.chariot.api.model.ChariotResponse;
import com.valsaria.chariot.api.service.IChariotRequestHandler;
import com.valsaria.chariot.api.service.IPermissionService;
import com.valsaria.chariot.api.util.AuthUtils;
import com.valsaria.chariot.common.model.PermissionAction;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.common.util.exception.InvalidArgumentCirrusException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
		name = PermissionService.PID,
		service = { IPermissionService.class, IChariotRequestHandler.class },
		immediate = true)
public class PermissionService implements IPermissionService, IChariotRequestHandler {

	final static Logger logger = LoggerFactory.getLogger(RoleService.class);
	final static String PID = "com.valsaria.chariot.permission";

	private static final String PATTERN = "/permissions";
	private static final String DOMAIN = "permission";
	// Built from this domain and READ; the caller must hold it to read, and it is always listed in
	// the result.
	private static final String PERMISSION_READ = AuthUtils.getPermissionString(DOMAIN, PermissionAction.READ);
	// The same read permission with "*" as the domain, always listed first in the result.
	private static final String PERMISSION_READ_ALL = AuthUtils.getPermissionString("*", PermissionAction.READ);

	// Keyed by domain; a second registration for the same domain replaces the first list, and the
	// list is stored as passed in.
	private Map<String, List<String>> permissionMap = new HashMap<>();

	@Override
	public List<String> getPatterns() {
		return Arrays.asList(PATTERN, PATTERN + "/*");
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
		return null;
	}

	@Override
	public List<String> getVersions() {
		return ChariotRequestVersion.getSupportedVersions();
	}

	@Override
	public void registerPermissions(String domain, List<String> permissions) {
		logger.debug("Registering {} permissions for service {}", permissions.size(), domain);
		permissionMap.put(domain, permissions);
	}

	@Override
	public ChariotResponse read(ChariotRequest req) throws CirrusException {
		// Authorization runs before the path is examined, so even a rejected path requires read
		// permission.
		AuthUtils.authorize(PERMISSION_READ);

		String[] path = req.getPathTokens();
		// Only the collection root is served; any path token after "/permissions" is rejected as
		// an invalid argument.
		if (path == null || path.length == 0) {
			return new ChariotResponse(true, null, getAllPermissions());
		} else {
			throw new InvalidArgumentCirrusException("Invalid request path");
		}
	}

	@Override
	public ChariotResponse create(ChariotRequest req) throws CirrusException {
		throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
	}

	@Override
	public ChariotResponse update(ChariotRequest req) throws CirrusException {
		throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
	}

	@Override
	public ChariotResponse delete(ChariotRequest req) throws CirrusException {
		throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
	}

	@Override
	public ChariotResponse action(ChariotRequest req) throws CirrusException {
		throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
	}

	// The two fixed entries always come first, then each domain's allowed permissions in HashMap
	// iteration order, which is unspecified. Duplicates are kept if a registered list repeats an
	// entry or contains one of the fixed strings.
	private List<String> getAllPermissions() {
		List<String> allPermissions = new ArrayList<String>();
		allPermissions.add(PERMISSION_READ_ALL);
		allPermissions.add(PERMISSION_READ);

		// The subject is looked up once and reused for every isAllowed check in the loop.
		Subject currentUser = SecurityUtils.getSubject();
		permissionMap.values().stream()
			.forEach(permissions -> {
				for (String permission : permissions) {
					if (AuthUtils.isAllowed(currentUser, permission)) {
						logger.trace("Adding allowed permission {}", permission);
						allPermissions.add(permission);
					} else {
						logger.trace("Not adding permission {}", permission);
					}
				}
			});
		return allPermissions;
	}
}
