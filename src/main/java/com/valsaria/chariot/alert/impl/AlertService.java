/*
 * Delivers alerts raised inside the platform to storage, to REST clients and to websocket
 * subscribers. Other code first calls registerAlertType, which persists a type once and caches it
 * in alertTypeCache; handleAlert then looks the type up there, stamps its priority and severity,
 * persists the alert and pushes it as JSON to each open socket whose subscriptions match the
 * type's path. REST reads list alerts and types, and updates and deletes work by alert id or type
 * name. Socket clients send a JSON message to set their subscriptions and can ask to replay stored
 * alerts.
 */
package com.valsaria.chariot.alert.impl;

import com.valsaria.chariot.api.model.ChariotAlert;
import com.valsaria.chariot.api.model.ChariotAlertType;
import com.valsaria.chariot.api.model.ChariotRequest;
import com.valsaria.chariot.api.model.ChariotRequestVersion;
import com.valsaria.chariot.api.model.ChariotResponse;
import com.valsaria.chariot.api.model.PersistedResource;
import com.valsaria.chariot.api.model.Response;
import com.valsaria.chariot.api.model.persistence.Condition;
import com.valsaria.chariot.api.model.persistence.Operator;
import com.valsaria.chariot.api.model.persistence.QueryRequest;
import com.valsaria.chariot.api.model.persistence.QueryResult;
import com.valsaria.chariot.api.service.IAlertService;
import com.valsaria.chariot.api.service.IChariotRequestHandler;
import com.valsaria.chariot.api.service.IChariotWebSocket;
import com.valsaria.chariot.api.service.IChariotWebSocketHandler;
import com.valsaria.chariot.api.service.IPermissionService;
import com.valsaria.chariot.api.service.IPersistenceService;
import com.valsaria.chariot.api.util.AuthUtils;
import com.valsaria.chariot.common.model.PermissionAction;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.common.util.exception.InternalErrorCirrusException;
import com.valsaria.common.util.exception.InvalidArgumentCirrusException;
import com.valsaria.common.util.exception.NotFoundCirrusException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.shiro.SecurityUtils;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declarative services component published under all three handler interfaces; the configuration
 * is optional, so it activates without one, and a configuration change only logs.
 */
@Component(service = {IChariotRequestHandler.class, IChariotWebSocketHandler.class, IAlertService.class},
           name = AlertService.PID,
           configurationPolicy = ConfigurationPolicy.OPTIONAL,
           configurationPid = AlertService.PID)
public class AlertService implements IChariotRequestHandler, IChariotWebSocketHandler, IAlertService {

    static final Logger logger = LoggerFactory.getLogger(AlertService.class);

    // Serves as both the component name and its configuration PID.
    static final String PID = "com.valsaria.chariot.alert";

    private static final String DOMAIN = "alerts";

    // Each permission string is derived from the "alerts" domain; all three are registered at
    // activation and checked first in read, update and delete respectively.
    private static final String PERMISSION_READ = AuthUtils.getPermissionString(DOMAIN, PermissionAction.READ);
    private static final String PERMISSION_UPDATE = AuthUtils.getPermissionString(DOMAIN, PermissionAction.UPDATE);
    private static final String PERMISSION_DELETE = AuthUtils.getPermissionString(DOMAIN, PermissionAction.DELETE);

    private static final String PATTERN_ALERTS = "/alerts";
    private static final String PATTERN_ALERT_INFO = "/alertinfo";
    private static final String PATTERN_ALERT_TYPES = "/alerttypes";
    private static final List<String> PATTERNS = Arrays.asList(PATTERN_ALERTS,
                                                               PATTERN_ALERTS +  "/*",
                                                               PATTERN_ALERT_TYPES,
                                                               PATTERN_ALERT_TYPES + "/*",
                                                               PATTERN_ALERT_INFO);
    // Offered only as a websocket alias, never as a request pattern.
    private static final String PATTERN_ALERT_STREAM = "/alertstream";

