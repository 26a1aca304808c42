/*
 * Wraps one MQTT client built from a client profile and offers connect, subscribe, unsubscribe,
 * publish and disconnect as blocking calls that wait on the client's async tokens for up to its
 * timeout. Subscription state lives in an insertion-ordered map keyed by topic string. Connect
 * seeds the map from the profile, subscribe and unsubscribe update it, and the whole list goes
 * back to the owning callback to be saved whenever it changes. The class also serves as the MQTT
 * client's callback and forwards each event to that same Client.ClientCallbackImpl. Subscribing
 * needs a connected client, so connect must come first.
 */
package com.valsaria.chariot.client.impl;

import com.valsaria.chariot.api.model.ClientProfile;
import com.valsaria.chariot.client.ConnectResponse;
import com.valsaria.chariot.client.DisconnectMessage;
import com.valsaria.chariot.client.DisconnectResponse;
import com.valsaria.chariot.client.IManagedClient;
import com.valsaria.chariot.client.SubscribeTopicState;
import com.valsaria.chariot.mqtt.control.SubscribeReturnCode;
import com.valsaria.chariot.mqtt.control.SubscribeTopicFilter;
import com.valsaria.chariot.server.client.ConnectToken;
import com.valsaria.chariot.server.client.MqttClientCallback;
import com.valsaria.chariot.server.client.MqttClientImpl;
import com.valsaria.chariot.server.client.MqttException;
import com.valsaria.chariot.server.client.MqttMessage;
import com.valsaria.chariot.server.client.MqttToken;
import com.valsaria.chariot.server.client.SubscribeToken;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.common.util.exception.InternalErrorCirrusException;
import com.valsaria.common.util.exception.InvalidArgumentCirrusException;
import com.valsaria.common.util.exception.NotFoundCirrusException;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jackson writes the properties from getClientId, getServerId, isConnected and
 * getSubscriptionTopics in this order; "connected" is the name taken from isConnected.
 */
@JsonPropertyOrder({ "clientId", "serverId", "connected", "subscriptionTopics" })
public class ManagedClient implements IManagedClient, MqttClientCallback {
    static final Logger logger = LoggerFactory.getLogger(ManagedClient.class);

    private String clientId;
    private String serverId;
    private MqttClientImpl client;
    private ClientProfile clientProfile;
    private Client.ClientCallbackImpl callback;
    // Keyed by topic string. A LinkedHashMap keeps first-insertion order, and that is the order of
    // the list passed to saveSubscribeTopics; putting an existing topic again replaces its state
    // but keeps its place.
    private Map<String, SubscribeTopicState> subscribeTopicStateMap = new LinkedHashMap<>();

    // Empty username or password strings go to the MQTT client as null, so an empty profile value
    // means no credential. The client gets this object as its callback, which routes its events
    // through the methods below.
    private ManagedClient(ClientProfile profile, Client.ClientCallbackImpl callback) {
        this.clientId = profile.getClientId();
        this.serverId = profile.getName();
        this.clientProfile = profile;
        this.callback = callback;
        String username = profile.getUsername() != null && !profile.getUsername().isEmpty() ? profile.getUsername() : null;
        String password = profile.getPassword() != null && !profile.getPassword().isEmpty() ? profile.getPassword() : null;
        this.client = new MqttClientImpl(
            clientId,
            profile.getName(),
            profile.getAddress(),
            profile.getPort(),
            username,
            password,
            profile.getCleanSession(),
            profile.getKeepAlive(),
            this,
            profile.getLwtFlag(),
            profile.getLwtTopic(),
            profile.getLwtPayload().getBytes(StandardCharsets.UTF_8),
            profile.getLwtQos(),
            false);

        // When TLS is requested the flag is set before the SSL context. If the JVM default context
        // cannot be obtained, the error is only logged and the client is still built with TLS
        // turned on.
        if (profile.getUseTls() == true) {
            logger.info("Using TLS: for connection [{}:{}]", clientId, serverId);
            this.client.setUseTls(true);
            
			// Failing to obtain the default SSL context is logged without stopping creation of the client.
            try {
            	this.client.setSSLContext(SSLContext.getDefault());
            } catch (Exception e) {
            	logger.error("Failed to set SSL context", e);
            }
            
        }
    }

    public static ManagedClient createManagedClient(ClientProfile clientProfile, Client.ClientCallbackImpl callback) {
        return new ManagedClient(clientProfile, callback);
    }

