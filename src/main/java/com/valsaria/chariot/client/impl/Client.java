/*
 * Manages MQTT client profiles as a persisted resource under the client alias, runs client
 * connections built from them, and streams client status and arriving MQTT messages to WebSocket
 * subscribers. Profile create, read, update and delete go through the base resource service, and
 * each then refreshes an in-memory profile cache keyed by profile name. Actions such as connect,
 * publish and subscribe look profiles up only in that cache and track running clients in a second
 * map with the same keys. Client callbacks push status straight to status sockets, while arriving
 * messages are queued per server and forwarded by one handler thread to message sockets. activate
 * starts that thread and registers permissions; deactivate stops it and disconnects every managed
 * client.
 */
package com.valsaria.chariot.client.impl;

import com.valsaria.chariot.api.model.ChariotRequest;
import com.valsaria.chariot.api.model.ChariotRequestVersion;
import com.valsaria.chariot.api.model.ChariotResponse;
import com.valsaria.chariot.api.model.ClientProfile;
import com.valsaria.chariot.api.model.ConfigPropertyType;
import com.valsaria.chariot.api.model.PersistedResource;
import com.valsaria.chariot.api.model.RequiredField;
import com.valsaria.chariot.api.model.ResourceFilterParams;
import com.valsaria.chariot.api.model.Response;
import com.valsaria.chariot.api.model.filter.ResourceFilter;
import com.valsaria.chariot.api.service.AbstractChariotResourceService;
import com.valsaria.chariot.api.service.IChariotRequestHandler;
import com.valsaria.chariot.api.service.IChariotWebSocket;
import com.valsaria.chariot.api.service.IChariotWebSocketHandler;
import com.valsaria.chariot.api.service.IConfigHandler;
import com.valsaria.chariot.api.service.IPermissionService;
import com.valsaria.chariot.api.service.IPersistenceService;
import com.valsaria.chariot.api.util.AuthUtils;
import com.valsaria.chariot.client.ClientConnectionState;
import com.valsaria.chariot.client.ClientMessage;
import com.valsaria.chariot.client.ConnectResponse;
import com.valsaria.chariot.client.DisconnectResponse;
import com.valsaria.chariot.client.MessageType;
import com.valsaria.chariot.client.SubscribeTopicState;
import com.valsaria.chariot.common.model.ConnectionState;
import com.valsaria.chariot.common.model.PermissionAction;
import com.valsaria.chariot.mqtt.control.SubscribeReturnCode;
import com.valsaria.chariot.mqtt.control.SubscribeTopicFilter;
import com.valsaria.chariot.server.client.MqttClientCallback;
import com.valsaria.chariot.server.client.MqttMessage;
import com.valsaria.chariot.server.core.QueueManager;
import com.valsaria.chariot.server.core.io.HandlerThread;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.common.util.exception.InvalidArgumentCirrusException;
import com.valsaria.common.util.exception.NotFoundCirrusException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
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
 * Writeable CRUD API for managing client profiles used to automatically connect to Clients stored in application.
 */
@Component(
        service = { IChariotRequestHandler.class, IChariotWebSocketHandler.class },
        name = Client.PID,
        configurationPolicy = ConfigurationPolicy.OPTIONAL,
        configurationPid = Client.PID,
        immediate = true)
public class Client extends AbstractChariotResourceService<ClientProfile> implements IConfigHandler, IChariotWebSocketHandler {

    final static Logger logger = LoggerFactory.getLogger(Client.class);
    
    // Shared Jackson mapper: it checks the subscribeTopics JSON on update, serializes outgoing
    // socket messages and parses incoming socket messages.
    private ObjectMapper mapper = new ObjectMapper();

    // Serves as the component name, the configuration PID and the value returned by getPid.
    static final String PID = "com.valsaria.chariot.client";

    // Passed to the base service in the constructor, used as the root of every request pattern,
    // and used as the permission domain.
    private static final String DOMAIN = "client";

    private static final String PATTERN_ALIAS = "/" + DOMAIN;
    private static final String PATTERN_ALIAS_PROFILES = PATTERN_ALIAS + "/" + "profiles";
    private static final String PATTERN_ALIAS_STATUS = PATTERN_ALIAS + "/" + "status";
    private static final String PATTERN_ALIAS_DASHBOARD = PATTERN_ALIAS + "/" + "dashboard";

    // Each sub-path is registered both bare and with a trailing wildcard; the request switches
    // below match only the bare forms and check any extra segments through getPathTokens.
    private static final List<String> PATTERNS = new ArrayList<>(Arrays.asList(PATTERN_ALIAS,
            PATTERN_ALIAS_PROFILES, PATTERN_ALIAS_PROFILES + "/*",
            PATTERN_ALIAS_STATUS, PATTERN_ALIAS_STATUS + "/*",
            PATTERN_ALIAS_DASHBOARD, PATTERN_ALIAS_DASHBOARD + "/*"));

    private static final int MAX_TOKENS_ALIAS = 0;
    // Profiles and status accept at most one trailing token, the profile name; for example
    // /client/status/srv1 gives tokens ["srv1"], while two tokens fail with "Invalid request
    // path".
    private static final int MAX_TOKENS_PROFILES = 1;
    private static final int MAX_TOKENS_STATUS = 1;
    private static final int MAX_TOKENS_DASHBOARD = 0;

    // Fields to track web sockets
    private final Map<String, IChariotWebSocket> messageSocketMap = new ConcurrentHashMap<>();
    // Sockets on the status-stream alias, keyed by socket id; they receive connect, disconnect,
    // connection-lost and subscribe results.
    private final Map<String, IChariotWebSocket> statusSocketMap = new ConcurrentHashMap<>();
    // Held by addSocket, removeSocket and sendPingResponse; sendClientMessage iterates the socket
    // maps without taking it.
    private final Object mapLock = new Object();

