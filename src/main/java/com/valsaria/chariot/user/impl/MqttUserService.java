/*
 * Serves MQTT user accounts under /mqttusers with the generic authorized resource handling from
 * its base class. The component needs a configuration under its PID before it starts. activate and
 * modified copy the hashing algorithm, salt size, hash iterations and encrypted property names
 * from that configuration into the base class, and activate then registers the domain permissions.
 * Queries are filtered through MqttUserFilter, ACL topics are checked in validateResource, and
 * accounts are keyed by username.
 */
package com.valsaria.chariot.user.impl;

import com.valsaria.chariot.api.model.MqttUser;
import com.valsaria.chariot.api.model.PersistedResource;
import com.valsaria.chariot.api.model.RequiredField;
import com.valsaria.chariot.api.model.ResourceFilterParams;
import com.valsaria.chariot.api.model.filter.ResourceFilter;
import com.valsaria.chariot.api.service.AbstractAuthorizedService;
import com.valsaria.chariot.api.service.IChariotRequestHandler;
import com.valsaria.chariot.api.service.IMqttUserService;
import com.valsaria.chariot.api.service.IPermissionService;
import com.valsaria.chariot.api.service.IPersistenceService;
import com.valsaria.chariot.common.model.Algorithm;
import com.valsaria.chariot.common.util.SystemUtils;
import com.valsaria.chariot.user.MqttUserServiceConfiguration;
import com.valsaria.common.mqtt.util.TopicUtils;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.common.util.exception.InvalidArgumentCirrusException;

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
 * REQUIRE keeps the component inactive until a configuration for this PID exists, so activate
 * receives those configured properties.
 */
@Component(
        immediate = true,
        configurationPolicy = ConfigurationPolicy.REQUIRE,
        service = { IMqttUserService.class, IChariotRequestHandler.class },
        name = MqttUserService.PID,
        configurationPid = MqttUserService.PID
        )
public class MqttUserService extends AbstractAuthorizedService<MqttUser> implements IMqttUserService {

    final static Logger logger = LoggerFactory.getLogger(MqttUserService.class);
    
    final static String PID = "com.valsaria.chariot.mqttuser";
    
    private static final String PATTERN = "/mqttusers";
    
    private static final String DOMAIN = "mqttuser";
    
    // Built once in the static block and returned as is by getPropertyFilters.
    private static final Map<String,Set<String>> PROP_FILTERS = new HashMap<>();
    static {
        PROP_FILTERS.put("mqttuserFilter", new HashSet<>(Arrays.asList("accountId", "id", "meta", "password")));
    }
    
    // Returned by getRequiredFields; username is also the id field from getResourceIdField.
    private static final Set<RequiredField> REQUIRED_FIELDS = new HashSet<>(Arrays.asList(
            new RequiredField("username", false),
            new RequiredField("password", false),
            new RequiredField("acl", false)
    ));

    // Assigned by the bind methods below and read through getPersistenceService and in activate.
    public IPersistenceService persistenceService;
    public IPermissionService permissionService;

    @Reference
    public EventAdmin eventAdmin;

    public MqttUserService() {
        super(DOMAIN);
    }
    
    // Binds only the persistence service registered with the name default, before activate runs.
    @Reference(target="(name=default)")
    public void bindIPersistenceService(IPersistenceService service) {
        logger.debug("Binding Persistence Service [{}]", service.getName());
        this.persistenceService = service;
    }

    @Reference
    public void bindIPermissionService(IPermissionService service) {
        logger.debug("Binding Permission Service");
        this.permissionService = service;
    }
    
    @Override
    protected EventAdmin getEventAdmin() {
        return eventAdmin;
    }
    
    // Settings are pushed into the base class before permissions are registered. Only an
    // IOException from reading the configuration is caught, leading to SystemUtils.stopFramework;
    // any other exception, for instance from permission registration, leaves activate.
    @Activate
    void activate(final Map<String,Object> properties) throws Exception {
        logger.debug("Mqtt User Service ACTIVATED");
        try {
            MqttUserServiceConfiguration config = MqttUserServiceConfiguration.fromProperties(properties);
            // Algorithm.fromString converts the configured algorithm name into an Algorithm before
            // it is set.
            setAlgorithm(Algorithm.fromString(config.getAlgorithm()));
            logger.trace("Algorithm: " + config.getAlgorithm());
            setSaltSize(config.getSaltSize());
            logger.trace("Salt Size: " + config.getSaltSize());
            setHashIterations(config.getHashIterations());
            logger.trace("Hash iterations: " + config.getHashIterations());
            setEncryptedProperties(config.getEncryptedProperties());
            logger.trace("Encrypted properties: " + Arrays.toString(config.getEncryptedProperties()));

            // Logs each encrypted property name at trace level; the array is iterated directly, so
            // it must be non-null here.
            for(String encPass : config.getEncryptedProperties()) {
                logger.trace("  property: {}", encPass);
            }
            
            permissionService.registerPermissions(DOMAIN, getPermissionList());
        } catch(IOException e) {
            logger.error("An error occured while activating component {}", PID, e);
            SystemUtils.stopFramework();
        }
    }