    // These keys are both request parameter names and persisted field names in query conditions,
    // except the description filter, which queries the "description" field with CONTAINS.
    private static final String KEY_DELETED = "deleted";
    private static final String KEY_ACKNOWLEDGED = "acknowledged";
    private static final String KEY_CLEARED = "cleared";
    private static final String KEY_TYPE = "type";
    private static final String KEY_DESC_FILTER = "descriptionFilter";

    // Keys of the JSON message a socket client sends; a trailing "*" turns a subscription into a
    // prefix match.
    private static final String MESSAGE_KEY_SUBSCRIPTIONS = "subscriptions";
    private static final String MESSAGE_KEY_FLUSH = "flushExisting";
    private static final String MESSAGE_SUBSCRIBE_WILDCARD = "*";

    // Page size for /alerts reads that give no limit, and the fixed cap on each subscription's
    // replay in onMessage.
    private static final Integer DEFAULT_ALERTS_READ_LIMIT = 25;

    /* Json view properties filter, listed properties are excluded from the default view */
    private static final Map<String, Set<String>> PROP_FILTERS = new HashMap<>();
    static {
        // getObjectWriter turns each entry into a serialize-all-except filter with the same id, so
        // a model serialized under "alertFilter" leaves out accountId, meta, severity and deleted.
        PROP_FILTERS.put("alerttypeFilter", new HashSet<>(Arrays.asList("id")));
        PROP_FILTERS.put("alertFilter", new HashSet<>(Arrays.asList("accountId", "meta", "severity", "deleted")));
    }

    // Map of open websocket contexts
    private final Map<String, SocketContext> socketMap = new ConcurrentHashMap<>();
    // Held around every add, remove and full iteration of socketMap, so the fan-out in handleAlert
    // never sees a socket arrive or leave mid-loop; single lookups in onMessage rely on the
    // concurrent map alone.
    private final Object mapLock = new Object();

    // Json serializer used by object writer
    private ObjectMapper mapper = new ObjectMapper();

    /* dependency services */

    public IPermissionService permissionService;

    // Set to null on unbind; handleAlert checks for that and then skips persisting but still sends
    // to sockets.
    public IPersistenceService persistenceService;

    // Keyed by type name and filled only by registerAlertType and by successful alert-type
    // updates; handleAlert, /alertinfo and subscription matching consult only this cache, never
    // storage.
    private Map<String, ChariotAlertType> alertTypeCache = new HashMap<>();

    @Reference
    public void bindIPermissionService(IPermissionService permissionService) {
        logger.debug("Binding Permission Service");
        this.permissionService = permissionService;
    }
    // The target filter binds only the persistence service registered with name=default.
    @Reference(target="(name=default)")
    public void bindIPersistenceService(IPersistenceService persistenceService) {
        logger.debug("Binding Persistence Service [{}]", persistenceService.getName());
        this.persistenceService = persistenceService;
    }

    public void unbindIPersistenceService(IPersistenceService persistenceService) {
        logger.debug("Unbinding Persistence Service [{}]", persistenceService.getName());
        this.persistenceService = null;
    }

    /* Initialization */

    @Activate
    void activate(ComponentContext context) throws Exception {
        logger.debug("Chariot Alert Service ACTIVATED");
        // Needs permissionService already bound, which a mandatory static reference guarantees
        // before activation.
        permissionService.registerPermissions(DOMAIN, getPermissionList());
    }

    @Modified
    void modified(Map<String, Object> config) throws Exception {
        logger.debug("Chariot Alert Service MODIFIED");
    }

    @Deactivate
    void deactivate() {
        logger.debug("Chariot Alert Service DEACTIVATED");
    }

