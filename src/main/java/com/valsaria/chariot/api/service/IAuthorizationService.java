package com.valsaria.chariot.api.service;

import com.valsaria.chariot.mqtt.control.SubscribeReturnCode;
import com.valsaria.chariot.mqtt.control.SubscribeTopicFilter;

import java.util.List;

/**
 * This service API can be used by implementations of the INetworkBehavior service.
 * to authorize client subscribe and publish requests on MQTT topics.
 *
 */
public interface IAuthorizationService {

	/**
	 * This method should return a list of the read topic filters which the username/clientId
	 * may subscribe to. The list should match the same size/order of the provided
	 * list of topic filters.
	 *
	 * @param clientId The client ID requesting read authorization
	 * @param username The username requesting read authorization
	 * @param topicFilters The topic filters requiring read authorization (returned list should be 1:1)
	 * @return The list of subscription return codes
	 */
	List<SubscribeReturnCode> doReadCheck(String clientId, String username, List<SubscribeTopicFilter> topicFilters);

	/**
	 * This method should determine if the username/clientId is authorized to publish to a topic.
	 *
	 * @param clientId The client ID requesting publish authorization
	 * @param username The username requesting publish authorization
	 * @param topicName The topic to authorize
	 * @return The publish authorization flag
	 */
	boolean doWriteCheck(String clientId, String username, String topicName);

	/**
	 * Determine if authorization security is enabled.
	 *
	 * @return The authorization security enabled flag
	 */
	boolean isEnabled();
}
