package com.valsaria.chariot.common.topic;

import com.valsaria.common.mqtt.util.TopicUtils;

/**
 * The Class SubscriptionTopic.
 */
public class SubscriptionTopic extends Topic {

	/**
	 * Instantiates a new subscription topic.
	 *
	 * @param topic the topic
	 * @throws InvalidTopicException the invalid topic exception
	 */
	public SubscriptionTopic(String topic) throws InvalidTopicException {
		super(topic);
	}

	/* (non-Javadoc)
	 * @see com.valsaria.chariot.common.topic.Topic#validate()
	 */
	@Override
	public void validate() throws InvalidTopicException {
		// This runs from the Topic constructor, so a filter that TopicUtils rejects never yields a
		// SubscriptionTopic.
		if (!TopicUtils.isSubscriptionTopicValid(getTopic())) {
			throw new InvalidTopicException("Invalid subscription topic: " + getTopic());
		}
	}

}
