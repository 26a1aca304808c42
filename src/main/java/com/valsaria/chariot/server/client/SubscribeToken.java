/*
 * Holds the topic filters of a subscribe request and a list of subscribe return codes, extending
 * MqttToken; both lists are plain fields set and read without checks.
 */
package com.valsaria.chariot.server.client;

import com.valsaria.chariot.mqtt.control.SubscribeReturnCode;
import com.valsaria.chariot.mqtt.control.SubscribeTopicFilter;

import java.util.List;

public class SubscribeToken extends MqttToken {

	private List<SubscribeTopicFilter> topicFilters;
	private List<SubscribeReturnCode> returnCodes;
	
	public List<SubscribeTopicFilter> getTopicFilters() {
		return topicFilters;
	}
	public void setTopicFilters(List<SubscribeTopicFilter> topicFilters) {
		this.topicFilters = topicFilters;
	}
	public List<SubscribeReturnCode> getReturnCodes() {
		return returnCodes;
	}
	public void setReturnCodes(List<SubscribeReturnCode> returnCodes) {
		this.returnCodes = returnCodes;
	}
}