    // These two aliases are returned by getWebSocketAliases and choose which socket map addSocket
    // and removeSocket use.
    private static final String ALIAS_STATUS_STREAM = "/status-stream";
    private static final String ALIAS_MQTT_MESSAGE_STREAM = "/messagestream";


    // Matched exactly against request.getAction(); connectAll and disconnectAll are handled before
    // any serverName or profile lookup.
    private static final String ACTION_CONNECT = "connect";
    private static final String ACTION_CONNECT_ALL = "connectAll";
    private static final String ACTION_DISCONNECT = "disconnect";
    private static final String ACTION_DISCONNECT_ALL = "disconnectAll";
    private static final String ACTION_PUBLISH = "publish";
    private static final String ACTION_SUBSCRIBE = "subscribe";
    private static final String ACTION_UNSUBSCRIBE = "unsubscribe";


    // Body fields publishAction requires; validateActionFields treats an absent key and an
    // explicit null the same way.
    private static final Set<String> ACTION_PUBLISH_FIELDS = new HashSet<String>(Arrays.asList(
            "topic",
            "qos",
            "retained",
            "payload"
    ));
    // Subscribe needs a topic and a requested QoS, which is cast to Integer.
    private static final Set<String> ACTION_SUBSCRIBE_FIELDS = new HashSet<String>(Arrays.asList(
            "topic",
            "qos"
    ));
    // Unsubscribe needs only the topic; whether the stored topic is also deleted comes from the
    // delete query parameter.
    private static final Set<String> ACTION_UNSUBSCRIBE_FIELDS = new HashSet<String>(Arrays.asList(
            "topic"
    ));

    // Checked at the top of action() for every action and registered alongside the base
    // permissions in activate.
    private final String actionPermission = AuthUtils.getPermissionString(DOMAIN, PermissionAction.ACTION);

    // Domain-wide wildcard permission string; it is registered in activate but not checked
    // anywhere in this class.
    private final String allPermission = StringUtils.join(new String[]{DOMAIN, ":*"});



    // Keyed by profile name, the resource id field; filled by reads, creates and updates, pruned
    // by deletes, and the only source action() and connectAllAction consult for profiles.
    private Map<String, ClientProfile> clientProfileCache = new ConcurrentHashMap<>();
    // Running clients keyed by profile name; writes and compound reads go through clientMapLock so
    // the status summary and disconnectAll each see one consistent set.
    private Map<String, ManagedClient> clientsMap = new ConcurrentHashMap<>();
    private final Object clientMapLock = new Object();
    // Per-server message queue: client callbacks add to it under the server name, and the handler
    // thread takes from it and calls done for that name.
    private QueueManager<String, MqttMessage> queueManager = new QueueManager<String, MqttMessage>();
    // A single handler thread, index 0, delivers every queued message; it is started in activate
    // and stopped in deactivate.
    private MessageHandlerThread messageHandlerThread = new MessageHandlerThread(0, queueManager);

    // Constants
    private static final Map<String, Set<String>> PROP_FILTERS;
    static {
        // Maps the filter id returned by getFilterId to property names; how those names are
        // applied is left to the caller of getPropertyFilters.
        PROP_FILTERS = new HashMap<>();
        PROP_FILTERS.put("clientProfileFilter", new HashSet<String>(Arrays.asList(
                "accountId",
                "id",
                "meta",
                "password")));
    }

    // Stays empty, so getPropertyTypeMap reports no typed configuration properties.
    private static final Map<String, ConfigPropertyType> configPropertyMap;
    static {
        // Define configuration properties
        configPropertyMap = new HashMap<String, ConfigPropertyType>();
    }

    // Required Fields

    private static final Set<RequiredField> REQUIRED_FIELDS = new HashSet<>(
            Arrays.asList(
                    new RequiredField("name", false)));

    // Interface Implementations
    public IPersistenceService persistenceService;

    // Reference to EventAdmin
    @Reference
    public EventAdmin eventAdmin;
    // Set through bindIPermissionService and used only in activate to register this domain's
    // permissions.
    public IPermissionService permissionService;

    // The domain string sent to the base class must match DOMAIN, which the patterns and
    // permissions also use.
    public Client() {
        super(DOMAIN);
    }

    // Binds only the persistence service whose name property is default; getPersistenceService
    // hands it to the base CRUD logic.
    @Reference(target="(name=default)")
    public void bindIPersistenceService(IPersistenceService persistenceService) {
        logger.info("Binding Persistence Service [{}]", persistenceService.getName());
        this.persistenceService = persistenceService;
    }

    @Override
    protected EventAdmin getEventAdmin() {
        return eventAdmin;
    }

    @Reference
    public void bindIPermissionService(IPermissionService permissionService) {
        logger.debug("Binding Permission Service");
        this.permissionService = permissionService;
    }

    // The handler thread is started before permissions are registered, so queued messages can flow
    // as soon as clients connect.
    @Activate
    void activate(Map<String, Object> config) throws Exception {

        logger.debug("Client ACTIVATED");
        this.messageHandlerThread.start();
        // Builds the registered list from the base class permissions plus the action and wildcard
        // strings.
        List<String> permissions = getPermissionList();
        permissions.add(actionPermission);
        permissions.add(allPermission);
        this.permissionService.registerPermissions(DOMAIN, permissions);
    }

    @Modified
    void modified(Map<String, Object> config) {
        logger.debug("Client MODIFIED");
    }

    @Deactivate
    void deactivate() {

        logger.debug("Client DEACTIVATED");
        // Stopping the thread first ends message forwarding before the clients are disconnected in
        // the next step.
        this.messageHandlerThread.stopRunning();
        // Disconnects every managed client in parallel; the map entries themselves are left in
        // place.
        this.disconnectAllAction();
    }

