/*
 * Stores per-user session settings as a persisted resource served under the /session/settings
 * paths. The generic resource base class provides the request handling, and this class configures
 * it through its overrides. It also listens for user events, creating a default settings record
 * for each new user and removing the record of a deleted user. Records are keyed by their username
 * field, and both event branches use the event id as that key, so a user and its settings share
 * one id.
 */
package com.valsaria.chariot.session.impl;

import com.valsaria.chariot.api.event.ChariotResourceEvent;
import com.valsaria.chariot.api.model.PersistedResource;
import com.valsaria.chariot.api.model.RequiredField;
import com.valsaria.chariot.api.model.ResourceFilterParams;
import com.valsaria.chariot.api.model.ResourceValue;
import com.valsaria.chariot.api.model.SessionSettings;
import com.valsaria.chariot.api.model.User;
import com.valsaria.chariot.api.model.filter.ResourceFilter;
import com.valsaria.chariot.api.service.AbstractChariotResourceService;
import com.valsaria.chariot.api.service.IChariotRequestHandler;
import com.valsaria.chariot.api.service.IPermissionService;
import com.valsaria.chariot.api.service.IPersistenceService;
import com.valsaria.chariot.api.service.ISessionSettingsService;
import com.valsaria.chariot.common.util.SystemUtils;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.common.util.exception.NotFoundCirrusException;

import java.util.ArrayList;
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
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a request handler, the settings service and an event handler. The repeated
 * event.topics key becomes a two-value property, so handleEvent receives both user/delete and
 * user/create events. IGNORE lets the component start without any configuration.
 */
@Component(
        immediate = true,
        configurationPolicy = ConfigurationPolicy.IGNORE,
        service = { IChariotRequestHandler.class, ISessionSettingsService.class, EventHandler.class },
        name = SessionSettingsService.PID,
        configurationPid = SessionSettingsService.PID,
        property = { "type=default",
        		"event.topics=user/delete",
        		"event.topics=user/create"
        }
        )
public class SessionSettingsService extends AbstractChariotResourceService<SessionSettings> implements ISessionSettingsService, EventHandler {

    final static Logger logger = LoggerFactory.getLogger(SessionSettingsService.class);
    
    final static String PID = "com.valsaria.chariot.session.settings";
    
    private static final String DOMAIN = "session";
    
    private static final String PATTERN_SETTINGS = "/session/settings";
    
    // Filled once in the static block below and shared by every instance; getPropertyFilters
    // returns this same map object.
    private static final Map<String,Set<String>> PROP_FILTERS = new HashMap<>();
    
    static {
        PROP_FILTERS.put("sessionSettingsFilter", new HashSet<>(Arrays.asList("accountId", "id", "meta")));
    }
    
    // Returned by getRequiredFields; username is listed here and is also the id field chosen in
    // getResourceIdField.
    private static final Set<RequiredField> REQUIRED_FIELDS = new HashSet<>(Arrays.asList(
    		new RequiredField("username", false),
    		new RequiredField("dashboards", false)
    ));

    // Set by the bind methods below; the base class reaches the persistence service through
    // getPersistenceService, which returns null while no default persistence service is bound.
    public IPersistenceService persistenceService;
    public IPermissionService permissionService;

    @Reference
    public EventAdmin eventAdmin;
    
    // Only a persistence service whose name property is default is bound; a mandatory reference
    // like this is bound before activate runs.
    @Reference(target="(name=default)")
    public void bindIPersistenceService(IPersistenceService service) {
        logger.debug("Binding Persistence Service [{}]", service.getName());
        this.persistenceService = service;
    }

    // Matched to the reference above by the unbind naming convention; clearing the field makes
    // getPersistenceService return null afterwards.
    public void unbindIPersistenceService(IPersistenceService service) {
        logger.debug("Unbinding Persistence Service [{}]", service.getName());
        this.persistenceService = null;
    }
    
    @Reference
    public void bindIPermissionService(IPermissionService service) {
        logger.debug("Binding Permission Service");
        this.permissionService = service;
    }
    
    // Supplies the base class with the EventAdmin injected into the field above.
    @Override
    protected EventAdmin getEventAdmin() {
        return eventAdmin;
    }
    
    // Registers this domain's permissions with the permission service, which the reference binding
    // has already set. Any exception is logged and SystemUtils.stopFramework is called instead of
    // rethrowing.
    @Activate
    void activate(final Map<String,Object> props) throws Exception {
        logger.debug("Session Settings Service ACTIVATED");
        try {
            permissionService.registerPermissions(DOMAIN, getPermissionList());
        } catch (Exception ex) {
            logger.error("An error occured while activating component {}", PID, ex);
            SystemUtils.stopFramework();
        }
    }
    