    // Returns a response instead of throwing. A client that is already connected reports success
    // without connecting again and without reseeding the subscription map. Otherwise it starts an
    // async connect and blocks for up to the client timeout in milliseconds.
    public ConnectResponse connect() {
        if (this.client.isConnected()) {
            return new ConnectResponse(true, "Already connected", this);
        }
        else {
            try {
                ConnectToken token = client.connectAsync();
                token.get(client.getClientTimeout(), TimeUnit.MILLISECONDS);

                // Runs once the wait returns, whatever the return code, so a refused connect still
                // seeds the map. Success is decided only afterwards, from the token.
                populateSubscribeStateCache();

                return ConnectResponse.fromConnectToken(token, this);

            } catch (MqttException e) {
            	logger.warn("Mqtt Connect Error: {}", e.getMessage());
            	return new ConnectResponse(false, e.getMessage(), null);
            } catch (Exception e) {
                logger.error("Connect Error: {}", e.toString(), e);
                return new ConnectResponse(false, "Error connecting to '" + this.serverId + "'", null);
            }
        }
    }

    // Puts a fresh unsubscribed state with QoS -1 for each topic in the profile, replacing any
    // existing state for the same topic string. A null list only logs a warning and leaves the map
    // as it was.
    private void populateSubscribeStateCache() {
        // Adds all subscribed topics from the clientProfile into the local client
        List<SubscribeTopicFilter> topics = clientProfile.getSubscribeTopicList();
        if (topics != null) {
            topics.forEach(topic -> subscribeTopicStateMap.put(topic.getTopic(), new SubscribeTopicState(topic)));
        } else
            logger.warn("[{}:{}] Error deserializing subscribe topics", this.clientId, this.serverId);
    }

    // Requires a connected client and otherwise throws InvalidArgumentCirrusException without
    // contacting the broker. It sends one topic with its requested QoS and blocks for up to the
    // client timeout.
    public SubscribeTopicState subscribe(SubscribeTopicFilter subscribeTopicFilter) throws CirrusException {
        if (!this.client.isConnected()) {
            throw new InvalidArgumentCirrusException("Client is not connected");
        } else {
            // Issue the actual subscribe to the broker
            try {
            	// This always sends a single topic to subscribe to which means that
            	// there will only be a single return code
                SubscribeToken token = client.subscribeAsync(subscribeTopicFilter.getTopic(), subscribeTopicFilter.getQos());
                token.get(client.getClientTimeout(), TimeUnit.MILLISECONDS);

                List<SubscribeTopicFilter> topicFilters = token.getTopicFilters();
                List<SubscribeReturnCode> returnCodes = token.getReturnCodes();

                // Index 0 is the only entry because one topic was sent. The map key comes from the
                // token's filter, while the stored state keeps the caller's filter. For example, a
                // return code whose toInt is 1 stores grantedQos 1 with subscribed true, while the
                // Failure code stores subscribed false but still keeps the topic.
                String topicFilter = topicFilters.get(0).getTopic();
                int grantedQos = returnCodes.get(0).toInt();
                SubscribeTopicState subTopicState = new SubscribeTopicState(subscribeTopicFilter, grantedQos, (grantedQos != SubscribeReturnCode.Failure.toInt()));
                subscribeTopicStateMap.put(topicFilter, subTopicState);

                // Save the subscribed topics through the callback
                saveSubscribeTopics();

                // The list has been saved after every subscribe that reaches this point, even a
                // refused one, since the entry stays in the map either way.
                return subTopicState;
            } catch (MqttException e) {
                logger.warn("Mqtt Subscribe Error: {}", e.getMessage());
                throw new InternalErrorCirrusException(e);
            } catch (Exception e) {
                logger.error("Subscribe Error: {}", e.toString());
                throw new InternalErrorCirrusException(e);
            }
        }
    }

    // Sends the filters of all map entries, subscribed or not, so a topic unsubscribed without
    // delete stays in the saved list. The list follows the map's insertion order.
    private void saveSubscribeTopics() throws CirrusException {
        // Pack subscribeTopicStateMap into a list of topic filters to be saved
        List<SubscribeTopicFilter> subTopicList = new ArrayList<SubscribeTopicFilter>();
        subscribeTopicStateMap.values().forEach(subTopicState -> subTopicList.add(subTopicState.getSubscribeTopicFilter()));
        callback.saveSubscribeTopics(subTopicList, this.serverId);
    }