    // A null token array counts as zero tokens and always passes; with a limit of 1, tokens
    // ["a","b"] are rejected.
    private void validatePathTokensLength(String[] pathTokens, int maxPathTokens) throws CirrusException {
        if(pathTokens != null && pathTokens.length > maxPathTokens) {
            throw new InvalidArgumentCirrusException("Invalid request path");
        }
    }

    // Returns null when no client has been created for this profile name.
    private ManagedClient getManagedClient(String id) {
        ManagedClient client;
        synchronized(this.clientMapLock) {
            client = this.clientsMap.get(id);
        }
        return client;
    }

    // Replaces any client already stored under the same name.
    private void putManagedClient(String id, ManagedClient client) {
        synchronized(this.clientMapLock) {
            this.clientsMap.put(id, client);
        }
    }

    @Override
    public ChariotResponse read(ChariotRequest request) throws CirrusException {

        String servletPath = request.getServletPath();
        logger.debug("Handling read on alias '{}'", servletPath);

        switch(servletPath) {
            case PATTERN_ALIAS:
            case PATTERN_ALIAS_DASHBOARD:
                throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
            case PATTERN_ALIAS_PROFILES:
                validatePathTokensLength(request.getPathTokens(), MAX_TOKENS_PROFILES);
                return this.handleProfilesRead(request);
            case PATTERN_ALIAS_STATUS:
                validatePathTokensLength(request.getPathTokens(), MAX_TOKENS_STATUS);
                return this.handleStatusRead(request.getPathTokens());
            default:
                throw new NotFoundCirrusException();
        }
    }

    // Null tokens return a summary of every managed client, while one token returns that single
    // client only if it exists and is connected.
    private ChariotResponse handleStatusRead(String[] pathTokens) throws CirrusException {

        // Null tokens return a summary of every managed client. Otherwise pathTokens[0] names the
        // server.
        if(pathTokens == null) { // Read all managed connections
            logger.trace("Reading all client profiles");

            Map<String, Object> clientStatus = new LinkedHashMap<>();

            // Return snapshot of overall list results
            synchronized(this.clientMapLock) {
                // The counts and the client collection are read inside one lock so clientCount and
                // connectedCount describe the same set; "clients" holds the map's live values view
                // rather than a copy.
                long connectedCount = this.clientsMap.values().stream().filter(managedClient -> managedClient.isConnected()).count();
                clientStatus.put("clientCount", this.clientsMap.size());
                clientStatus.put("connectedCount", connectedCount);
                clientStatus.put("clients", this.clientsMap.values());
            }
            return new ChariotResponse(true, null, clientStatus);

        } else  { // Read specific profile
            // A single token is guaranteed here by validatePathTokensLength in read().
            String serverId = pathTokens[0];
            logger.trace("Reading client profile '{}'", serverId);

            // Validate specific client was found and is connected
            ManagedClient client = getManagedClient(serverId);
            // A client that exists but is disconnected produces an invalid-argument error instead
            // of its state.
            validateClientConnected(client, serverId);

            return new ChariotResponse(true, null, client);
        }                   
    }

    // Delegates to the base read, then seeds the profile cache from a list result only while the
    // cache is empty; single-profile reads and later list reads leave the cache untouched, since
    // creates, updates and deletes keep it current.
    private ChariotResponse handleProfilesRead(ChariotRequest request) throws CirrusException {

        ChariotResponse response = super.read(request);

        // Store returned Client Profiles if not already cached
        Object data = response.getDataObject();
        if(data instanceof Response<?> && this.clientProfileCache.isEmpty()) {
            // The base returns a Response wrapper for list reads; its results are cached under
            // each profile's name.
            Response<ClientProfile> profilesResponse = (Response<ClientProfile>)data;
            profilesResponse.getResults().forEach(clientProfile -> clientProfileCache.put(clientProfile.getName(), clientProfile));
        }

        return response;
    }

    @Override
    public ChariotResponse create(ChariotRequest request) throws CirrusException {

        String servletPath = request.getServletPath();
        switch(servletPath) {
            case PATTERN_ALIAS:
            case PATTERN_ALIAS_STATUS:
            case PATTERN_ALIAS_DASHBOARD:
                throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
            case PATTERN_ALIAS_PROFILES:
                validatePathTokensLength(request.getPathTokens(), MAX_TOKENS_PROFILES);
                return this.handleAliasProfilesCreate(request);
            default:
                throw new NotFoundCirrusException();
        }
    }

    // The base create may return one profile or a list of them, and each is cached by name so
    // actions can find it at once.
    private ChariotResponse handleAliasProfilesCreate(ChariotRequest request) throws CirrusException {

        ChariotResponse response = super.create(request);

        // Update Client Profile cache with the newly created profile(s)
        Object data = response.getDataObject();
        if(data instanceof ClientProfile) {
            ClientProfile profile = (ClientProfile)data;
            clientProfileCache.put(profile.getName(), profile);
        } else {
            // Any result other than a single ClientProfile is assumed to be a list of profiles.
            @SuppressWarnings("unchecked")
            List<ClientProfile> profiles = (List<ClientProfile>)data;
            profiles.forEach(listedProfile -> clientProfileCache.put(listedProfile.getName(), listedProfile));
        }
        return response;
    }

    @Override
    public ChariotResponse update(ChariotRequest request) throws CirrusException {

        String servletPath = request.getServletPath();
        logger.debug("Handling update on alias {}", servletPath);

        switch(servletPath) {
            case PATTERN_ALIAS:
            case PATTERN_ALIAS_STATUS:
            case PATTERN_ALIAS_DASHBOARD:
                throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
            case PATTERN_ALIAS_PROFILES:
                return handleAliasProfilesUpdate(request); 
            default:
                throw new NotFoundCirrusException();
        }
    }