    public SessionSettingsService() {
        super(DOMAIN);
    }

    @Modified
    void modified(final Map<String,Object> props) throws Exception {
        logger.debug("Session Settings Service MODIFIED");
        // Nothing to do               
    }

    @Deactivate
    void deactivate() {
        logger.debug("Session Settings Service DEACTIVATED");
    }
  
    @Override
    public List<String> getPatterns() {
        // Matches the collection path itself and the paths below it, such as /session/settings/u1.
        return Arrays.asList(PATTERN_SETTINGS, PATTERN_SETTINGS + "/*");
    }

    @Override
    public String getAlias() {
        return DOMAIN;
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
        return "sessionsettings";
    }
    
    // Records are identified by username, which handleEvent fills with the user event id, so a
    // lookup by a user's id finds that user's settings.
    @Override
    protected String getResourceIdField() {
        return "username";
    }

    @Override
    protected SessionSettings fromPersistedResource(PersistedResource<String> source) {
        return SessionSettings.fromPersistedResource(source);
    }

    @Override
    protected SessionSettings newInstance(Map<String, Object> resource) {
        return new SessionSettings(resource);
    }

    @Override
    protected void onResource(Map<String, Object> resourceProps) {
        // Nothing to do               
    }

    @Override
    protected void onDelete(String resourceId) throws CirrusException {
        // Nothing to do               
    }

    @Override
    protected void onUpdate(String resourceId, Map<String, Object> resourceProps) throws CirrusException {
        // Nothing to do               
    }

    @Override
    protected void validateResource(Map<String, Object> resourceProps, boolean create) throws CirrusException {
        // Nothing to do
    }

    @Override
    protected Set<RequiredField> getRequiredFields() {
        return REQUIRED_FIELDS;
    }

    @Override
    protected ResourceFilter<SessionSettings> getFilter(ResourceFilterParams params) throws CirrusException {
        // Nothing to do
        return null;
    }
    
    // Deletes the session settings of deleted users and creates defaults for new users
    @Override
    public void handleEvent(Event event) {
        String topic = event.getTopic();
        String id;
        if("user/delete".equals(topic)) {
            logger.debug("Received a User Delete Event");
            // The event is cast to ChariotResourceEvent to read its id and subject id; an Event of
            // another class on this topic would throw ClassCastException here, outside the try
            // block.
            ChariotResourceEvent<User> resourceEvent = (ChariotResourceEvent) event;
            id = ((ChariotResourceEvent) event).getId();
            try {
            	// Reads first so that a missing record is told apart from a delete failure. A null
            	// result is logged as an error, while NotFoundCirrusException is caught before the
            	// broader CirrusException and only logged at debug.
            	SessionSettings settings = trustedRead(id);
                if(settings != null) {
                	// The event's subject id is passed along with the record id; the returned
                	// settings are used only for the log line.
                	settings = trustedDelete(resourceEvent.getSubjectId(), id);
                    logger.debug("Successfully deleted Session Settings {}", settings);
                } else {
                    logger.error("Session Settings are null for User {}", id);
                }
            } catch(NotFoundCirrusException e) {
                logger.debug("Session Settings not found for User {}", id, e);
            } 
            catch (CirrusException e) {
                logger.error("Error deleting Session Settings for User {}", id, e);
            }
        } else if("user/create".equals(topic)){
        	logger.debug("Received a User Create Event");
            ChariotResourceEvent<User> resourceEvent = (ChariotResourceEvent) event;
            id = ((ChariotResourceEvent) event).getId();
            try {
            	// Builds the defaults for a new user: for event id u1 this stores username u1,
            	// accountId Chariot, an empty dashboards list and darkmode false, keyed by u1
            	// through getResourceIdField. A CirrusException from the create is logged and not
            	// rethrown, so nothing propagates out of handleEvent.
            	SessionSettings settings = trustedCreate(resourceEvent.getSubjectId(), id, new ResourceValue()
            			.addField("accountId", "Chariot")
            			.addField("username", id)
            			.addField("dashboards", new ArrayList<Map<String,Object>>())
            			.addField("darkmode", Boolean.FALSE));
                logger.debug("Successfully created Session Settings {}", settings);
            } 
            catch (CirrusException e) {
                logger.error("Error creating Session Settings for User {}", id, e);
            }
        } else {
            // Reached only for a topic not handled above; the event is logged and otherwise
            // ignored.
            logger.error("Unknown event topic {}", topic);
        }
    }
}
