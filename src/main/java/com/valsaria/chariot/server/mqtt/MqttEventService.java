/*
 * Records MQTT client connect and disconnect events in the persistence service and serves them
 * back as a paged, read-only resource at /mqtt/events. As an OSGi EventHandler it receives events
 * on the two server/client topics, converts each into a persisted resource of type mqttevent and
 * stores it. As a request handler, its read method queries that same type, optionally filtered by
 * clientId. Both paths depend on the enabled flag, which is set from configuration at activation
 * and on modification, and on the persistence service bound through the default-name reference.
 * Every write-style request is rejected as not supported.
 */
package com.valsaria.chariot.server.mqtt;

import com.valsaria.chariot.api.event.ChariotEventType;
import com.valsaria.chariot.api.event.ClientConnectEvent;
import com.valsaria.chariot.api.event.ClientDisconnectEvent;
import com.valsaria.chariot.api.model.ChariotRequest;
import com.valsaria.chariot.api.model.ChariotRequestVersion;
import com.valsaria.chariot.api.model.ChariotResponse;
import com.valsaria.chariot.api.model.PersistedResource;
import com.valsaria.chariot.api.model.Response;
import com.valsaria.chariot.api.model.persistence.Condition;
import com.valsaria.chariot.api.model.persistence.Operator;
import com.valsaria.chariot.api.model.persistence.QueryRequest;
import com.valsaria.chariot.api.model.persistence.QueryResult;
import com.valsaria.chariot.api.service.IChariotRequestHandler;
import com.valsaria.chariot.api.service.IPersistenceService;
import com.valsaria.chariot.api.util.AuthUtils;
import com.valsaria.chariot.common.model.PermissionAction;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.common.util.exception.InvalidArgumentCirrusException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registering under both service interfaces lets one instance receive OSGi events and also serve
 * requests. The two event.topics entries limit event delivery to the connect and disconnect topics
 * that handleEvent tests for. The optional configuration policy lets the component activate with
 * no configuration, in which case enabled falls back to the annotation default of false.
 */
@Component(
        service = {IChariotRequestHandler.class, EventHandler.class},
        name = MqttEventService.PID,
        configurationPolicy = ConfigurationPolicy.OPTIONAL,
        configurationPid = MqttEventService.PID,
        property = { "event.topics=server/client/connect",
                "event.topics=server/client/disconnect"
        }
)
public class MqttEventService implements IChariotRequestHandler, EventHandler {
    final static Logger logger = LoggerFactory.getLogger(MqttEventService.class);

    static final String PID = "com.valsaria.chariot.server.mqtt";
    private static final String DOMAIN = "mqtt";
    // Read permission for the mqtt domain, checked at the start of read.
    private static final String PERMISSION_READ = AuthUtils.getPermissionString(DOMAIN, PermissionAction.READ);
    private static final String PERMISSION_ACTION = AuthUtils.getPermissionString(DOMAIN, PermissionAction.ACTION);
    // The type name is used both when storing events and when querying them in read, and it is
    // also returned as the alias, so all three uses share this single value.
    private static final String PERSISTED_TYPE = "mqttevent";
    private static final String PATTERN_EVENTS = "/mqtt/events";
    private static final String KEY_CLIENT_ID = "clientId";

    // Passed to request.getLimit as the default page size for read.
    private static final Integer DEFAULT_EVENTS_READ_LIMIT = 25;

    // Binds only a persistence service whose name property is default. Unbinding clears the field,
    // after which handleEvent skips storing.
    @Reference(target="(name=default)")
    public void bindIPersistenceService(IPersistenceService persistenceService) {
        logger.debug("Binding Persistence Service [{}]", persistenceService.getName());
        this.persistenceService = persistenceService;
    }

    public void unbindIPersistenceService(IPersistenceService persistenceService) {
        logger.debug("Unbinding Persistence Service [{}]", persistenceService.getName());
        this.persistenceService = null;
    }

    // Set and cleared only by the bind and unbind methods; handleEvent checks it for null before
    // storing.
    public IPersistenceService persistenceService;

    // Gates both storing and reading: while false, handleEvent ignores events and read throws
    // FORBIDDEN.
    public boolean enabled = false;

    public MqttEventService() { }

    @Activate
    void activate(MqttEventServiceConfiguration config) throws Exception
    {
        logger.debug("MQTT Event Service ACTIVATED");
        // Set on activation and reread by the modified callback when the setting changes.
        this.enabled = config.enabled();
    }


    @Modified
    void modified(Map<String, Object> config) throws Exception
    {
        logger.debug("MQTT Event Service MODIFIED");
        // The raw map value goes through String.valueOf and Boolean.parseBoolean. A missing
        // enabled key therefore becomes the text null and disables the service, while a Boolean
        // true, or the text true in any letter case, enables it.
        this.enabled = Boolean.parseBoolean(String.valueOf(config.get("enabled")));
    }

    @Deactivate
    void deactivate()
    {
        logger.debug("MQTT Event Service DEACTIVATED");
    }

