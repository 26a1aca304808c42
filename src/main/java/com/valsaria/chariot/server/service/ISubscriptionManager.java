/*
 * Declares a subscription registry keyed by client id. Filters are added one at a time (add may
 * throw), and removed singly or in bulk from a session's collection. They are matched to the
 * clients subscribed to a topic name and used to fetch retained messages, which are updated one
 * message at a time.
 */
package com.valsaria.chariot.server.service;

import com.valsaria.chariot.mqtt.control.SubscribeTopicFilter;
import com.valsaria.chariot.mqtt.model.InternalMessage;
import com.valsaria.chariot.mqtt.topic.SubscribedClient;

import java.util.Collection;
import java.util.Set;

public interface ISubscriptionManager {

    void add(String clientId, SubscribeTopicFilter topicFilter) throws Exception;

    void remove(String clientId, String topicFilter);

    void removeAll(String clientId,
            Collection<SubscribeTopicFilter> subscriptions);

    Set<SubscribedClient> getSubscribedClients(String topicName);

    Collection<InternalMessage> getRetainedMessages(
            SubscribeTopicFilter topicFilters);

    void updateRetainedMessage(InternalMessage message);

    void clearAll();

}
