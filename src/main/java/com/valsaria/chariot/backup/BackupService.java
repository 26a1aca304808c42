/*
 * Handles the backup request pattern with two actions, export and import. Export gathers the
 * exported configuration and a trusted read of each resource service into one map, writes it as
 * JSON to a .bck file under tmp, wraps that file in a single-entry zip, deletes the .bck and
 * returns the zip. Import takes the one uploaded zip and reads a JSON map from its first entry. It
 * drops config pids listed in filteredPids, swaps the protected properties for local values,
 * applies the config, then hands each resource list to trustedImport. Both actions use the same
 * map keys, and the bound service references must be in place before activate registers the
 * permissions.
 */
package com.valsaria.chariot.backup;

import com.valsaria.chariot.api.model.Account;
import com.valsaria.chariot.api.model.BridgeClientConfig;
import com.valsaria.chariot.api.model.ChariotRequest;
import com.valsaria.chariot.api.model.ChariotRequestVersion;
import com.valsaria.chariot.api.model.ChariotResponse;
import com.valsaria.chariot.api.model.MqttUser;
import com.valsaria.chariot.api.model.Role;
import com.valsaria.chariot.api.model.SnowflakeIotBridgeServerConfig;
import com.valsaria.chariot.api.model.User;
import com.valsaria.chariot.api.model.auth.AuthSourceConfig;
import com.valsaria.chariot.api.service.IAccountService;
import com.valsaria.chariot.api.service.IAuthSourceManagerService;
import com.valsaria.chariot.api.service.IBridgeClientService;
import com.valsaria.chariot.api.service.IChariotRequestHandler;
import com.valsaria.chariot.api.service.IConfigService;
import com.valsaria.chariot.api.service.IMqttUserService;
import com.valsaria.chariot.api.service.IPermissionService;
import com.valsaria.chariot.api.service.IPersistenceService;
import com.valsaria.chariot.api.service.IRoleService;
import com.valsaria.chariot.api.service.ISnowflakeIotBridgeServerService;
import com.valsaria.chariot.api.service.ISystemService;
import com.valsaria.chariot.api.service.ITrustedChariotService;
import com.valsaria.chariot.api.service.IUserService;
import com.valsaria.chariot.api.util.AuthUtils;
import com.valsaria.chariot.common.model.PermissionAction;
import com.valsaria.chariot.common.util.FileUtils;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.common.util.exception.InternalErrorCirrusException;
import com.valsaria.common.util.exception.InvalidArgumentCirrusException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import jakarta.servlet.http.Part;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.shiro.SecurityUtils;
import org.osgi.service.component.ComponentContext;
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
 * This service is responsible for backing up and restoring the chariot configuration
 *
 * Supported Operations:
 * <ul>
 * <li>action/import - import backup
 * <li>action/export - export and download backup
 * </ul>
 *
 */
@Component(service=IChariotRequestHandler.class,
	name="com.valsaria.chariot.backup",
	configurationPolicy=ConfigurationPolicy.OPTIONAL,
	configurationPid="com.valsaria.chariot.backup")
public class BackupService implements IChariotRequestHandler {

	static final Logger logger = LoggerFactory.getLogger(BackupService.class);

	/**
	 * Same value as the component name and configurationPid given in the annotation.
	 */
	static final String PID = "com.valsaria.chariot.backup";

	// request pattern
	private static final String PATTERN = "/backup";

	/**
	 * Compared with request.getAction(), and also used as the last part of the two permission
	 * strings.
	 */
	private static final String ACTION_IMPORT = "import";
	private static final String ACTION_EXPORT = "export";
	/**
	 * Keys of the backup map. Export writes them and import reads them, so the two sides must
	 * agree; the same holds for the literal resource keys such as "account" and "role".
	 */
	private static final String KEY_CONFIG = "config";
	private static final String KEY_VERSION = "version";

	/**
	 * Serves as the domain for permission registration in activate and is also returned as the
	 * handler alias.
	 */
	private static final String DOMAIN = "backup";