    @Override
    public void handleEvent(Event event) {
        // Store these events if the service is enabled
        if (enabled) {
            try {
                logger.debug("Handling event on topic {}", event.getTopic());

                PersistedResource<?> persistedEvent = null;

                // The topic decides which event class the event is cast to before conversion. An
                // event on these topics that is not of the matching class makes the cast throw,
                // and the catch below logs it.
                if ("server/client/connect".equals(event.getTopic())) {
                    logger.debug("Client Connected with ID: {}", event.getProperty(KEY_CLIENT_ID));
                    persistedEvent = ((ClientConnectEvent) event).toPersistedResource(PERSISTED_TYPE);
                } else if ("server/client/disconnect".equals(event.getTopic())) {
                    logger.debug("Client Disconnected with ID: {}, Reason: {}",
                            event.getProperty(KEY_CLIENT_ID),
                            event.getProperty("message")
                    );
                    persistedEvent = ((ClientDisconnectEvent) event).toPersistedResource(PERSISTED_TYPE);
                }

                // Events that arrive while no persistence service is bound are dropped without an
                // error.
                if (persistenceService != null) {
                    persistenceService.create(persistedEvent);
                }

            } catch (Exception e) {
                // Any failure in conversion or storage is logged here, so no exception leaves
                // handleEvent.
                logger.error("Error while handeling MQTT Event", e);
            }
        }
    }

    @Override
    public List<String> getPatterns() {
        // The only pattern served; read rejects a request that carries any path tokens.
        return Arrays.asList(
                PATTERN_EVENTS
        );
    }

    @Override
    public String getAlias() {
        return PERSISTED_TYPE;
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
    public ChariotResponse read(ChariotRequest request) throws CirrusException {

        // Authorization is checked before the enabled flag, so it applies whether or not the
        // service is enabled.
        AuthUtils.authorize(PERMISSION_READ);

        if (enabled) {
            String[] pathTokens = request.getPathTokens();
            // Only a null or empty token array passes; any token at all is rejected as an invalid
            // argument.
            if (pathTokens != null && pathTokens.length != 0) {
                throw new InvalidArgumentCirrusException("Invalid request path");
            }

            logger.debug("Reading MQTT Events");

            Map<String, String> params = request.getParameters();

            // The limit falls back to 25 when the request gives none. The same limit and offset
            // feed both the query and the response, so the page metadata matches what was queried.
            Integer limit = request.getLimit(DEFAULT_EVENTS_READ_LIMIT);
            Integer offset = request.getOffset();

            QueryRequest.QueryRequestBuilder builder = new QueryRequest.QueryRequestBuilder(PERSISTED_TYPE).limit(limit).offset(offset);

            // A clientId parameter narrows the query to an exact match on the stored clientId
            // property. Without it, every stored event of this type is paged through.
            if (params.containsKey(KEY_CLIENT_ID)) {
                String clientId = params.get(KEY_CLIENT_ID).toString();
                builder.condition(new Condition(KEY_CLIENT_ID, Operator.EQUALS, clientId));
            }

            QueryRequest queryRequest = builder.build();
            QueryResult<?> result = persistenceService.query(queryRequest);

            List<MqttEvent> resources = new ArrayList<>();
            for(PersistedResource<?> persistedResource : result.getResults()) {
                // Each stored event's numeric type property is mapped back to its ChariotEventType
                // to decide whether it can become an MqttEvent.
                ChariotEventType type = ChariotEventType.fromId((Integer) persistedResource.getProperties().get("type"));

                // Only connect and disconnect types become MqttEvent entries; any other type is
                // logged and left out of the page.
                switch(type) {
                    case MQTT_CLIENT_CONNECT:
                    case MQTT_CLIENT_DISCONNECT:
                        Map<String, Object> props = persistedResource.getProperties();
                        // Property values are cast directly, so stored events must hold clientId,
                        // clientIp and message as String, type as Integer and timestamp as Long.
                        // The type is reported in its toString form.
                        resources.add(
                                new MqttEvent(
                                        (String) props.get(KEY_CLIENT_ID),
                                        (String) props.get("clientIp"),
                                        ChariotEventType.fromId((Integer) props.get("type")).toString(),
                                        (String) props.get("message"),
                                        (Long) props.get("timestamp")
                                )
                        );
                        break;
                    default:
                        logger.error("Unexpected ChariotEventType {} in MQTT Events, ignoring", type);
                }
            }
            logger.trace("Returning {} MQTT events", resources.size());

            // The total comes from the query result, not from resources.size(), so entries skipped
            // by the switch still count. For example, a page of 25 containing one unexpected type
            // returns 24 items alongside the query's total.
            Response<MqttEvent> response = new Response<MqttEvent>(resources, offset, limit, result.getTotal());
            return new ChariotResponse(true, null, response);
        } else {
            // Reads while disabled are refused with FORBIDDEN rather than returning an empty page.
            throw new CirrusException(CirrusErrorCode.FORBIDDEN, "MQTT Event Service disabled");
        }
    }

    // Events can only be read: action, create, update and delete each throw NOT_SUPPORTED.
    @Override
    public ChariotResponse action(ChariotRequest request) throws CirrusException {
        throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
    }

    @Override
    public ChariotResponse create(ChariotRequest request) throws CirrusException {
        throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
    }

    @Override
    public ChariotResponse update(ChariotRequest request) throws CirrusException {
        throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
    }

    @Override
    public ChariotResponse delete(ChariotRequest request) throws CirrusException {
        throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
    }

    // Read-only view of one stored connect or disconnect event, as returned by read. The private
    // constructor means instances are built only inside MqttEventService, and ipAddress is filled
    // from the stored clientIp property.
    public static class MqttEvent {
        private String clientId;
        private String ipAddress;
        private String eventType;
        private String message;
        private Long timestamp;

        private MqttEvent(String clientId, String ipAddress, String eventType, String message, Long timestamp) {
            this.clientId = clientId;
            this.ipAddress = ipAddress;
            this.eventType = eventType;
            this.message = message;
            this.timestamp = timestamp;
        }

        public String getClientId() {
            return clientId;
        }

        public String getIpAddress() {
            return ipAddress;
        }

        public String getEventType() {
            return eventType;
        }

        public String getMessage() {
            return message;
        }

        public Long getTimestamp() {
            return timestamp;
        }
    }
}