    // Checks the subscribeTopics value before persisting, saves the update through the base class,
    // then drops any running client for the profile and refreshes its cache entry.
    private ChariotResponse handleAliasProfilesUpdate(ChariotRequest request) throws CirrusException {

        validatePathTokensLength(request.getPathTokens(), MAX_TOKENS_PROFILES);

        Map<String, Object> data = request.getDataObject();

        // Validate subscribe topic data format
        if(data != null && data.get("subscribeTopics") != null) {
            try {
                // The parsed list is discarded; parsing only proves the string is a JSON list of
                // topic filters, so a malformed value is rejected before it reaches storage.
                this.mapper.readValue((String)data.get("subscribeTopics"), new TypeReference<List<SubscribeTopicFilter>>(){});
            } catch (JsonProcessingException e) {
                throw new InvalidArgumentCirrusException("Field, subscribeTopics, is not a properly formatted json string");
            }
        }

        // Update Client Profile
        ChariotResponse response = super.update(request);

        // Disconnect any running Client for the profile and refresh the cache
        ClientProfile updatedProfile = (ClientProfile)response.getDataObject();
        // The name is the resource id field, so it keys both the cache and the client map.
        String serverId = updatedProfile.getName();

        // The old client is removed and disconnected, so the next connect builds a new client from
        // the updated profile rather than reusing the stale one.
        ensureSafeClientProfileModification(updatedProfile);

        // Overwrites the cached copy so later actions read the updated settings.
        clientProfileCache.put(serverId, updatedProfile);

        return response;
    }

    @Override
    public ChariotResponse delete(ChariotRequest request) throws CirrusException {

        String servletPath = request.getServletPath();
        logger.debug("Handling delete on alias {}", servletPath);

        switch(servletPath) {
            case PATTERN_ALIAS:
            case PATTERN_ALIAS_STATUS:
            case PATTERN_ALIAS_DASHBOARD:
                throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
            case PATTERN_ALIAS_PROFILES:
                return handleAliasProfilesDelete(request);
            default:
                throw new NotFoundCirrusException();
        }
    }

    // Deletes through the base class, then removes and disconnects any running client and evicts
    // the profile from the cache, so later actions on this name fail with not found.
    private ChariotResponse handleAliasProfilesDelete(ChariotRequest request) throws CirrusException {

        validatePathTokensLength(request.getPathTokens(), MAX_TOKENS_PROFILES);

        // Delete Client Profile
        ChariotResponse response = super.delete(request);

        // Ensure running Client and cache instance is fully cleaned up and disconnected
        ClientProfile deletedProfile = (ClientProfile)response.getDataObject();
        String serverId = deletedProfile.getName();

        ensureSafeClientProfileModification(deletedProfile);

        clientProfileCache.remove(serverId);

        return response;
    }

    // Removes the client from the map even when it is not connected; only a connected client is
    // disconnected, and that happens outside the lock so a slow disconnect does not block other
    // map access.
    private void ensureSafeClientProfileModification(ClientProfile clientProfile) throws CirrusException {

        // Disconnect and remove running Client
        ManagedClient client;
        synchronized(this.clientMapLock) {
            client = this.clientsMap.remove(clientProfile.getName());
        }
        if(client != null && client.isConnected()) {
            client.disconnect();
        }
    }

    @Override
    public ChariotResponse action(ChariotRequest request) throws CirrusException {

        // Runs before every action, including connectAll and disconnectAll.
        AuthUtils.authorize(this.actionPermission);

        String action = request.getAction();
        Map<String, String> parameters = request.getParameters();
        // The target is named by the serverName query parameter, which must equal a profile name.
        String serverId = parameters.get("serverName");
        // The body may be null here; only publish, subscribe and unsubscribe demand one through
        // validatePayload.
        Map<String, Object> payload = request.getDataObject();

        logger.debug("Handling action '{}' on alias {}", action, request.getServletPath());

        // Validate action
        if(action.equals(ACTION_CONNECT_ALL)) {
            return connectAllAction();
        } else if (action.equals(ACTION_DISCONNECT_ALL)) {
            return disconnectAllAction();
        }

        // Validate serverId
        this.validateServerId(serverId);

        // Validate loaded Client Profile
        ClientProfile clientProfile = this.getValidClientProfile(serverId);

        // Look up the active Client, if any
        ManagedClient client = this.getManagedClient(serverId);

        // Only connect works without a running client; every other action first requires an
        // existing, connected client.
        switch(action) {
            case ACTION_CONNECT:
                return connectAction(clientProfile);
            case ACTION_DISCONNECT:
                validateClientConnected(client, serverId);
                return disconnectAction(client);
            case ACTION_PUBLISH:
                validateClientConnected(client, serverId);
                Map<String, Object> publishPayload = validatePayload(payload);
                return publishAction(client, publishPayload);
            case ACTION_SUBSCRIBE:
                validateClientConnected(client, serverId);
                Map<String, Object> subscribePayload = validatePayload(payload);
                return subscribeAction(client, subscribePayload);
            case ACTION_UNSUBSCRIBE:
                validateClientConnected(client, serverId);
                Map<String, Object> unsubscribePayload = validatePayload(payload);
                // Boolean.parseBoolean gives true only for "true" in any case; a missing parameter
                // gives false.
                boolean delete = Boolean.parseBoolean(parameters.get("delete"));
                return unsubscribeAction(client, unsubscribePayload, delete);
            default:
                throw new InvalidArgumentCirrusException("Action, " + action + ", not recognized");
        }
    }

