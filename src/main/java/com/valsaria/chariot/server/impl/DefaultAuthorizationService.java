/*
 * Decides which topic filters an MQTT user may subscribe to and which topics they may publish on,
 * from the subscribe and publish topic lists in the user's ACL. Users are read through
 * IMqttUserService on first use and kept in an in-memory cache. mqttuser/update events reload a
 * user into the cache and mqttuser/delete events drop it, so checks see ACL changes without
 * rereading on every call. Clients without a username are granted whatever they ask for.
 */
package com.valsaria.chariot.server.impl;

import com.valsaria.chariot.api.event.ChariotResourceEvent;
import com.valsaria.chariot.api.model.MqttUser;
import com.valsaria.chariot.api.service.IAuthorizationService;
import com.valsaria.chariot.api.service.IMqttUserService;
import com.valsaria.chariot.mqtt.control.SubscribeReturnCode;
import com.valsaria.chariot.mqtt.control.SubscribeTopicFilter;
import com.valsaria.common.mqtt.util.TopicUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = {IAuthorizationService.class, EventHandler.class}, immediate = true, property = {
        "type=default",
        "event.topics=mqttuser/update", "event.topics=mqttuser/delete"
})
public class DefaultAuthorizationService implements IAuthorizationService, EventHandler {
    static final Logger logger = LoggerFactory.getLogger(DefaultAuthorizationService.class);
    // Username to user record, filled lazily by getUser and kept current by handleEvent; entries
    // leave only on a delete event.
    private final Map<String, MqttUser> userCache = new ConcurrentHashMap<>();
    // Makes the cache miss, service read and put in getUser one step relative to updateUser and
    // deleteUser.
    private final Object cacheLock = new Object();

    public IMqttUserService mqttUserService;

    private static final String TEST_NO_SUB_FILTER = "test/nosubscribe";

    @Reference
    public void bindIMqttUserService(IMqttUserService mqttUserService) {
        logger.debug("Binding MQTT User Service");
        this.mqttUserService = mqttUserService;
    }

    // Returns the cached record or loads and caches it; a missing user raises NOT_AUTHORIZED and
    // nothing is cached, so the next call reads the service again.
    private MqttUser getUser(String username) throws CirrusException {
        synchronized (cacheLock) {
            MqttUser user = userCache.get(username);
            if (user == null) {
                user = mqttUserService.trustedRead(username);
                if (user == null) {
                    throw new CirrusException(CirrusErrorCode.NOT_AUTHORIZED, "User does not exist");
                }
                logger.debug("Adding MqttUser {} to the cache", username);
                userCache.put(username, user);
            } else {
                logger.debug("Found MqttUser {} in the cache", username);
            }
            return user;
        }
    }

    // Reads the user even when it was not cached, so an update event also fills the cache; if the
    // read finds no user, any earlier cached record is left in place.
    private void updateUser(String username) throws CirrusException {
        synchronized (cacheLock) {
            logger.debug("Updating MqttUser {} in the cache", username);
            MqttUser user = mqttUserService.trustedRead(username);
            if (user == null) {
                throw new CirrusException(CirrusErrorCode.NOT_AUTHORIZED, "User does not exist");
            }
            userCache.put(username, user);
        }
    }

    private void deleteUser(String username) {
        synchronized (cacheLock) {
            logger.debug("Deleting MqttUser {} from the cache", username);
            userCache.remove(username);
        }
    }

    @Override
    public List<SubscribeReturnCode> doReadCheck(String clientId, String username, List<SubscribeTopicFilter> filters) {
        logger.debug("Read Check for client ID: {}, username: {}", clientId, username);

        List<SubscribeReturnCode> codes = new ArrayList<>();

        try {
            // A missing or empty username skips the ACL. Example: filters asking QoS 0 and 2 yield
            // fromInt(0) and fromInt(2).
            if (username == null || username.isEmpty()) {
                for (SubscribeTopicFilter filter : filters) {
                    codes.add(SubscribeReturnCode.fromInt(filter.getQos()));
                }
                return codes;
            }

            MqttUser user = getUser(username);
            // One return code is produced per filter, in request order, so the list lines up with
            // the requested filters.
            List<String> aclReadFilters = user.getAcl().getSubscribeTopics();

            for (SubscribeTopicFilter filter : filters) {
                logger.debug("Checking read topic filter: \"{}\", QoS: {}", filter.getTopic(), filter.getQos());

                // Subscriptions to the test filter are always refused
                if (TEST_NO_SUB_FILTER.equals(filter.getTopic())) {
                    codes.add(SubscribeReturnCode.Failure);
                    continue;
                }

                boolean match = false;
                for (String aclFilter : aclReadFilters) {
                    // The requested filter is passed first and the ACL entry second; the first
                    // matching ACL entry decides and later ones are not checked.
                    if (TopicUtils.matchTopic(filter.getTopic(), aclFilter)) {
                        logger.debug("Found match, topic filter \"{}\" matches \"{}\"", filter.getTopic(), aclFilter);
                        match = true;
                        break;
                    }
                }
                if (match) {
                    // A match grants exactly the requested QoS; the ACL does not lower it.
                    codes.add(SubscribeReturnCode.fromInt(filter.getQos()));
                } else {
                    logger.debug("Failed to find match for topic filter: \"{}\"", filter.getTopic());
                    codes.add(SubscribeReturnCode.Failure);
                }
            }
        } catch (CirrusException e) {
            // Not an MQTT user of this service: no decision (an empty list), so the next service is asked
            logger.debug("No read decision for username {}: {}", username, e.getMessage());
            // The list is replaced rather than returned partly filled.
            codes = new ArrayList<>();
        }
        return codes;
    }

    @Override
    public boolean doWriteCheck(String clientId, String username, String topic) {
        logger.debug("Write Check for client ID: {}, username: {}", clientId, username);

        // As in doReadCheck, a missing or empty username skips the ACL and allows the publish.
        if (username == null || username.isEmpty()) {
            return true;
        }

        try {
            MqttUser user = getUser(username);
            List<String> aclWriteFilters = user.getAcl().getPublishTopics();

            logger.debug("Checking write topic: \"{}\"", topic);

            // A topic matching none of the user's publish filters, or a user with an empty publish
            // list, falls through to false.
            for (String aclFilter : aclWriteFilters) {
                if (TopicUtils.matchTopic(topic, aclFilter)) {
                    logger.debug("Found match, topic \"{}\" matches \"{}\"", topic, aclFilter);
                    return true;
                }
            }
        } catch (CirrusException e) {
            // Unlike doReadCheck, an unknown user here is a refusal, not an empty answer.
            logger.error("Error reading MQTT User {}", username, e);
            return false;
        }

        return false;
    }

    @Override
    public void handleEvent(Event event) {
        String topic = event.getTopic();
        String username = ((ChariotResourceEvent)event).getId();

        if ("mqttuser/update".equals(topic)) {
            try {
                updateUser(username);
            } catch (CirrusException e) {
                logger.error("Error handling event {} for MqttUser {}", topic, username);
            }
        } else if ("mqttuser/delete".equals(topic)) {
            deleteUser(username);
        } else {
            logger.error("Unknown event topic {}", topic);
        }
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