    // Only topics already in the map can be unsubscribed; any other topic raises
    // NotFoundCirrusException. delete decides whether the topic is only marked unsubscribed or is
    // also removed from the map and from the saved list.
    public SubscribeTopicState unsubscribe(String topic, boolean delete) throws CirrusException {

        SubscribeTopicState subscribeTopicState = subscribeTopicStateMap.get(topic);

        if (subscribeTopicState != null) {
            try {
                client.unsubscribe(topic);
                // The state is marked unsubscribed only after the broker call returns without
                // throwing.
                subscribeTopicStateMap.get(topic).setIsSubscribed(false);
                
                if (delete == true) {
                	subscribeTopicStateMap.remove(topic);
                	saveSubscribeTopics();
                }
                
                // With delete set, the entry was removed just above, so null is returned. Without
                // it, the same state object is returned with subscribed false.
                return subscribeTopicStateMap.get(topic);
            } catch (MqttException e) {
            	logger.warn("Mqtt Unsubscribe Error: {}", e.getMessage());
            	// MQTT errors keep their message, while any other exception becomes an
            	// InternalErrorCirrusException with no message.
            	throw new InternalErrorCirrusException(e.getMessage());
            } catch (Exception e) {
                logger.error("Unsubscribe Error: {}", e.toString());
                throw new InternalErrorCirrusException();
            }
        } else {
            throw new NotFoundCirrusException("'" + topic + "' is not part of your subscription list");
        }
    }

    // Does not check the connection first. The result is the boolean that the publish token yields
    // within the client timeout; any caught exception becomes an InternalErrorCirrusException.
    public boolean publish(MqttMessage message) throws CirrusException {
        boolean success = false;
        try {
            MqttToken token = client.publishAsync(message);
            success = token.get(client.getClientTimeout(), TimeUnit.MILLISECONDS);
        } catch (MqttException e) {
        	logger.warn("Mqtt Publish Error: {}", e.getMessage());
            throw new InternalErrorCirrusException(e.getMessage());
        } catch (Exception e) {
            logger.error("Publish Error: {}", e.toString());
            throw new InternalErrorCirrusException();
        }
        return success;
    }

    // The response starts as a success. A graceful disconnect bounded by the client timeout is
    // tried first, and disconnectNow is the fallback when it throws. Success turns false only when
    // both attempts fail.
    public DisconnectResponse disconnect() {
        DisconnectResponse response = new DisconnectResponse(clientId, serverId, true);

        try {
            client.disconnect(client.getClientTimeout());

            // Message: Successfully closed connection
            response.setMessage(DisconnectMessage.SUCCESS);
        } catch (Exception e) {
            try {
                client.disconnectNow();

                // Message: Forcefully closed connection
                response.setMessage(DisconnectMessage.FORCED);
            } catch (Exception e1) {
                logger.error("[{}:{}] Error disconnecting client: {}", this.clientId, this.serverId, e);

                // Message: Error closing connection
                response.setMessage(DisconnectMessage.ERROR);
                response.setSuccess(false);
            }
        }
        
        // Notify the callback that the disconnect is complete
        this.callback.disconnectComplete(this.clientId, this.serverId);

        // By this point the callback has been told the disconnect is complete in all three
        // outcomes, even when success is false.
        return response;
    }

    // The MQTT client event methods forward unchanged to the owning callback; they are how
    // connect, loss, message and subscribe events reach it.
    @Override
    public void connectComplete(String clientId, String serverId, boolean reconnect) {
        callback.connectComplete(clientId, serverId, reconnect);
    }

    @Override
    public void connectFailed(String clientId, String serverId, String message) {
        callback.connectFailed(clientId, serverId, message);
    }

    @Override
    public void connectionLost(Throwable cause) {
       callback.connectionLost(cause);
    }

    @Override
    public void messageArrived(MqttMessage message) throws Exception {
        callback.messageArrived(message);
    }

    @Override
    public void subscribeComplete(List<SubscribeTopicFilter> topicFilters, List<SubscribeReturnCode> returnCodes) {
    	// subscribeComplete is the only forwarding method that logs, at trace level, before it
    	// forwards.
    	logger.trace("[{}:{}] Subscribe complete: {}", this.clientId, this.serverId, topicFilters.toString());
        callback.subscribeComplete(topicFilters, returnCodes);
    }

    // Serialized as "connected"; false when no client object exists.
    public boolean isConnected() {
        return client != null ? client.isConnected() : false;
    }

    public String getClientId() {
        return clientId;
    }

    public String getServerId() {
        return serverId;
    }

    // Returns the map's live values view rather than a copy, in insertion order, so later
    // subscribe and unsubscribe calls show through it.
    public Collection<SubscribeTopicState> getSubscriptionTopics() {
        return subscribeTopicStateMap.values();
    }
    
}