	/**
	 * Built once when the class loads. activate registers both, and action checks the matching one
	 * before doing any work.
	 */
	private static final String PERMISSION_IMPORT = AuthUtils.getPermissionString(DOMAIN, PermissionAction.ACTION, ACTION_IMPORT);
	private static final String PERMISSION_EXPORT = AuthUtils.getPermissionString(DOMAIN, PermissionAction.ACTION, ACTION_EXPORT);

	/**
	 * Each export first deletes every file in tmp whose name starts with this prefix, so earlier
	 * .bck and .zip files do not pile up.
	 */
	private static final String BACKUP_FILENAME_PREFIX = "chariot";
	/**
	 * A relative path, so it resolves against the process working directory; import passes the
	 * same relative tmp directory to writePartToFile.
	 */
	private static final String BACKUP_FILEPATH_PREFIX = "tmp/" + BACKUP_FILENAME_PREFIX;
	private static final String BACKUP_FILE_EXT = ".bck";
	private static final String BACKUP_FILE_COMPRESSED_EXT = ".zip";
	/**
	 * Minute resolution, so the base name takes the form tmp/chariot_<version>_yyyyMMdd_HHmm.
	 */
	private static final String BACKUP_FILE_DATE_FORMAT = "yyyyMMdd_HHmm";

	// pids and properties to filter out of import
	private static final Collection<String> filteredPids = Arrays.asList(
		"com.valsaria.chariot.persistence.*",
		"com.valsaria.chariot.http.chariotui",
		"com.valsaria.chariot.launcher",
		"com.valsaria.chariot.mqttuser",
		"com.valsaria.chariot.user",
		"com.valsaria.chariot.upload",
		"com.valsaria.chariot.security",
		"com.valsaria.chariot.example"
	);
	/**
	 * Per-pid lists of properties that import never takes from the backup. For these pids the
	 * values held locally replace the backup's values, so the system pid keeps its own key store
	 * and trust store settings.
	 */
	private static final Map<String, List<String>> filteredProperties = new HashMap<String, List<String>>() {{
		put("com.valsaria.chariot.system", Arrays.asList("keyPassword", "keyStoreFile", "trustStoreFile", "trustStorePassword"));
	}};
	
	// services
	private ObjectMapper mapper = new ObjectMapper();
	/**
	 * Public fields set by the bind methods; action reads the mandatory ones without null checks.
	 */
	public IAccountService accountService;
	public IUserService userService;
	public IRoleService roleService;
	public IMqttUserService mqttUserService;
	public IBridgeClientService bridgeClientService;

	public IConfigService configService;
	public IPersistenceService persistenceService;
	public IPermissionService permissionService;
	public ISystemService systemService;
	public IAuthSourceManagerService authSourceManagerService;
	/**
	 * Can be null while the component is active, because its reference is optional and dynamic;
	 * import and export both check it before use.
	 */
	public ISnowflakeIotBridgeServerService ibsnowServerService;

