package com.valsaria.chariot.common.topic;

import com.valsaria.common.mqtt.util.TopicUtils;

/**
 * The Class PublishTopic.
 */
public class PublishTopic extends Topic {

	/**
	 * Instantiates a new publish topic.
	 *
	 * @param topic the topic
	 * @throws InvalidTopicException the invalid topic exception
	 */
	public PublishTopic(String topic) throws InvalidTopicException {
		super(topic);
	}

	/* (non-Javadoc)
	 * @see com.valsaria.chariot.common.topic.Topic#validate()
	 */
	@Override
	public void validate() throws InvalidTopicException {
		// This runs from the Topic constructor, so a topic that TopicUtils rejects never yields a
		// PublishTopic.
		if (!TopicUtils.isPublishTopicValid(getTopic())) {
			throw new InvalidTopicException("Invalid publish topic: " + getTopic());
		}
	}

}