    // Builds a new list on every call, holding the read, update and delete permissions in that
    // order.
    private List<String> getPermissionList() {
        List<String> permissionList = new ArrayList<>();
        permissionList.add(PERMISSION_READ);
        permissionList.add(PERMISSION_UPDATE);
        permissionList.add(PERMISSION_DELETE);
        return permissionList;
    }

    /* IAlertService implementations */

    @Override
    public void registerAlertType(String name,
                                  String path,
                                  Integer defaultPriority,
                                  boolean enabledByDefault) {
        // Create the alert type if necessary
        PersistedResource<?> resource = persistenceService.read(ChariotAlertType.PERSISTED_TYPE, name);
        // A stored type wins over the arguments: on re-registration the persisted values,
        // including any enabled state or priority changed through update, are cached, and
        // defaultPriority and enabledByDefault are ignored.
        ChariotAlertType newTypeInfo = null;
        if (resource == null) {
            logger.debug("Registering Chariot Alert Type {} with path {}", name, path);
            newTypeInfo = new ChariotAlertType(enabledByDefault, name, path, defaultPriority, null);
            persistenceService.create(newTypeInfo.toPersistedResource());
        } else {
            logger.debug("Chariot Alert Type {} already registered", name);
            newTypeInfo = ChariotAlertType.fromPersistedResource(resource);
        }
        // Cached on both branches, so a type stored in an earlier run becomes usable by
        // handleAlert only once it is registered again in this run.
        alertTypeCache.put(name, newTypeInfo);
    }

    @Override
    public void handleAlert(ChariotAlert alert) {
        try {
            logger.debug("Handling alert {}::{}", alert.getAlertType(), alert.getDescription());
            // Alerts whose type name was never registered are dropped here, before anything is
            // persisted or sent.
            ChariotAlertType type = alertTypeCache.get(alert.getAlertType());
            if (type == null) {
                logger.warn("Unknown alert type {}", alert.getAlertType());
                return;
            }

            // Check if the alert type is enabled
            if (type.isEnabled()) {
                // Persist the alert
                if (persistenceService != null) {
                    // Set alert priority and severity based on type
                    alert.setPriority(type.getPriority());
                    // The type's priority and severity overwrite the alert's own values, and only
                    // when persistence is bound; otherwise the alert goes to sockets with whatever
                    // values it carried.
                    alert.setSeverity(type.getSeverity());
                    // Persisted before the fan-out, so a client that replays stored alerts can
                    // also find it.
                    persistenceService.create(alert.toPersistedResource());
                }
                // Send the alert to all connected clients
                synchronized(mapLock) {
                    // The lock spans the whole fan-out, so a slow send holds up addSocket and
                    // removeSocket for its duration.
                    logger.debug("Sending alert to {} sockets", socketMap.size());
                    for (Iterator<SocketContext> iterator = socketMap.values().iterator();
                            iterator.hasNext();) {
                        // An IOException from one socket is logged, and the loop goes on to the
                        // next socket.
                        try {
                            // Check if context is subscribed to alert type
                            SocketContext context = iterator.next();
                            String path = alertTypeCache.get(alert.getAlertType()).getPath();
                            if (context.getSubscriptions() != null &&
                                    context.getSubscriptions().stream().anyMatch(sub -> sub.equals(path)
                                            || (sub.endsWith(MESSAGE_SUBSCRIBE_WILDCARD) && path.startsWith(sub.substring(0, sub.length()-1))))) {
                                // Send alert to websocket
                                context.getSocket().sendMessage(getObjectWriter().writeValueAsString(alert));
                            } else {
                                logger.trace("Socket {} not subscribed on {}, ignoring alert", context.getSocket().getId(), path);
                            }

                        } catch (IOException e) {
                            logger.error("Error while sending alert to Socket", e);
                        }
                    }
                }
            } else {
                logger.trace("Alert type {} not enabled", alert.getAlertType());
            }
        } catch (Exception e) {
            // Every exception is caught and logged, so callers of handleAlert never see a failure.
            logger.error("Error while handling alert", e);
        }
    }