	public BackupService() {
		// Makes parsers close their source once they finish. On import that source is the zip
		// stream itself, which the try-with-resources also closes.
		this.mapper.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, true);
	}

	// service bindings

	@Reference
	public void bindIAccountService(IAccountService accountService) {
		logger.debug("Binding Account Service");
		this.accountService = accountService;
	}

	@Reference
	public void bindIRoleService(IRoleService roleService) {
		logger.debug("Binding Role Service");
		this.roleService = roleService;
	}

	@Reference
	public void bindIUserService(IUserService userService) {
		logger.debug("Binding User Service");
		this.userService = userService;
	}

	@Reference
	public void bindIMqttUserService(IMqttUserService mqttUserService) {
		logger.debug("Binding MQTT User Service");
		this.mqttUserService = mqttUserService;
	}

	@Reference
	public void bindIBridgeClientService(IBridgeClientService service) {
		logger.debug("Binding Bridge Client Service {}", service.getClass());
		this.bridgeClientService = service;
	}

	@Reference
	public void bindIConfigService(IConfigService configService) {
		logger.debug("Binding Config Service");
		this.configService = configService;
	}
	/**
	 * Only the config, persistence and optional bridge server references have unbind methods here
	 * that clear their fields.
	 */
	public void unbindIConfigService(IConfigService configService) {
		logger.debug("Unbinding Config Service");
		this.configService = null;
	}

	/**
	 * The target filter selects only the persistence service registered with name=default.
	 */
	@Reference(target="(name=default)")
	public void bindIPersistenceService(IPersistenceService persistenceService) {
		logger.debug("Binding Persistence Service [{}]", persistenceService.getName());
		this.persistenceService = persistenceService;
	}
	public void unbindIPersistenceService(IPersistenceService persistenceService) {
		logger.debug("Unbinding Persistence Service [{}]", persistenceService.getName());
		this.persistenceService = null;
	}

	@Reference
	public void bindIPermissionService(IPermissionService permissionService) {
		logger.debug("Binding Permission Service");
		this.permissionService = permissionService;
	}

	@Reference
	public void bindISystemService(ISystemService systemService) {
		logger.debug("Binding System Service {}", systemService.getClass());
		this.systemService = systemService;
	}

	@Reference
	public void bindIAuthSourceManagerService(IAuthSourceManagerService authSourceManagerService) {
		logger.debug("Binding Auth Source Manager Service {}", authSourceManagerService.getClass());
		this.authSourceManagerService = authSourceManagerService;
	}

	/**
	 * This IoT Bridge is optional so it is important that dynamic policy is set
	 */
	@Reference(cardinality=ReferenceCardinality.OPTIONAL, policy=ReferencePolicy.DYNAMIC)
	public void bindISnowflakeIotBridgeServerService(ISnowflakeIotBridgeServerService service) {
		logger.debug("Binding Snowflake IoT Bridge Server Service {}", service.getClass());
		this.ibsnowServerService = service;
	}
	/**
	 * Called when the optional service goes away. Clearing the field makes later exports write an
	 * empty list and later imports skip bridge server entries.
	 */
	public void unbindISnowflakeIotBridgeServerService(ISnowflakeIotBridgeServerService service) {
		logger.debug("Unbinding Snowflake IoT Bridge Server Service");
		this.ibsnowServerService = null;
	}

	// component lifecycle methods
	
	@Activate
	void activate(ComponentContext context) throws Exception {
		// permissionService is a mandatory reference, so it is bound by the time this runs.
		logger.debug("Chariot Backup Service ACTIVATED");

		// register permissions
		permissionService.registerPermissions(DOMAIN, getPermissionList());
	}

	@Modified
	void modified(Map<String, Object> config) throws Exception {
		logger.debug("Chariot Backup Service MODIFIED");
	}
	
	@Deactivate
	void deactivate() {
		logger.debug("Chariot Backup Service DEACTIVATED");
	}

	// IChariotRequestHandler methods

	@Override
	public List<String> getPatterns() {
		// A single request pattern; all real work arrives through action, and the CRUD methods
		// reject every call.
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
	public Map<String, Set<String>> getPropertyFilters() {
		// No property filters of its own. Export builds its filters from the other services
		// instead.
		return null;
	}

	@Override
	public List<String> getVersions() {
		return ChariotRequestVersion.getSupportedVersions();
	}

	/**
	 * Returns a fresh list each call, in the order import, export.
	 */
	private List<String> getPermissionList() {
		List<String> permissionList = new ArrayList<>();
		permissionList.add(PERMISSION_IMPORT);
		permissionList.add(PERMISSION_EXPORT);
		return permissionList;
	}

	// Handler methods

	@Override
	public ChariotResponse action(ChariotRequest request) throws CirrusException {
		String action = request.getAction();
		// A request without an action is rejected before any permission check.
		if (action == null)
			throw new InvalidArgumentCirrusException("action", action);
		
		logger.debug("Handling Chariot Backup Service action: {}", action);

		// The running product version: written into exported backups and into the export file
		// name, and on import only logged beside the backup's own version.
		String chariotVersion = systemService.getStatus().getChariotVersion();

		if(ACTION_IMPORT.equals(action)) {
			// Each branch checks its own permission first, so a caller may hold import rights
			// without export rights.
			AuthUtils.authorize(PERMISSION_IMPORT);

			// The current Shiro principal, passed to every trustedImport call as the acting
			// subject.
			String subject = SecurityUtils.getSubject().getPrincipal().toString();

			Map<String, Object> importMap = null;
			List<Part> parts = request.getParts();
			logger.debug("Handling {} files", parts.size());
			// More than one uploaded part is rejected. With no parts, parts.get(0) below throws,
			// and that surfaces as an internal error.
			if (parts.size() > 1) {
				throw new InvalidArgumentCirrusException("Bad request data, too many files");
			}
			String filename = null;
			java.nio.file.Path localFile = null;
			try {
				// The name comes from the upload and is used to write the part under tmp. Any
				// failure here becomes an internal error carrying the exception message.
				filename = FileUtils.extractName(parts.get(0));

				localFile = FileUtils.writePartToFile(filename, parts.get(0), Path.of("tmp"));
			} catch (Exception e) {
				logger.error("Error attempting to import logs", e);
				throw new InternalErrorCirrusException(e.getMessage());
			}

			// Only the first zip entry is read. An archive with no entry leaves importMap null,
			// which ends in the "Import data is null" error further down.
			try (ZipInputStream zis = new ZipInputStream(new FileInputStream(localFile.toFile()))) {
				// get the zipped file list entry
				ZipEntry zipEntry = zis.getNextEntry();
				if(zipEntry != null) {
					String entryName = zipEntry.getName();
					// Entry names may hold only letters, digits, dot, underscore and hyphen. A
					// name such as chariot_x.bck passes, while any name containing a slash, such
					// as ../x, is rejected before it is joined to tmp.
					if (!entryName.matches("[a-zA-Z0-9._\\-]+"))
						throw new InvalidArgumentCirrusException("Invalid characters found in zip file name");
					
					File unzipDir = new File("tmp");
					File importFile = new File(unzipDir, entryName);
					logger.debug("Reading import file {} with path {}", importFile.getName(), importFile.getPath());
					
					// delete old extracted files
					if (importFile.exists())
						importFile.delete();

					// Parses the entry's JSON straight from the zip stream into a generic map.
					// Nested objects become maps and arrays become lists, which the casts below
					// rely on.
					importMap = mapper.readValue(zis, new TypeReference<Map<String, Object>>(){});
				}
			} catch (CirrusException e) {
				// Rethrown unchanged so that the name-check error stays an invalid-argument error
				// instead of being wrapped by the catch below.
				throw e;
			} catch(Exception e) {
				logger.error("Error attempting to import Chariot backup", e);
				throw new InternalErrorCirrusException(e.getMessage());
			}

			if(importMap != null) {
				logger.info("Attempting to import Chariot backup: {} from version {} to version {}", filename, importMap.get(KEY_VERSION), chariotVersion);

				// apply config
				Map<String, Object> filteredMap = new HashMap<>();
				// Every key is optional. A missing key yields null, which the config branch and
				// importData both treat as nothing to import.
				Map<String, Object> configMap = (Map<String, Object>) importMap.get(KEY_CONFIG);

				Collection<Object> accounts = (Collection<Object>) importMap.get("account");
				Collection<Object> roles = (Collection<Object>) importMap.get("role");
				Collection<Object> users = (Collection<Object>) importMap.get("user");
				Collection<Object> mqttUsers = (Collection<Object>) importMap.get("mqttuser");
				Collection<Object> bridgeClients = (Collection<Object>) importMap.get("bridgeclient");
				Collection<Object> authSources = (Collection<Object>) importMap.get("authsource");
				Collection<Object> ibsnowServers = (Collection<Object>) importMap.get("ibsnowserver");

				// The current local configs, read only to refill the properties listed in
				// filteredProperties.
				Map<String, Object> exportedConfigs = configService.exportConfigs();

				if (configMap != null) {
					// Each pid is either dropped because it matches an entry of filteredPids, or
					// copied into filteredMap after its protected properties are overwritten in
					// place.
					configMap.entrySet().stream().forEach(entry -> {
						boolean foundMatch = false;

						// filter out pids
						for (String filteredPid: filteredPids) {
							// A trailing * means a prefix match, so the persistence entry drops
							// every pid beginning with com.valsaria.chariot.persistence. and the
							// rest need an exact match.
							if (matches(entry.getKey(), filteredPid)) {
								foundMatch = true;
								break;
							}
						}

						if (!foundMatch) {
							// filter out properties
							if (filteredProperties.containsKey(entry.getKey())) {
								// replace filtered properties with exported configs
								Map<String, Object> existingPropMap = (Map<String, Object>) exportedConfigs.get(entry.getKey());
								// The backup's own property map, changed in place before it goes
								// into filteredMap.
								Map<String, Object> propMap = (Map<String, Object>) entry.getValue();

								filteredProperties.get(entry.getKey()).stream().forEach(key -> {
									// If the local system holds no config for this pid,
									// existingPropMap is null and every listed property is written as null.
									Object value = existingPropMap != null ? existingPropMap.get(key) : null;
									logger.trace("Replacing filtered property {} : {} with {}", key, propMap.get(key), value);
									// put also adds the key when the backup lacked it, so every
									// listed property ends up present.
									propMap.put(key,  value);
								});
							}

							filteredMap.put(entry.getKey(), entry.getValue());
						}
					});

					logger.debug("Importing {} configs", filteredMap.size());
					filteredMap.keySet().stream().forEach(pid -> logger.trace(" pid: {}", pid));
	
					// Only pids present in the backup and not filtered out are passed on.
					configService.importConfigs(filteredMap);
				} else {
					logger.warn("No imported config data");
				}

				// import data separately
				try {
					// Runs in the order accounts, roles, users, MQTT users, bridge clients, auth
					// sources, then bridge servers. The first failure stops the rest, and the
					// config applied above stays in place; idKey names the field read as each
					// resource's id.
					importData(subject, "account", accountService, "accountName", accounts);
					importData(subject, "role", roleService, "name", roles);
					importData(subject, "user", userService, "username", users);
					importData(subject, "mqttuser", mqttUserService, "username", mqttUsers);
					importData(subject, "bridgeclient", bridgeClientService, "name", bridgeClients);
					importData(subject, "authsource", authSourceManagerService, "name", authSources);
					// A backup may hold bridge server entries even when the optional service is
					// absent. They are then skipped with a warning instead of failing the import.
					if (ibsnowServerService != null) {
						importData(subject, "ibsnowserver", ibsnowServerService, "name", ibsnowServers);
					} else if (ibsnowServers != null && !ibsnowServers.isEmpty()) {
						logger.warn("Skipping import of {} ibsnowserver resources; the Snowflake IoT Bridge Server Service is not available", ibsnowServers.size());
					}
				} catch (CirrusException e) {
					logger.error("Error while importing data", e);
					// Any service error is reported as an internal error carrying the same
					// message.
					throw new InternalErrorCirrusException(e.getMessage());
				}

				logger.info("Succesfully imported and applied Chariot backup: {}", filename);
				return new ChariotResponse(true);
			} else {
				logger.error("Import data is null");
				// Reached when the zip had no entry or its JSON was the literal null.
				throw new InvalidArgumentCirrusException("Import data is null");
			}
		} else if (ACTION_EXPORT.equals(action)) {
			AuthUtils.authorize(PERMISSION_EXPORT);

			// Base path without an extension. The two paths below add .bck and .zip to it, so both
			// files share the same base name.
			String filepath = getBackupFilepath(chariotVersion);
			java.nio.file.Path backupFilePath = java.nio.file.Paths.get(StringUtils.join(filepath, BACKUP_FILE_EXT));
			java.nio.file.Path backupZipFilePath = java.nio.file.Paths.get(StringUtils.join(filepath, BACKUP_FILE_COMPRESSED_EXT));
			java.nio.file.Path tmpDirPath = java.nio.file.Paths.get("tmp");

			Map<String, Object> exportedConfigs = configService.exportConfigs();

			// Reads every resource of each kind. The optional bridge server falls back to an empty
			// list, so its key is always present in the backup.
			Collection<Account> accounts = accountService.trustedRead().getResults();
			Collection<Role> roles = roleService.trustedRead().getResults();
			Collection<User> users = userService.trustedRead().getResults();
			Collection<MqttUser> mqttUsers = mqttUserService.trustedRead().getResults();
			Collection<BridgeClientConfig> bridgeClientConfigs = bridgeClientService.trustedRead().getResults();
			Collection<AuthSourceConfig> authSourceConfigs = authSourceManagerService.trustedRead().getResults();
			Collection<SnowflakeIotBridgeServerConfig> ibsnowServerConfigs = ibsnowServerService != null ?
				ibsnowServerService.trustedRead().getResults() : Collections.emptyList();

			// Uses the same keys that import reads back.
			Map<String, Object> backupMap = new HashMap<>();
			backupMap.put(KEY_VERSION, chariotVersion);
			backupMap.put(KEY_CONFIG,  exportedConfigs);
			backupMap.put("account", accounts);
			backupMap.put("role", roles);
			backupMap.put("user", users);
			backupMap.put("mqttuser", mqttUsers);
			backupMap.put("bridgeclient", bridgeClientConfigs);
			backupMap.put("authsource", authSourceConfigs);
			backupMap.put("ibsnowserver", ibsnowServerConfigs);

			logger.info("Attempting to export Chariot backup: {}", filepath);

			try {
				// delete old backups
				Files.list(Paths.get("tmp")).forEach(path -> {
					// The prefix match also catches zips from earlier exports and any other tmp
					// file beginning with chariot. A failed delete is logged, and the export goes
					// on.
					if (path.getFileName().toString().startsWith(BACKUP_FILENAME_PREFIX)) {
						try {
							logger.debug("Deleting old backup file {}", path);
							Files.delete(path);
						} catch (IOException e) {
							logger.error("Error deleting old backup file {}", path, e);
						}
					}
				});

				// Filters with an empty exclusion set are registered for every filter id the
				// services declare. Without them, Jackson fails on beans annotated with those
				// filter ids. This also writes fields that normal reads would filter out, so the
				// backup is complete.
				// Filter ids no service names, such as those of the exported configurations, serialize
				// every property.
				SimpleFilterProvider filterProvider = new SimpleFilterProvider();
				filterProvider.setFailOnUnknownId(false);
				// serializeAllExcept with an empty set keeps every property. If two services share
				// a filter id, it is simply registered again with the same filter.
				accountService.getPropertyFilters().keySet().forEach(filterId -> { filterProvider.addFilter(filterId, SimpleBeanPropertyFilter.serializeAllExcept(Collections.emptySet())); });
				roleService.getPropertyFilters().keySet().forEach(filterId -> { filterProvider.addFilter(filterId, SimpleBeanPropertyFilter.serializeAllExcept(Collections.emptySet())); });
				userService.getPropertyFilters().keySet().forEach(filterId -> { filterProvider.addFilter(filterId, SimpleBeanPropertyFilter.serializeAllExcept(Collections.emptySet())); });
				mqttUserService.getPropertyFilters().keySet().forEach(filterId -> { filterProvider.addFilter(filterId, SimpleBeanPropertyFilter.serializeAllExcept(Collections.emptySet())); });
				bridgeClientService.getPropertyFilters().keySet().forEach(filterId -> { filterProvider.addFilter(filterId, SimpleBeanPropertyFilter.serializeAllExcept(Collections.emptySet())); });
				authSourceManagerService.getPropertyFilters().keySet().forEach(filterId -> { filterProvider.addFilter(filterId, SimpleBeanPropertyFilter.serializeAllExcept(Collections.emptySet())); });
				// Skipped when the optional service is absent, which matches the empty list placed
				// in the map.
				if (ibsnowServerService != null) {
					ibsnowServerService.getPropertyFilters().keySet().forEach(filterId -> { filterProvider.addFilter(filterId, SimpleBeanPropertyFilter.serializeAllExcept(Collections.emptySet())); });
				}

				// createFile fails if a file of this name already exists, for example after a
				// second export in the same minute. The export then fails with an internal error.
				mapper.writer(filterProvider).writeValue(Files.createFile(backupFilePath).toFile(), backupMap);
			} catch (Exception e) {
				logger.error("Error packaging backup", e);
				// Errors from cleanup listing, filter setup and JSON writing all end up here as an
				// internal error.
				throw new InternalErrorCirrusException(e.getMessage());
			}

			try {
				// If copying the .bck file fails, the error is only logged. The zip is
				// still returned, holding an empty entry.
				Files.createFile(backupZipFilePath);
				try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(backupZipFilePath))) {
					try {
						// The entry name is the .bck name relative to tmp, such as
						// chariot_<version>_yyyyMMdd_HHmm.bck, which is the form that import's
						// name check expects.
						out.putNextEntry(new ZipEntry(tmpDirPath.relativize(backupFilePath).toString()));
						Files.copy(backupFilePath, out);
						out.closeEntry();
					} catch (IOException e) {
						logger.error("Error adding backup zip entry {}", backupFilePath, e);
					}
				}
			} catch (IOException e) {
				logger.error("Error attempting to export logs", e);
				// Failures in creating or opening the zip itself end up here, and the finally
				// block still removes the .bck.
				throw new InternalErrorCirrusException(e.getMessage());
			} finally {
				// delete backup file after zip
				try {
					// Runs on both success and failure, so only the zip is left in tmp; the prefix
					// cleanup of the next export removes it.
					Files.deleteIfExists(backupFilePath);
				} catch (IOException e) {
					logger.error("Error deleting the newly generated backup files", e);
				}
			}

			// Returns the zip file as the response body with a zip content type.
			return new ChariotResponse(true, backupZipFilePath.toFile(), "application/zip");
		}

		// Any other action name, including one in a different letter case, is rejected.
		throw new InvalidArgumentCirrusException("action", action);
	}

	@Override
	public ChariotResponse create(ChariotRequest request) throws CirrusException {
		// None of the CRUD operations are supported; backup work goes only through action.
		throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
	}

	@Override
	public ChariotResponse update(ChariotRequest request) throws CirrusException {
		throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
	}

	@Override
	public ChariotResponse read(ChariotRequest request) throws CirrusException {
		throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
	}

	@Override
	public ChariotResponse delete(ChariotRequest request) throws CirrusException {
		throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
	}

	// private methods

	private String getBackupFilepath(String chariotVersion) {
		// Builds the base path from prefix, version and the current time, formatted in the JVM's
		// default time zone. A new formatter is created on each call.
		return StringUtils.join(BACKUP_FILEPATH_PREFIX, "_", chariotVersion, "_", new SimpleDateFormat(BACKUP_FILE_DATE_FORMAT).format(new Date()));
	}

	/**
	 * Imports a list of resource maps one at a time; a null or empty list only logs. Each element
	 * is cast to a map, and its id is read as a String from idKey, then passed with the whole map
	 * and the acting subject to trustedImport.
	 */
	private void importData(String currentSubject, String name, ITrustedChariotService trustedService, String idKey, Collection<Object> resources) throws CirrusException {
		if (resources != null && !resources.isEmpty()) {
			logger.debug("Importing {} {} resources", resources.size(), name);
			for (Object obj: resources) {
				Map<String, Object> resource = (Map<String, Object>) obj;
				String id = (String) resource.get(idKey);
				logger.trace("Importing resource with ID {}", id);
				trustedService.trustedImport(currentSubject, id, resource);
			}
		} else {
			logger.debug("No {} resources to import", name);
		}
	}

	/**
	 * A value matches when it equals the pattern, or when the pattern ends in * and the value
	 * starts with the text before it. For example, a.b.* matches a.b.c and a.b. but not a.b.
	 */
	private boolean matches(String value, String match) {
		if ((value == null && match != null) || (match == null && value != null)) {
			// When exactly one of the two is null, the result is false.
			return false;
		}

		if (match.endsWith("*")) {
			return value.startsWith(match.substring(0, match.length() - 1));
		}

		return value.equals(match);
	}
}
