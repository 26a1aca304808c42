package com.valsaria.common.mqtt.util;

/**
 * MQTT 3.1.1 topic rules. Levels are separated by "/"; empty levels count ("a//b" has three,
 * "/a" has two). "+" matches exactly one level, "#" matches any number of levels, including
 * none (so "a/#" matches "a"). Wildcards are allowed only in topic filters: "+" must fill a
 * whole level and "#" must be the last level.
 */
public class TopicUtils {

	public static final String TOPIC_SEPARATOR = "/";
	public static final String WILDCARD_SINGLE = "+";
	public static final String WILDCARD_MULTI = "#";

	private TopicUtils() {
	}

	/**
	 * A topic name to publish on: at least one character, no wildcard and no null character.
	 */
	public static boolean isPublishTopicValid(String topic) {
		if (topic == null || topic.isEmpty() || topic.indexOf('\u0000') >= 0) {
			return false;
		}
		return topic.indexOf('+') < 0 && topic.indexOf('#') < 0;
	}

	/**
	 * A topic filter to subscribe with: at least one character, no null character, "+" only as
	 * a whole level and "#" only as the whole last level.
	 */
	public static boolean isSubscriptionTopicValid(String topic) {
		if (topic == null || topic.isEmpty() || topic.indexOf('\u0000') >= 0) {
			return false;
		}
		String[] levels = split(topic);
		for (int i = 0; i < levels.length; i++) {
			String level = levels[i];
			if (level.indexOf('#') >= 0 && (!WILDCARD_MULTI.equals(level) || i != levels.length - 1)) {
				return false;
			}
			if (level.indexOf('+') >= 0 && !WILDCARD_SINGLE.equals(level)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Whether every topic that topic stands for is matched by filter. For a plain topic name this
	 * is the usual subscription match ("a/b/c" matches "a/+/c" and "a/#"); a topic that is itself
	 * a filter matches only a filter at least as wide ("a/+" matches "a/#", "a/#" does not match
	 * "a/+"). Both are expected to be valid.
	 */
	public static boolean matchTopic(String topic, String filter) {
		String[] topicLevels = split(topic);
		String[] filterLevels = split(filter);

		for (int i = 0; i < filterLevels.length; i++) {
			String filterLevel = filterLevels[i];
			if (WILDCARD_MULTI.equals(filterLevel)) {
				return true;
			}
			if (i >= topicLevels.length) {
				return false;
			}
			String topicLevel = topicLevels[i];
			if (WILDCARD_SINGLE.equals(filterLevel)) {
				if (WILDCARD_MULTI.equals(topicLevel)) {
					return false;
				}
			} else if (!filterLevel.equals(topicLevel)) {
				return false;
			}
		}
		return topicLevels.length == filterLevels.length;
	}

	/**
	 * @return the number of levels, that is the number of separators plus one
	 */
	public static long countLevels(String topic) {
		return topic.chars().filter(c -> c == '/').count() + 1;
	}

	/**
	 * Splits on every separator and keeps empty levels, trailing ones included.
	 */
	private static String[] split(String topic) {
		return topic.split(TOPIC_SEPARATOR, -1);
	}
}