    // Reapplies the same four settings as activate while the component stays active; permissions
    // are not registered again.
    @Modified
    void modified(final Map<String,Object> properties) throws Exception {
        logger.debug("Mqtt User Service MODIFIED");
        try {
            MqttUserServiceConfiguration config = MqttUserServiceConfiguration.fromProperties(properties);
            setAlgorithm(Algorithm.fromString(config.getAlgorithm()));
            setSaltSize(config.getSaltSize());
            setHashIterations(config.getHashIterations());
            setEncryptedProperties(config.getEncryptedProperties());
        } catch(IOException e) {
            logger.error("An error occured while modifying component {}", PID, e);
            SystemUtils.stopFramework();
        }
    }

    @Deactivate
    void deactivate() {
        logger.debug("Mqtt User Service DEACTIVATED");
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
    protected IPersistenceService getPersistenceService() {
        return persistenceService;
    }

    @Override
    protected String getResourceType() {
        return "mqttuser";
    }

    @Override
    protected String getResourceIdField() {
        return "username";
    }

    @Override
    protected MqttUser fromPersistedResource(PersistedResource<String> source) {
        return MqttUser.fromPersistedResource(source);
    }

    @Override
    protected MqttUser newInstance(Map<String, Object> resource) {
        return new MqttUser(resource);
    }

    // Covers /mqttusers and the paths below it.
    @Override
    public List<String> getPatterns() {
        return Arrays.asList(PATTERN, PATTERN + "/*");
    }

    @Override
    public String getAlias() {
        return DOMAIN;
    }
    
    // Delegates to MqttUserFilter, so an unknown filter name surfaces as
    // InvalidArgumentCirrusException.
    @Override
    protected ResourceFilter<MqttUser> getFilter(ResourceFilterParams params) throws CirrusException {
        return MqttUserFilter.getFilter(params.getName(), params.getMatch());
    }

    @Override
    protected void onDelete(String mqttUserId) {
        // Nothing to do
    }

    @Override
    protected void onUpdate(String mqttUserId, Map<String, Object> props) throws CirrusException {
        // Nothing to do
    }

    // Checks the ACL topic lists in the resource map, the same way whether isNew is true or false.
    // A missing or null acl, or a missing or null list, skips that check. Each topic must pass
    // TopicUtils.isSubscriptionTopicValid, and the first one that fails throws
    // InvalidArgumentCirrusException naming it. An acl that is not a map, or a list holding
    // non-strings, fails with ClassCastException instead.
    @SuppressWarnings("unchecked")
    @Override
    protected void validateResource(Map<String, Object> resource, boolean isNew) throws CirrusException {
        if(resource.containsKey("acl")) {
            Map<String, Object> acl = (Map<String, Object>) resource.get("acl");
            if(acl != null) {
                if(acl.containsKey("publishTopics")) {
                    // Publish topics go through the same TopicUtils check as subscribe topics;
                    // only the message prefix differs.
                    List<String> publishTopics = (List<String>) acl.get("publishTopics");
                    if(publishTopics != null)
                        for(String topic : publishTopics) {
                            if(!TopicUtils.isSubscriptionTopicValid(topic)) {
                                throw new InvalidArgumentCirrusException(StringUtils.join(new String[]{"Invalid publish ACL topic: ", topic}));
                            }
                        }
                }
                if(acl.containsKey("subscribeTopics")) {
                    List<String> subscribeTopics = (List<String>) acl.get("subscribeTopics");
                    if(subscribeTopics != null)
                        for(String topic : subscribeTopics) {
                            if(!TopicUtils.isSubscriptionTopicValid(topic)) {
                                throw new InvalidArgumentCirrusException(StringUtils.join(new String[]{"Invalid subscribe ACL filter: ", topic}));
                            }
                        }
                }
            }
        }
    }
}