    // Starts one asynchronous connect per cached profile that has no managed client yet, waits for
    // all of them, and succeeds only if every connect succeeded; with nothing to connect the list
    // is empty and allMatch returns true.
    private ChariotResponse connectAllAction() {
        logger.info("Connecting to all servers");

        List<CompletableFuture<ConnectResponse>> futures = new ArrayList<>();

        // Connect for all cached profiles
        for(ClientProfile clientProfile : this.clientProfileCache.values()) {
            // Profiles that already have a client are skipped even when that client is
            // disconnected; connect on the single profile reuses such clients.
            if(getManagedClient(clientProfile.getName()) != null) {
                continue;
            }
            // supplyAsync without an executor runs on the common ForkJoinPool, so connects proceed
            // in parallel.
            CompletableFuture<ConnectResponse> connectFuture = CompletableFuture.supplyAsync(() -> {
                // Callback for receiving events from Client
                ClientCallbackImpl callback = new ClientCallbackImpl(clientProfile.getClientId(), clientProfile.getName());

                // Create new client instance
                ManagedClient client = ManagedClient.createManagedClient(clientProfile, callback);

                // Connect to configured server
                ConnectResponse response = client.connect();
                if(response.isSuccess()) {
                    // Unlike connectAction, a client is stored only after a successful connect, so
                    // failed attempts leave no map entry behind.
                    putManagedClient(clientProfile.getName(), client);
                    if(clientProfile.getAutoSubscribe()) {
                        this.subscribeToStoredTopics(client, clientProfile.getSubscribeTopicList());
                    }
                }
                return response;
            });
            futures.add(connectFuture);
        }
        boolean connectAllSuccess = true;
        List<ConnectResponse> responses;
        try {
            // join rethrows any exception from a connect task, which sends control to the catch
            // below.
            responses = futures.stream().map(CompletableFuture::join).collect(Collectors.toList());
            connectAllSuccess = responses.stream().allMatch(ConnectResponse::isSuccess);
        } catch(Exception e) {
            logger.error("Error connecting to all servers: {}", e);
            connectAllSuccess = false;
            // On any failure the individual responses are discarded and an empty list is returned
            // with success false.
            responses = List.of();
        }

        return new ChariotResponse(connectAllSuccess, null, responses);
    }

    // Disconnects every managed client in parallel and reports success only if all disconnects
    // succeed; clients stay in the map, so status still lists them and a later connect reuses
    // them.
    private ChariotResponse disconnectAllAction() {
        logger.info("Disconnecting from all servers");

        List<CompletableFuture<DisconnectResponse>> futures;
        boolean disconnectAllSuccess;

        // The futures are created under the lock so the set of clients is a single snapshot, and
        // they are joined after the lock is released.
        synchronized(this.clientMapLock) {
            // Disconnect all managed clients
            futures = this.clientsMap.values()
                    .stream()
                    .map(client -> CompletableFuture.supplyAsync(() -> {
                        return client.disconnect();
                    }))
                    .collect(Collectors.toList());
            disconnectAllSuccess = true;
        }
        List<DisconnectResponse> responses;
        try {
            responses = futures.stream().map(CompletableFuture::join).collect(Collectors.toList());
            disconnectAllSuccess = responses.stream().allMatch(DisconnectResponse::isSuccess);
        } catch(Exception e) {
            logger.error("Error disconnecting from all servers: {}", e);
            disconnectAllSuccess = false;
            responses = List.of();
        }
        return new ChariotResponse(disconnectAllSuccess, null, responses);
    }

    // Requires a topic, passes the delete flag through to the client, and returns the client's
    // subscription topics after the change.
    private ChariotResponse unsubscribeAction(ManagedClient client, Map<String, Object> payload, boolean delete) throws CirrusException {

        logger.debug("Unsubscribing on client '{}' connected to '{}'", client.getServerId(), client.getClientId());

        // Validate topic payload
        validateActionFields(payload, ACTION_UNSUBSCRIBE_FIELDS);

        // Unsubscribe and return current topics
        String topic = (String) payload.get("topic");
        client.unsubscribe(topic, delete);
        return new ChariotResponse(true, null, client.getSubscriptionTopics());
    }

    // Builds a topic filter from the body's topic and requested QoS, subscribes, and returns the
    // client's subscription topics.
    private ChariotResponse subscribeAction(ManagedClient client, Map<String, Object> payload) throws CirrusException {

        logger.debug("Subscribing on client '{}' connected to '{}'", client.getServerId(), client.getClientId());

        // Validate topic payload
        validateActionFields(payload, ACTION_SUBSCRIBE_FIELDS);

        // Subscribe and return current topics
        String topic = (String) payload.get("topic");
        // The cast needs qos to be an integral JSON number in the body; a string such as "1" is
        // not accepted.
        int requestedQos = (Integer) payload.get("qos");
        SubscribeTopicFilter subTopicFilter = new SubscribeTopicFilter(topic, requestedQos);
        client.subscribe(subTopicFilter);
        return new ChariotResponse(true, null, client.getSubscriptionTopics());
    }

    // Publishes the body's payload as a message and reports only the client's boolean result, with
    // no message or data.
    private ChariotResponse publishAction(ManagedClient client, Map<String, Object> payload) throws CirrusException {

        logger.debug("Publishing on client '{}' connected to '{}'", client.getServerId(), client.getClientId());

        // Validate messaged fields
        validateActionFields(payload, ACTION_PUBLISH_FIELDS);

        // Validate and publish message
        String topic = (String) payload.get("topic");
        // Any payload type is converted with toString and encoded as UTF-8; for example a numeric
        // payload 42 is sent as the two bytes of "42".
        byte[] publishPayload = payload.get("payload").toString().getBytes(StandardCharsets.UTF_8);
        int qos = (Integer) payload.get("qos");
        // retained has to be a JSON boolean for this cast to work.
        boolean retained = (Boolean) payload.get("retained");

        MqttMessage message = new MqttMessage(topic, qos, retained, publishPayload);
        boolean success = client.publish(message);
        return new ChariotResponse(success);
    }