    /* IChariotRequestHandler implementations */

    @Override
    public List<String> getPatterns() {
        return PATTERNS;
    }

    @Override
    public String getAlias() {
        return DOMAIN;
    }
    @Override
    public boolean isCollection() {
        // Tells the request layer this handler serves collections, returned as paged Response
        // bodies.
        return true;
    }

    @Override
    public Map<String, Set<String>> getPropertyFilters() {
        return PROP_FILTERS;
    }

    @Override
    public List<String> getVersions() {
        return ChariotRequestVersion.getSupportedVersions();
    }

    @Override
    public ChariotResponse read(ChariotRequest request) throws CirrusException {
        // Authorization comes before any path handling, so even an invalid path requires the read
        // permission.
        AuthUtils.authorize(PERMISSION_READ);
        String requestPath = request.getServletPath();
        String[] pathTokens = request.getPathTokens();
        logger.trace("Request Path: {}", requestPath);

        if (PATTERN_ALERTS.equals(requestPath)) {
            // Invalid request path
            if (pathTokens != null && pathTokens.length != 0) {
                throw new InvalidArgumentCirrusException("Invalid request path");
            }
            logger.debug("Reading Chariot Alerts");
            Map<String, String> params = request.getParameters();
            // Both limit and offset are echoed back in the Response, along with the query's total,
            // so clients can page.
            Integer limit = request.getLimit(DEFAULT_ALERTS_READ_LIMIT);
            Integer offset = request.getOffset();
            // Build the query
            QueryRequest.QueryRequestBuilder builder = new QueryRequest.QueryRequestBuilder(ChariotAlert.PERSISTED_TYPE)
                    .limit(limit).offset(offset);
            // Add request parameters
            if (params.containsKey(KEY_DELETED)) {
                // Boolean.valueOf yields true only for "true" in any case, so "yes" or "1" filter
                // for deleted=false. Without the parameter, soft-deleted alerts are hidden.
                Boolean deleted = Boolean.valueOf(params.get(KEY_DELETED).toString());
                builder.condition(new Condition(KEY_DELETED, Operator.EQUALS, deleted));
            } else {
                // Filter out deleted alerts by default
                builder.condition(new Condition(KEY_DELETED, Operator.EQUALS, Boolean.FALSE));
            }
            // Each present parameter adds one more condition to the builder. For example,
            // ?acknowledged=false&type=x yields three conditions: deleted, acknowledged and type.
            if (params.containsKey(KEY_ACKNOWLEDGED)) {
                Boolean acknowledged = Boolean.valueOf(params.get(KEY_ACKNOWLEDGED).toString());
                builder.condition(new Condition(KEY_ACKNOWLEDGED, Operator.EQUALS, acknowledged));
            }
            if (params.containsKey(KEY_CLEARED)) {
                Boolean cleared = Boolean.valueOf(params.get(KEY_CLEARED).toString());
                builder.condition(new Condition(KEY_CLEARED, Operator.EQUALS, cleared));
            }
            if (params.containsKey(KEY_TYPE)) {
                String type = params.get(KEY_TYPE);
                builder.condition(new Condition(KEY_TYPE, Operator.EQUALS, type));
            }
            if (params.containsKey(KEY_DESC_FILTER)) {
                String filter = params.get(KEY_DESC_FILTER);
                // The parameter is named descriptionFilter, but the condition targets the
                // persisted "description" field with substring matching.
                builder.condition(new Condition("description", Operator.CONTAINS, filter));
            }
            // Prepare and execute the query
            QueryRequest queryRequest = builder.build();
            QueryResult<?> result = persistenceService.query(queryRequest);
            List<ChariotAlert> resources = new ArrayList<>();
            for (PersistedResource<?> persistedResource : result.getResults()) {
                ChariotAlert alert = ChariotAlert.fromPersistedResource(persistedResource);
                resources.add(alert);
            }
            logger.trace("Returning {} Chariot Alerts", resources.size());

            // Return result set
            Response<ChariotAlert> response = new Response<>(resources, offset, limit, result.getTotal());
            return new ChariotResponse(true, null, response);

        } else if (PATTERN_ALERT_TYPES.equals(requestPath)) {
            if (pathTokens != null && pathTokens.length != 0) {
                throw new InvalidArgumentCirrusException("Invalid request path");
            }
            logger.debug("Reading all Chariot Alert Types");
            // Read all alert types
            List<PersistedResource<?>> resources = persistenceService.read(ChariotAlertType.PERSISTED_TYPE);
            List<ChariotAlertType> types = new ArrayList<>();
            for (PersistedResource<?> resource : resources) {
                types.add(ChariotAlertType.fromPersistedResource(resource));
            }
            logger.trace("Returning {} Chariot Alert Types", types.size());

            // Return result set
            Response<ChariotAlertType> response = new Response<>(types, 0, types.size(), types.size());
            return new ChariotResponse(true, null, response);

        } else if (PATTERN_ALERT_INFO.equals(requestPath)) {
            // Lists only the names cached since activation, not every persisted type; this path
            // ignores tokens and parameters.
            AlertInfo info = new AlertInfo();
            for (String type : alertTypeCache.keySet()) {
                info.addType(type);
            }
            return new ChariotResponse(true, null, info);
        }

        // Invalid request path
        throw new InvalidArgumentCirrusException(StringUtils.join(new String[]{"Invalid request path ", requestPath}));
    }

