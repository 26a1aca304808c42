/*
 * Keeps MQTT subscriptions and retained messages in one TopicTree behind ISubscriptionManager.
 * Subscriptions are added per client and filter, matched against a publish topic to find
 * subscribed clients, and removed one filter or a whole collection at a time. add and clearAll
 * pass errors to the caller, while the other methods log failures and return an empty collection
 * or carry on.
 */
package com.valsaria.chariot.server.impl;

import com.valsaria.chariot.mqtt.control.SubscribeTopicFilter;
import com.valsaria.chariot.mqtt.model.InternalMessage;
import com.valsaria.chariot.mqtt.topic.SubscribedClient;
import com.valsaria.chariot.mqtt.topic.TopicTree;
import com.valsaria.chariot.server.service.ISubscriptionManager;
import com.valsaria.chariot.common.topic.InvalidTopicException;
import com.valsaria.chariot.common.topic.PublishTopic;
import com.valsaria.chariot.common.topic.SubscriptionTopic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = ISubscriptionManager.class, immediate = true, property = {
        "type=default"
})
public class DefaultSubscriptionManager implements ISubscriptionManager {

    final static Logger logger = LoggerFactory.getLogger(DefaultSubscriptionManager.class);

    // The single tree holding both subscriptions and retained messages; calls on it are not
    // synchronized in this class.
    private final TopicTree subscriptionTree;

    public DefaultSubscriptionManager() {
        subscriptionTree = new TopicTree();
    }

    @Activate
    void activate() throws Exception {
        logger.debug("Default Subscription Manager ACTIVATED");
    }

    @Override
    public void add(String clientId, SubscribeTopicFilter filter) throws Exception {
        logger.debug("Adding subscription for client {} on topic {} with QoS {}", clientId, filter.getTopic(), filter.getQos());
        // The filter text is parsed into a SubscriptionTopic before addSubscription runs, so if
        // parsing throws, the exception reaches the caller and addSubscription is not called.
        subscriptionTree.addSubscription(new SubscriptionTopic(filter.getTopic()), clientId, filter.getQos());
    }

    @Override
    public Collection<InternalMessage> getRetainedMessages(SubscribeTopicFilter filter) {
        try {
            return subscriptionTree.getRetainedMessages(filter);
        } catch (InvalidTopicException e) {
            logger.error("Error getting retained messages for topic filter {}", filter.getTopic(), e);
            // An invalid filter yields an empty list, which callers cannot tell apart from a
            // filter with no retained messages.
            return new ArrayList<>();
        }
    }

    @Override
    public void updateRetainedMessage(InternalMessage message) {
        try {
            // Failures are logged and dropped, so the caller gets no signal that the retained
            // message was not updated.
            subscriptionTree.updateRetainedMessage(message);
        } catch (Exception e) {
            logger.error("Error updating retained messages for topic {}", message.getTopic(), e);
        }
    }

    @Override
    public Set<SubscribedClient> getSubscribedClients(String topic) {
        try {
            // The topic is parsed as a PublishTopic; an invalid topic and any other failure both
            // end in an empty set, meaning no recipients.
            return subscriptionTree.getClientMatches(new PublishTopic(topic));
        } catch (InvalidTopicException e) {
            logger.error("Error getting subscribed clients on invalid topic {}", topic, e);
        } catch (Exception e) {
            logger.error("Error getting subscribed clients on topic {}", topic, e);
        }
        return new HashSet<>();
    }

    @Override
    public void remove(String clientId, String filterTopic) {
        try {
            subscriptionTree.removeSubscription(clientId, filterTopic);
        } catch (Exception e) {
            logger.error("Error removing subscribed topic {} for client {}", filterTopic, clientId, e);
        }
    }

    @Override
    public void removeAll(String clientId, Collection<SubscribeTopicFilter> filters) {
        // Locks the caller's collection for the walk, so other code synchronizing on the same
        // collection cannot change it meanwhile; each filter's error is logged and the loop moves
        // on to the next filter.
        synchronized(filters) {
            logger.trace("Removing {} subscribed topic filters", filters.size());
            for (SubscribeTopicFilter filter : filters) {
                try {
                    subscriptionTree.removeSubscription(clientId, filter.getTopic());
                } catch (Exception e) {
                    logger.error("Error removing {} subscribed topics for client {}", filters.size(), clientId, e);
                }
            }
        }
    }

    @Override
    public void clearAll() {
        subscriptionTree.clearAll();
    }
}