    // Rejects a client that is already connected, reuses a stored disconnected client, and
    // otherwise creates and stores a new one before connecting.
    private ChariotResponse connectAction(ClientProfile clientProfile) throws CirrusException {

        logger.debug("Connecting client using profile '{}'", clientProfile);

        ManagedClient client = getManagedClient(clientProfile.getName());
        if(client != null) {
            if(client.isConnected()) {
                throw new InvalidArgumentCirrusException("Client is already connected to '" + clientProfile.getName() + "'");
            }
        } else {
            // Create new client instance
            ClientCallbackImpl callback = new ClientCallbackImpl(clientProfile.getClientId(), clientProfile.getName());
            client = ManagedClient.createManagedClient(clientProfile, callback);
            // Stored before connecting, so a failed connect leaves a disconnected entry that
            // status reports and the next connect reuses.
            putManagedClient(client.getServerId(), client);
        }

        // Connect to configured server
        ConnectResponse response = client.connect();

        // Auto-subscribe on connect if enabled
        if(response.isSuccess() && clientProfile.getAutoSubscribe()) {
            // Auto-subscribe runs only after a successful connect and only when the profile
            // enables it.
            this.subscribeToStoredTopics(client, clientProfile.getSubscribeTopicList());
        }

        return new ChariotResponse(response.isSuccess(), response.getMessage(), response);
    }

    // Subscribes to each stored topic one at a time, in list order, on a new single-thread
    // executor so the caller does not wait for the subscriptions.
    private void subscribeToStoredTopics(ManagedClient client, List<SubscribeTopicFilter> subscribeTopicList) {

        ExecutorService subscribeExecutor = Executors.newSingleThreadExecutor();

        subscribeTopicList.forEach(subscribeTopic -> {
            subscribeExecutor.execute(() -> {
                try {
                    client.subscribe(subscribeTopic);
                } catch (CirrusException e) {
                    logger.warn("[{}] Error while auto subscribing to '{}': {}", client.getClientId(), subscribeTopic.getTopic(), e);
                    // An invalid-argument error cancels every queued subscription through
                    // shutdownNow, while other errors are logged and the remaining topics are
                    // still tried.
                    if(e instanceof InvalidArgumentCirrusException) {
                        logger.warn("[{}] Shutting down auto-subscribe thread", client.getClientId());
                        subscribeExecutor.shutdownNow();
                    }
                }
            });
        });
    }

    // Disconnects but leaves the client in the map, so connect can reuse it later.
    private ChariotResponse disconnectAction(ManagedClient client) throws CirrusException {

        logger.debug("Disconnecting client '{}' connected to '{}'", client.getServerId(), client.getClientId());

        DisconnectResponse response = client.disconnect();

        return new ChariotResponse(response.isSuccess(), response.getMessage(), response);
    }

    // Only null is rejected; an unknown or empty name fails afterwards in getValidClientProfile.
    private void validateServerId(String serverId) throws CirrusException {
        if(serverId == null) {
            throw new InvalidArgumentCirrusException("Missing query parameter: serverId");
        }
    }

    // Looks only in the cache, never in persistence, so a profile becomes reachable here only
    // after it has been read, created or updated through this service.
    private ClientProfile getValidClientProfile(String serverId) throws CirrusException {

        ClientProfile server = this.clientProfileCache.get(serverId);
        if(server == null) {
            throw new NotFoundCirrusException("Client Profile, '" + serverId + "', not found");
        }
        return server;
    }

    // Tells the two failure cases apart: no client gives not found, while a present but
    // disconnected client gives an invalid argument.
    private void validateClientConnected(ManagedClient client, String serverId) throws CirrusException {

        if(client == null) {
            throw new NotFoundCirrusException("Client not found");
        }
        if(!client.isConnected()) {
            throw new InvalidArgumentCirrusException("Client is not connected to '" + serverId + "'");
        }
    }

    private Map<String, Object> validatePayload(Map<String, Object> payload) throws CirrusException {

        if(payload == null) {
            throw new InvalidArgumentCirrusException("Body required");
        }
        return payload;
    }

    // Collects every missing field before throwing, so one error names them all; for example a
    // publish body with only topic reports qos, retained and payload, in HashSet iteration order.
    private void validateActionFields(Map<String, Object> payload, Set<String> actionFields) throws CirrusException {

        List<String> missingFields = new ArrayList<>();
        for(String field : actionFields) {
            if(payload.get(field) == null) {
                missingFields.add(field);
            }
        }
        if(missingFields.size() != 0) {
            String errorMessage = "Missing fields: " + String.join(", ", missingFields);
            throw new CirrusException(CirrusErrorCode.MISSING_FIELDS, errorMessage);
        }
    }

    // One callback per managed client, holding its client id and profile name; status events are
    // sent straight to status sockets, while messages go through the queue under the profile name.
    public class ClientCallbackImpl implements MqttClientCallback {

        private final String clientId;
        private final String serverId;

        ClientCallbackImpl(String clientId, String serverId) {
            this.clientId = clientId;
            this.serverId = serverId;
        }

        /**
         * Stores the topic list as a JSON string through the base trustedUpdate and then mirrors
         * it into the cached profile; any exception, including a missing cache entry after the
         * database write, is only logged.
         */
        public void saveSubscribeTopics(List<SubscribeTopicFilter> subscribeTopics, String serverId) {

            try {
                String subscribeTopicString = mapper.writeValueAsString(subscribeTopics);

                // Save to database
                Map<String, Object> props = new HashMap<String, Object>();
                props.put("subscribeTopics", subscribeTopicString);
                Client.super.trustedUpdate("ChariotSystem", serverId, props);

                // Save to cache
                clientProfileCache.get(serverId).setField("subscribeTopics", subscribeTopicString);

            } catch(Exception e) {
                logger.error("Error saving subscribe topics to database: {}", e);
            }
        }

