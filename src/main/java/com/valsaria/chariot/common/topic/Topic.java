package com.valsaria.chariot.common.topic;

/**
 * The Class Topic.
 */
public abstract class Topic {

	/** The Constant TOPIC_SEPARATOR. */
	public static final String TOPIC_SEPARATOR = "/";

	/** The Constant TOKEN_WILDCARD_SINGLE. */
	public static final String TOKEN_WILDCARD_SINGLE = "+";

	/** The Constant TOKEN_WILDCARD_MULTI. */
	public static final String TOKEN_WILDCARD_MULTI = "#";

	/** The Constant TOKEN_SYS. */
	public static final String TOKEN_SYS = "$";

	/** The topic. */
	private final String topic;

	/** The topic tokens. */
	private final String[] topicTokens;

	/**
	 * Instantiates a new topic.
	 *
	 * @param topic the topic
	 * @throws InvalidTopicException the invalid topic exception
	 */
	public Topic(String topic) throws InvalidTopicException {
		this.topic = topic;
		// Tokens are set before validate runs, so overrides can use both fields.
		this.topicTokens = splitTopic(topic);

		// validate is overridable and runs from this constructor, before any subclass constructor
		// body.
		validate();
	}

	/**
	 * Gets the topic.
	 *
	 * @return the topic
	 */
	public String getTopic() {
		return topic;
	}

	/**
	 * Gets the topic tokens.
	 *
	 * @return the topic tokens
	 */
	public String[] getTopicTokens() {
		return topicTokens;
	}

	/**
	 * Split topic.
	 *
	 * @param topic the topic
	 * @return the string[]
	 */
	public static String[] splitTopic(String topic) {
		// split takes a regex and drops trailing empty strings. "a/b/" gives [a, b], "/a" gives
		// ["", a], and "/" gives an empty array.
		return topic.split(TOPIC_SEPARATOR);
	}

	/**
	 * Validate.
	 *
	 * @throws InvalidTopicException the invalid topic exception
	 */
	public abstract void validate() throws InvalidTopicException;

}
