/*
 * Pairs a requested topic filter with what the broker granted for it: the granted QoS and whether
 * the topic is currently subscribed. Only the subscribed flag can change after construction.
 */
package com.valsaria.chariot.client;

import com.valsaria.chariot.mqtt.control.SubscribeTopicFilter;

/**
 * Encapsulates the state of a subscribed topic. Includes the status of the subscription and the requested subscribe topic
 */

public class SubscribeTopicState {

	private int grantedQos;
	private boolean isSubscribed;
	private SubscribeTopicFilter subscribeTopicFilter;
	
	public SubscribeTopicState(SubscribeTopicFilter subscribeTopicFilter) {
		this.subscribeTopicFilter = subscribeTopicFilter;
		// -1 marks that no QoS has been granted yet, as for topics loaded from a profile before
		// any subscribe has been sent.
		this.grantedQos = -1;
		this.isSubscribed = false;
	}
	
	public SubscribeTopicState(SubscribeTopicFilter subscribeTopicFilter, int grantedQos, boolean isSubscribed) {
		this.subscribeTopicFilter = subscribeTopicFilter;
		this.grantedQos = grantedQos;
		this.isSubscribed = isSubscribed;
	}
	
	public void setIsSubscribed(boolean subscribeState) {
		this.isSubscribed = subscribeState;
	}
	
	public int getGrantedQos() {
		return this.grantedQos;
	}
	
	public boolean getIsSubscribed() {
		return this.isSubscribed;
	}
	
	public SubscribeTopicFilter getSubscribeTopicFilter() {
		return this.subscribeTopicFilter;
	}
}