        public void disconnectComplete(String clientId, String serverId) {
            // Emits a DISCONNECTED status for the server name passed in, not for this callback's
            // own fields.
            logger.info("[{}, {}] Disconnect complete", clientId, serverId);

            // Emit WebSocket status message
            sendClientMessage(ALIAS_STATUS_STREAM, new ClientMessage(serverId, ConnectionState.DISCONNECTED, MessageType.STATUS), statusSocketMap);

        }

        @Override
        public void connectComplete(String clientId, String serverId, boolean reconnect) {
            // Reconnects are marked in the log but produce the same CONNECTED status message.
            logger.info("[{}, {}] Connect complete{}", clientId, serverId, (reconnect ? " (reconnect)" : ""));

            // Emit WebSocket status message
            sendClientMessage(ALIAS_STATUS_STREAM, new ClientMessage(serverId, ClientConnectionState.CONNECTED, MessageType.STATUS), statusSocketMap);

        }

        @Override
        public void connectFailed(String clientId, String serverId, String message) {
            logger.info("[{}, {}] Connect failed: {}", clientId, serverId, message);

            // Emit WebSocket status message
            sendClientMessage(ALIAS_STATUS_STREAM, new ClientMessage(serverId, ClientConnectionState.CONNECTION_FAILED, MessageType.STATUS), statusSocketMap);
        }

        /**
         * Logs the full stack trace only at debug level; otherwise just the cause message is
         * logged.
         */
        @Override
        public void connectionLost(Throwable cause) {
            if(logger.isDebugEnabled()) {
                logger.debug("[{}, {}] Connection lost: {}", clientId, serverId, cause.getMessage(), cause);
            } else {
                logger.info("[{}, {}] Connection lost: {}", clientId, serverId, cause.getMessage());
            }

            // Emit WebSocket status message
            sendClientMessage(ALIAS_STATUS_STREAM, new ClientMessage(serverId, ClientConnectionState.CONNECTION_LOST, MessageType.STATUS), statusSocketMap);
        }

        /**
         * Queues instead of sending on the client's thread; MessageHandlerThread performs the
         * actual socket delivery.
         */
        @Override
        public void messageArrived(MqttMessage message) throws CirrusException {
            queueManager.add(serverId, message);
        }

        @Override
        public void subscribeComplete(List<SubscribeTopicFilter> topicFilters, List<SubscribeReturnCode> returnCodes) {

            // Only the first filter and first return code are reported; for example, a Failure
            // return code produces a topic state whose success flag is false.
            SubscribeTopicFilter topicFilter = topicFilters.get(0);
            int grantedQos = returnCodes.get(0).toInt();

            // Create subscribe topic state and emit status message
            SubscribeTopicState subTopicState = new SubscribeTopicState(topicFilter, grantedQos, grantedQos != SubscribeReturnCode.Failure.toInt());

            sendClientMessage(ALIAS_STATUS_STREAM, new ClientMessage(serverId, subTopicState, MessageType.STATUS), statusSocketMap);
        }

    }

    // Serializes the message once and sends it to every socket in the map; a socket removed
    // mid-loop is skipped with a warning, and a socket that fails to send is removed while the
    // loop continues with the rest.
    public void sendClientMessage(String alias, ClientMessage message, Map<String, IChariotWebSocket> socketMap) {

        Set<String> keys = socketMap.keySet();
        try {
            String clientMessage = mapper.writeValueAsString(message);
            for(String key : keys) {
                IChariotWebSocket webSocket = socketMap.get(key);

                if(webSocket == null) {
                    logger.warn("Error sending [{}] message to (removed) WebSocket with ID [{}]", alias, key);

                } else {
                    try {
                        webSocket.sendMessage(clientMessage);

                    } catch (Exception e) {
                        logger.error("Error sending [{}] message to WebSocket with ID [{}]", webSocket.getAlias(), webSocket.getId(), e);
                        removeSocket(webSocket);
                    }
                }
            }

        } catch(JsonProcessingException jpe) {
            logger.error("Error serializing [{}] message from Connection [{}]", message.getServerId());
        }
    }

    // Takes queued messages one at a time and forwards each to message sockets until stopRunning
    // clears the flag and interrupts a blocked take.
    public class MessageHandlerThread extends Thread {

        final Logger logger = LoggerFactory.getLogger(HandlerThread.class);

        private boolean running;
        private final QueueManager<String, MqttMessage> queueManager;

        public MessageHandlerThread(int index, QueueManager<String, MqttMessage> queueManager) {

            super("MessageHandlerThread-" + index);
            this.queueManager = queueManager;
            this.running = true;
        }

        public void stopRunning() {
            logger.debug("Stopping the MessageHandlerThread {}", getId());
            running = false;
            interrupt();
        }

        @Override
        public void run() {

            while (running) {
                String name = null;
                try {
                    // Blocks until a message is available; an interrupt from stopRunning surfaces
                    // here as InterruptedException.
                    Pair<String, MqttMessage> pair = queueManager.take();

                    // Next queued message and the server it arrived from
                    name = pair.getLeft();
                    MqttMessage message = pair.getRight();

                    sendClientMessage(ALIAS_MQTT_MESSAGE_STREAM, new ClientMessage(name, message, MessageType.MESSAGE), messageSocketMap);
                } catch(InterruptedException ie) {
                    // After an interrupt the loop condition is checked again, so the thread exits
                    // only if stopRunning has cleared the flag.
                    logger.debug("MessageHandlerThread [{}] interrupted", getId());
                } catch(Exception e) {
                    logger.error("Error while handling message", e);
                } finally {
                    // name stays null when take failed, and then done is not called; after a taken
                    // message, done always runs, even if sending failed.
                    if(name != null) {
                        queueManager.done(name);
                    }
                }
            }
        }
    }

