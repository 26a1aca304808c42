package com.valsaria.chariot.mqtt.topic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsaria.common.mqtt.util.TopicUtils;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * The MQTT 3.1.1 topic name and topic filter rules of TopicUtils.
 */
class TopicUtilsTest {

	@Nested
	class FilterValidity {

		@Test
		void multiLevelWildcardAloneOrAsLastLevel() {
			assertTrue(TopicUtils.isSubscriptionTopicValid("#"));
			assertTrue(TopicUtils.isSubscriptionTopicValid("a/#"));
			assertTrue(TopicUtils.isSubscriptionTopicValid("/#"));
		}

		@Test
		void multiLevelWildcardNotLastIsInvalid() {
			assertFalse(TopicUtils.isSubscriptionTopicValid("a/#/b"));
			assertFalse(TopicUtils.isSubscriptionTopicValid("#/a"));
		}

		@Test
		void multiLevelWildcardSharingALevelIsInvalid() {
			assertFalse(TopicUtils.isSubscriptionTopicValid("a#"));
			assertFalse(TopicUtils.isSubscriptionTopicValid("a/b#"));
		}

		@Test
		void singleLevelWildcardMustFillItsLevel() {
			assertTrue(TopicUtils.isSubscriptionTopicValid("+"));
			assertTrue(TopicUtils.isSubscriptionTopicValid("+/a/+"));
			assertTrue(TopicUtils.isSubscriptionTopicValid("a/+/#"));
			assertFalse(TopicUtils.isSubscriptionTopicValid("a/b+"));
			assertFalse(TopicUtils.isSubscriptionTopicValid("a/++"));
		}

		@Test
		void emptyOrNullCharacterIsInvalid() {
			assertFalse(TopicUtils.isSubscriptionTopicValid(""));
			assertFalse(TopicUtils.isSubscriptionTopicValid("a/\u0000"));
		}
	}

	@Nested
	class TopicNameValidity {

		@Test
		void wildcardsAreInvalidInTopicNames() {
			assertFalse(TopicUtils.isPublishTopicValid("a/+"));
			assertFalse(TopicUtils.isPublishTopicValid("a/#"));
		}

		@Test
		void emptyLevelsAreValid() {
			assertTrue(TopicUtils.isPublishTopicValid("/a//b/"));
		}

		@Test
		void emptyOrNullCharacterIsInvalid() {
			assertFalse(TopicUtils.isPublishTopicValid(""));
			assertFalse(TopicUtils.isPublishTopicValid("a\u0000b"));
		}
	}

	@Nested
	class Matching {

		@Test
		void exactFilterMatchesOnlyThatTopic() {
			assertTrue(TopicUtils.matchTopic("a/b", "a/b"));
			assertFalse(TopicUtils.matchTopic("a/b/c", "a/b"));
			assertFalse(TopicUtils.matchTopic("a", "a/b"));
			assertFalse(TopicUtils.matchTopic("A/b", "a/b"));
		}

		@Test
		void singleLevelWildcardMatchesExactlyOneLevel() {
			assertTrue(TopicUtils.matchTopic("a/b/c", "a/+/c"));
			assertTrue(TopicUtils.matchTopic("a//c", "a/+/c"));
			assertFalse(TopicUtils.matchTopic("a/b/x/c", "a/+/c"));
			assertFalse(TopicUtils.matchTopic("a/c", "a/+/c"));
		}

		@Test
		void multiLevelWildcardMatchesAnyDepthAndTheParent() {
			assertTrue(TopicUtils.matchTopic("a", "a/#"));
			assertTrue(TopicUtils.matchTopic("a/b", "a/#"));
			assertTrue(TopicUtils.matchTopic("a/b/c/d", "a/#"));
			assertTrue(TopicUtils.matchTopic("x/y", "#"));
			assertFalse(TopicUtils.matchTopic("b/a", "a/#"));
		}

		@Test
		void filterMatchesOnlyAFilterAtLeastAsWide() {
			assertTrue(TopicUtils.matchTopic("a/+", "a/#"));
			assertTrue(TopicUtils.matchTopic("a/+", "+/+"));
			assertTrue(TopicUtils.matchTopic("a/#", "#"));
			assertFalse(TopicUtils.matchTopic("a/#", "a/+"));
			assertFalse(TopicUtils.matchTopic("+/b", "a/+"));
		}

		@Test
		void countsLevels() {
			assertEquals(1, TopicUtils.countLevels("a"));
			assertEquals(3, TopicUtils.countLevels("a/b/c"));
			assertEquals(2, TopicUtils.countLevels("/a"));
		}
	}
}