    @Override
    public ChariotResponse action(ChariotRequest request) throws CirrusException {
        // Alert resource does not support an action
        throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
    }

    @Override
    public ChariotResponse create(ChariotRequest request) throws CirrusException {
        // Alert resource does not support create using the api
        throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
    }

    @Override
    public ChariotResponse update(ChariotRequest request) throws CirrusException {
        AuthUtils.authorize(PERMISSION_UPDATE);
        String requestPath = request.getServletPath();
        String[] pathTokens = request.getPathTokens();
        logger.trace("Request Path: {}", requestPath);

        // Alert ID is required
        if (pathTokens == null || pathTokens.length == 0) {
            // An update needs a token, either an alert id or the segments of a type name.
            throw new CirrusException(CirrusErrorCode.MISSING_FIELDS, "Missing Alert ID");
        }

        List<Map<String, Object>> resources = request.getDataObjects();
        // The body may hold at most one object; a null body or more than one object yields
        // INVALID_ARGUMENT.
        if (resources != null && resources.size() <= 1) {
            if (PATTERN_ALERTS.equals(requestPath)) {
                // Only the first token is used, and Integer.parseInt throws NumberFormatException
                // for a non-numeric one.
                Integer id = Integer.parseInt(request.getPathTokens()[0]);
                Map<String, Object> resource = request.getDataObjects().get(0);
                ChariotAlert alert = trustedRead(id);
                // A soft-deleted alert is reported as not found, so deleted alerts cannot be
                // edited.
                if (alert != null && !alert.isDeleted()) {
                    logger.debug("Updating Chariot Alert {}", alert);
                    // Update the fields with the values provided in the body
                    resource.entrySet().stream().forEach(entry -> {
                        logger.debug("Updating Chariot Alert {} with field {} = {}",
                                id, entry.getKey(), entry.getValue());
                        // Body keys are applied one at a time through setField, and validation
                        // runs only after all of them, so an invalid priority rejects the whole
                        // change before anything is persisted.
                        alert.setField(entry.getKey(), entry.getValue());
                    });
                    validateAlert(alert);
                    // modifiedBy comes from the principal of the current Shiro subject.
                    String currentSubject = SecurityUtils.getSubject().getPrincipal().toString();
                    alert.getMeta().setModifiedBy(currentSubject);
                    alert.getMeta().setModifiedOn(new Date());
                    // Persist the change
                    if (persistenceService.update(alert.toPersistedResource(id))) {
                        logger.debug("Chariot Alert with ID {} updated", id);
                        return new ChariotResponse(true, null, alert);
                    }
                    logger.error("Update of Chariot Alert with ID {} failed", id);
                    throw new InternalErrorCirrusException("Update of Chariot Alert failed");

                } else {
                    // Alert not found
                    throw new NotFoundCirrusException("Update of Alert failed - NOT FOUND");
                }
            } else if (PATTERN_ALERT_TYPES.equals(requestPath)) {
                // Rebuilds the type name from all tokens joined with "/". For example, tokens
                // ["system", "disk"] give "system/disk", which is then read from storage by that
                // name.
                String path = String.join("/", pathTokens);
                Map<String, Object> resource = request.getDataObjects().get(0);
                ChariotAlertType alertType = trustedReadType(path);
                if (alertType == null) {
                    // AlertType not found
                    throw new NotFoundCirrusException("Update of Alert failed - NOT FOUND");
                }
                logger.debug("Updating Chariot Alert Type {}", path);
                // Update the fields with the values provided in the body
                resource.entrySet().stream().forEach(entry -> {
                    logger.trace("Updating Chariot Alert {} with field {} = {}",
                            path, entry.getKey(), entry.getValue());
                    alertType.setField(entry.getKey(), entry.getValue());
                });
                validateAlertType(alertType);
                // Persist the change
                if (persistenceService.update(alertType.toPersistedResource())) {
                    // Update the cache
                    alertTypeCache.put(alertType.getName(), alertType);
                    logger.debug("Chariot Alert Type with path {} updated", path);
                    return new ChariotResponse(true, null, alertType);
                }
                logger.error("Update of Chariot Alert with path {} failed", path);
                throw new InternalErrorCirrusException("Update of Chariot Alert Type failed");
            }
        } else {
            // Data validation error
            throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "Data invalid");
        }