    // ************* System Service Methods *****************

    @Override
    public List<String> getPatterns() {
        // Returns the shared list itself, not a copy.
        return PATTERNS;
    }

    @Override
    public String getAlias() {
        return DOMAIN;
    }

    @Override
    public boolean isCollection(String pattern) {
        // Only the bare client alias counts as a single resource; every other pattern, dashboard
        // included, reports as a collection.
        if(pattern.equals(PATTERN_ALIAS)) {
            return false;
        }        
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
    public String getHandlerId() {
        return null;
    }

    // ************* IConfigHandler Methods *****************

    @Override
    public String getPid() {
        return PID;
    }

    @Override
    public String getFilterId() {
        // Must match the key used in PROP_FILTERS.
        return "clientProfileFilter";
    }

    @Override
    public Map<String, ConfigPropertyType> getPropertyTypeMap() {
        return configPropertyMap;
    }

    @Override
    public Set<String> getFilteredProperties() {
        return null;
    }

    @Override
    public Map<String, Object> getFilterablePropertyMap() {
        return null;
    }
    
    @Override
    public Map<PermissionAction, String> getPermissions() {
        return null;
    }
    @Override
    public boolean allowWildcards() {
        return false;
    }


    // ************* AbstractChariotService Methods *****************

    @Override
    protected IPersistenceService getPersistenceService() {
        return this.persistenceService;
    }

    @Override
    protected String getResourceType() {
        // Persisted profiles are stored under this resource type.
        return "clientprofile";
    }

    @Override
    protected String getResourceIdField() {
        // Profiles are identified by name, which is why both the cache and the client map use the
        // name as key.
        return "name";
    }

    @Override
    protected ClientProfile fromPersistedResource(PersistedResource<String> resource) {
        return ClientProfile.fromPersistedResource(resource);
    }

    @Override
    protected ClientProfile newInstance(Map<String, Object> props) {
        return new ClientProfile(props);
    }

    @Override
    protected void onResource(Map<String, Object> props) {
        logger.debug("Client resource created: {}", props.toString());
    }

    @Override
    protected void onDelete(String resourceId) throws CirrusException {
        logger.debug("Client resource deleted: {}", resourceId);
    }

    @Override
    protected void onUpdate(String resourceId, Map<String, Object> props) throws CirrusException {
        logger.debug("Client resource updated: {} : {}", resourceId, props.toString());
    }

    @Override
    protected void validateResource(Map<String, Object> props, boolean isNew) throws CirrusException {
    }

    @Override
    protected Set<RequiredField> getRequiredFields() {
        return REQUIRED_FIELDS;
    }

    @Override
    protected ResourceFilter<ClientProfile> getFilter(ResourceFilterParams params) throws CirrusException {
        return null;
    }

    // ************* IChariotWebSocketHandler Methods *****************

    @Override
    public List<String> getWebSocketAliases() {
        // Both aliases are served by this handler, and addSocket sorts sockets by them.
        return Arrays.asList(new String[] { ALIAS_MQTT_MESSAGE_STREAM, ALIAS_STATUS_STREAM });
    }

    @Override
    public void addSocket(IChariotWebSocket socket) {
        logger.debug("Adding WebSocket with ID [{}] to [{}] socket map", socket.getId(), socket.getAlias());
        synchronized (this.mapLock) {
            switch (socket.getAlias()) {
                case ALIAS_MQTT_MESSAGE_STREAM:
                    this.messageSocketMap.put(socket.getId(), socket);
                    break;
                case ALIAS_STATUS_STREAM:
                    this.statusSocketMap.put(socket.getId(), socket);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void removeSocket(IChariotWebSocket socket) {

        logger.debug("Removing WebSocket with ID [{}] from [{}] socket map", socket.getId(), socket.getAlias());
        synchronized (this.mapLock) {
            switch (socket.getAlias()) {
                case ALIAS_MQTT_MESSAGE_STREAM:
                    this.messageSocketMap.remove(socket.getId());
                    break;
                case ALIAS_STATUS_STREAM:
                    this.statusSocketMap.remove(socket.getId());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onMessage(String id, String message) {

        ClientMessage clientMessage;
        try {
            clientMessage = mapper.readValue(message, new TypeReference<ClientMessage>(){});
        } catch (JsonProcessingException e) {
            logger.warn("Error mapping incoming websocket message to ClientMessage class: ", e);
            return;
        }
        MessageType messageType = clientMessage.getMessageType();
        switch(messageType) {
            case PING:
                // A socket id found in the message map is answered there; otherwise the status map
                // is used, and an id in neither map only logs a warning.
                sendPingResponse(id, message, messageSocketMap.containsKey(id) ? messageSocketMap : statusSocketMap);
                break;
            case STATUS:
                logger.warn("Unsupported websocket message type: {}", messageType);
                break;
            case MESSAGE:
                logger.warn("Unsupported websocket message type: {}", messageType);
                break;
            default:
                logger.warn("Unknown websocket message type: {}", messageType);
                break;
        }
    }

    // Echoes the original text back to the sender under mapLock; removeSocket takes the same lock
    // again, which works because Java monitors are reentrant.
    public void sendPingResponse(String id, String message, Map<String, IChariotWebSocket> socketMap) {

        synchronized(this.mapLock) {
            IChariotWebSocket socket = socketMap.get(id);
            if(socket != null) {
                try {
                    socket.sendMessage(message); // Pass through of original message
                } catch (Exception e) {
                    logger.error("Error sending PING response to WebSocket with ID [{}]", id , e);
                    removeSocket(socket);
                }
            } else {
                logger.warn("Error sending PING response to (removed) WebSocket with ID [{}]", id);
            }
        }
    }
}