        // Invalid request path
        throw new InvalidArgumentCirrusException(StringUtils.join(new String[]{"Invalid request path ", requestPath}));
    }

    @Override
    public ChariotResponse delete(ChariotRequest request) throws CirrusException {
        AuthUtils.authorize(PERMISSION_DELETE);

        // Alert ID is required
        String[] pathTokens = request.getPathTokens();
        if (pathTokens == null || pathTokens.length == 0) {
            throw new CirrusException(CirrusErrorCode.MISSING_FIELDS, "Missing Alert ID");
        }
        // Delete method simply sets the deleted flag, alerts are not actually deleted
        Integer id = Integer.parseInt(request.getPathTokens()[0]);
        ChariotAlert alert = trustedRead(id);
        if (alert != null && !alert.isDeleted()) {
            alert.setDeleted(Boolean.TRUE);
            logger.debug("Deleting Chariot Alert with ID {}", id);
            // Persist the change
            if (persistenceService.update(alert.toPersistedResource(id))) {
                logger.debug("Chariot Alert with ID {} deleted", id);
                return new ChariotResponse(true, null, alert);
            }
            logger.error("Delete of Chariot Alert with ID {} failed", id);
            throw new InternalErrorCirrusException("Delete of Alert failed");

        } else {
            throw new NotFoundCirrusException("Delete of Alert failed - NOT FOUND");
        }
    }

    // Builds a new writer on every call, carrying one exclusion filter per PROP_FILTERS entry, and
    // used for both live and replayed alerts.
    private ObjectWriter getObjectWriter() {
        // If there are any property exclusion filters configured, apply them
        SimpleFilterProvider filterProvider = new SimpleFilterProvider();
        for (String filterId : PROP_FILTERS.keySet()) {
            filterProvider.addFilter(filterId, SimpleBeanPropertyFilter.serializeAllExcept(PROP_FILTERS.get(filterId)));
        }
        return mapper.writer(filterProvider);
    }

    // Returns null when storage has no resource for the id; update and delete turn that null into
    // NOT FOUND.
    private ChariotAlert trustedRead(Integer id) throws CirrusException {
        logger.trace("Reading Chariot Alert with ID {}", id);
        PersistedResource<Integer> persistedResource = persistenceService.read(ChariotAlert.PERSISTED_TYPE, id);
        return (persistedResource != null ? ChariotAlert.fromPersistedResource(persistedResource) : null);
    }

    // Looks a type up by name in storage, bypassing alertTypeCache, and returns null when absent.
    private ChariotAlertType trustedReadType(String name) throws CirrusException {
        logger.trace("Reading Chariot Alert Type with name {}", name);
        PersistedResource<String> persistedResource = persistenceService.read(ChariotAlertType.PERSISTED_TYPE, name);
        return (persistedResource != null ? ChariotAlertType.fromPersistedResource(persistedResource) : null);
    }

    /* IChariotWebSocketHandler implementations */

    @Override
    public List<String> getWebSocketAliases() {
        return Arrays.asList(PATTERN_ALERT_STREAM);
    }

    @Override
    public void addSocket(IChariotWebSocket socket) {
        synchronized (mapLock) {
            logger.debug("Adding Socket with ID {}", socket.getId());
            // Re-adding an existing socket id replaces its context, which drops any subscriptions
            // it held.
            socketMap.put(socket.getId(), new SocketContext(socket));
        }
    }

    @Override
    public void removeSocket(IChariotWebSocket socket) {
        synchronized (mapLock) {
            logger.debug("Removing Socket with ID {}", socket.getId());
            socketMap.remove(socket.getId());
        }
    }

    @Override
    public void onMessage(String id, String message) {
        try {
            Map<String, Object> messageMap = mapper.readValue(message, new TypeReference<Map<String,Object>>() {});
            if (messageMap != null) {
                if (messageMap.containsKey(MESSAGE_KEY_SUBSCRIPTIONS)) {
                    Collection<String> subscriptions = (Collection<String>) messageMap.get(MESSAGE_KEY_SUBSCRIPTIONS);
                    logger.debug("Setting subscriptions for Socket {} to [{}]", id, String.join(", ", subscriptions));
                    // Set subscriptions
                    SocketContext socketContext = socketMap.get(id);
                    socketContext.setSubscriptions(subscriptions);
                    // If the flush flag is set, get existing alerts on the socket
                    Boolean flushExisting = (Boolean) messageMap.get(MESSAGE_KEY_FLUSH);
                    // Replay happens only when the flag is present and true.
                    if (flushExisting != null && flushExisting) {
                        logger.debug("Flushing existing alerts to Socket {}", id);
                        // Runs one query per subscription, each capped at 25 and excluding deleted
                        // alerts, so overlapping subscriptions such as "*" and "system/disk" can
                        // send the same alert twice.
                        for (String sub : subscriptions) {
                            QueryRequest.QueryRequestBuilder builder = new QueryRequest.QueryRequestBuilder(ChariotAlert.PERSISTED_TYPE)
                                    .limit(DEFAULT_ALERTS_READ_LIMIT)
                                    .condition(new Condition(KEY_DELETED, Operator.EQUALS, Boolean.FALSE));
                            // A bare "*" adds no type condition, so the query returns the newest
                            // alerts that are not deleted, as a read of /alerts does.
                            if (!MESSAGE_SUBSCRIBE_WILDCARD.equals(sub)) {
                                // If the path ends with a wildcard, the condition is 'one of' using all matching types
                                if (sub.endsWith(MESSAGE_SUBSCRIBE_WILDCARD)) {
                                    // A prefix subscription becomes a ONE_OF condition over the
                                    // names of cached types whose path starts with the prefix;
                                    // with no such type the subscription is skipped.
                                    List<String> matchingTypes = getMatchingAlertTypes(sub.substring(0, sub.length()-1));
                                    if (!matchingTypes.isEmpty()) {
                                        builder.condition(new Condition(KEY_TYPE, Operator.ONE_OF, matchingTypes));
                                    } else {
                                        logger.warn("No alerts found for subscription: {}", sub);
                                        continue;
                                    }
                                // Otherwise get records on the matching type path
                                } else {
                                    // An exact subscription is mapped from path to type name
                                    // through the cache, because stored alerts carry the type
                                    // name.
                                    builder.condition(new Condition(KEY_TYPE, Operator.EQUALS, getMatchingAlertType(sub)));
                                }
                            }
                            QueryResult<?> result = persistenceService.query(builder.build());
                            logger.trace("Found {} existing alerts on {}", result.getResults().size(), sub);
                            // Send any results
                            for (PersistedResource<?> persistedResource : result.getResults()) {
                                ChariotAlert alert = ChariotAlert.fromPersistedResource(persistedResource);
                                logger.trace("Sending existing alert with ID {} to Socket {}", alert.getId(), id);
                                // Replayed alerts go out one at a time, through the same filtered
                                // writer as live alerts.
                                socketContext.getSocket().sendMessage(getObjectWriter().writeValueAsString(alert));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure ends processing for this message; subscriptions set before the failure
            // stay in effect.
            logger.error("Error parsing message from websocket client with id {}", id, e);
        }
    }

    // Priority must lie between 1 and 3 inclusive, and null is rejected. For example, 0 or 4
    // throws INVALID_ARGUMENT.
    private void validateAlert(ChariotAlert alert) throws CirrusException {
        // Validate priority
        Integer priority = alert.getPriority();
        if (priority == null || priority < 1 || priority > 3) {
            throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "Invalid alert priority " + priority);
        }
    }

    private void validateAlertType(ChariotAlertType alertType) throws CirrusException {
        // Validate priority
        Integer priority = alertType.getPriority();
        if (priority == null || priority < 1 || priority > 3) {
            throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "Invalid alert type priority " + priority);
        }
    }

    // Matches on type path but returns type names, in the cache's unspecified iteration order.
    private List<String> getMatchingAlertTypes(String prefix) {
        List<String> types = new ArrayList<>();
        logger.debug("Getting matching alert types that match {}", prefix);
        for (ChariotAlertType type : alertTypeCache.values()) {
            if (type.getPath().startsWith(prefix)) {
                logger.trace("Found matching type: {}", type.getName());
                types.add(type.getName());
            }
        }
        return types;
    }

    // Returns the name of the first cached type whose path equals the argument, or null when none
    // does.
    private String getMatchingAlertType(String path) {
        logger.debug("Getting matching alert type that matches {}", path);
        for (ChariotAlertType type : alertTypeCache.values()) {
            if (type.getPath().equals(path)) {
                logger.trace("Found matching type: {}", type.getName());
                return type.getName();
            }
        }
        return null;
    }

    // Pairs one socket with the subscription list it last sent; the list stays null until a
    // subscriptions message arrives.
    protected static class SocketContext {
        private IChariotWebSocket socket;
        private Collection<String> subscriptions;
        protected SocketContext(IChariotWebSocket socket) {
            this.socket = socket;
        }
        protected IChariotWebSocket getSocket() {
            return this.socket;
        }
        protected Collection<String> getSubscriptions() {
            return this.subscriptions;
        }
        public void setSubscriptions(Collection<String> subscriptions) {
            this.subscriptions = subscriptions;
        }
    }

    // Response body for /alertinfo, collecting the cached type names in the order they are added.
    protected static class AlertInfo {
        private List<String> types = new ArrayList<>();
        public void addType(String type) {
            types.add(type);
        }
        public List<String> getTypes() {
            return this.types;
        }
    }
}
