/*
 * Checks how TopicTree matches subscriptions and looks up retained messages under the MQTT
 * wildcard rules, using a fresh tree for every test. Subscriptions go in through addSubscription
 * and removeSubscription and are queried with getClientMatches. Retained messages are stored
 * through updateRetainedMessage and read back with getRetainedMessages. The helpers reduce results
 * to sorted sets of client ids or topics, so assertions ignore order and duplicates. Malformed
 * filters and wildcard topic names must raise InvalidTopicException.
 */
package com.valsaria.chariot.mqtt.topic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valsaria.chariot.common.topic.InvalidTopicException;
import com.valsaria.chariot.common.topic.PublishTopic;
import com.valsaria.chariot.common.topic.SubscriptionTopic;
import com.valsaria.chariot.mqtt.control.ControlPacketTypeFlags;
import com.valsaria.chariot.mqtt.control.Publish;
import com.valsaria.chariot.mqtt.control.SubscribeTopicFilter;
import com.valsaria.chariot.mqtt.model.InternalMessage;
import com.valsaria.chariot.mqtt.model.PublishContext;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * Subscription matching and retained-message lookup of TopicTree under the topic filter rules.
 */
class TopicTreeTest {

	private TopicTree tree;

	@BeforeEach
	void setUp() {
		// A new tree per test keeps subscriptions and retained messages from carrying over between
		// tests.
		tree = new TopicTree();
	}

	private void subscribe(String filter, String clientId) throws Exception {
		// Every subscription made here is granted QoS 1; only grantedQosIsKept uses another value.
		tree.addSubscription(new SubscriptionTopic(filter), clientId, 1);
	}

	/** Client ids subscribed to something that matches the topic. */
	private Set<String> matches(String topic) throws Exception {
		// Collecting into a TreeSet lets the result compare equal to Set.of regardless of the
		// order the tree returns matches in.
		return tree.getClientMatches(new PublishTopic(topic)).stream()
				.map(SubscribedClient::getClientId).collect(Collectors.toCollection(TreeSet::new));
	}

	private void retain(String topic, String payload) throws Exception {
		Publish publish = new Publish(new ControlPacketTypeFlags(false, true, 0), topic,
				payload.getBytes(StandardCharsets.UTF_8), 0);
		// Each call hands the tree a retained publish for the topic; an empty payload removes the
		// stored one, as emptyPayloadClearsTheRetainedMessage shows.
		tree.updateRetainedMessage(new InternalMessage(publish, new PublishContext("test")));
	}

	private Set<String> retainedTopics(String filter) throws Exception {
		return tree.getRetainedMessages(new SubscribeTopicFilter(filter, 0)).stream()
				.map(InternalMessage::getTopic).collect(Collectors.toCollection(TreeSet::new));
	}

	@Nested
	class Subscriptions {

		@Test
		void exactFilterMatchesOnlyThatTopic() throws Exception {
			subscribe("a/b", "c1");
			assertEquals(Set.of("c1"), matches("a/b"));
			// A filter without wildcards matches neither a deeper topic nor a shallower one.
			assertEquals(Set.of(), matches("a/b/c"));
			assertEquals(Set.of(), matches("a"));
		}

		@Test
		void singleLevelWildcardMatchesExactlyOneLevel() throws Exception {
			subscribe("a/+/c", "c1");
			assertEquals(Set.of("c1"), matches("a/b/c"));
			// + stands for exactly one level, so it cannot span two levels here or zero levels in
			// the next line.
			assertEquals(Set.of(), matches("a/b/x/c"));
			assertEquals(Set.of(), matches("a/c"));
		}

		@Test
		void multiLevelWildcardMatchesAnyDepthAndTheParent() throws Exception {
			subscribe("a/#", "c1");
			// a/# also matches a itself, because # covers the parent level as well as everything
			// below it.
			assertEquals(Set.of("c1"), matches("a"));
			assertEquals(Set.of("c1"), matches("a/b"));
			assertEquals(Set.of("c1"), matches("a/b/c"));
			assertEquals(Set.of(), matches("b/a"));
		}

		@Test
		void leadingWildcardsDoNotMatchDollarTopics() throws Exception {
			subscribe("#", "all");
			subscribe("+/x", "plus");
			subscribe("$SYS/#", "sys");
			// The $-prefixed subscription is not matched for y/x, and in the next line # and +/x
			// do not reach $SYS/x; only a filter that names the $ level does.
			assertEquals(Set.of("all", "plus"), matches("y/x"));
			assertEquals(Set.of("sys"), matches("$SYS/x"));
		}

		@Test
		void everyMatchingFilterContributesItsClient() throws Exception {
			subscribe("a/b", "exact");
			subscribe("a/+", "plus");
			subscribe("#", "hash");
			subscribe("a/c", "other");
			// Three different filters each contribute their client, while a/c, which differs only
			// in the last level, does not.
			assertEquals(Set.of("exact", "plus", "hash"), matches("a/b"));
		}

		@Test
		void grantedQosIsKept() throws Exception {
			tree.addSubscription(new SubscriptionTopic("q/+"), "c1", 2);
			// The match carries the QoS granted at subscription, here 2, and not a default.
			assertEquals(2, tree.getClientMatches(new PublishTopic("q/1")).iterator().next().getQos());
		}

		@Test
		void removedSubscriptionNoLongerMatches() throws Exception {
			subscribe("a/+/c", "c1");
			subscribe("a/+/c", "c2");
			// Removal is by client id and filter string, so c2 on the same filter keeps matching.
			tree.removeSubscription("c1", "a/+/c");
			assertEquals(Set.of("c2"), matches("a/b/c"));
		}
	}

	@Nested
	class RetainedMessages {

		@BeforeEach
		void retainSome() throws Exception {
			// Four retained topics at three depths, with r/1/deep below r/1, so the two wildcard
			// kinds return different sets.
			retain("r", "0");
			retain("r/1", "1");
			retain("r/2", "2");
			retain("r/1/deep", "3");
		}

		@Test
		void singleLevelWildcardFindsOneLevel() throws Exception {
			// + finds one level under r: neither r itself nor r/1/deep.
			assertEquals(Set.of("r/1", "r/2"), retainedTopics("r/+"));
		}

		@Test
		void multiLevelWildcardFindsAllBelowAndTheParent() throws Exception {
			// # returns the parent r as well as every depth below it.
			assertEquals(Set.of("r", "r/1", "r/2", "r/1/deep"), retainedTopics("r/#"));
		}

		@Test
		void emptyPayloadClearsTheRetainedMessage() throws Exception {
			retain("r/1", "");
			// r/1 is gone; r/1/deep still exists but is outside r/+.
			assertEquals(Set.of("r/2"), retainedTopics("r/+"));
		}
	}

	@Nested
	class InvalidTopics {

		@Test
		void filterWithMisplacedWildcardIsRejected() {
			assertThrows(InvalidTopicException.class, () -> new SubscriptionTopic("a/#/b"));
			assertThrows(InvalidTopicException.class, () -> new SubscriptionTopic("a/b+"));
			// Here the misplaced # is caught when the filter is built or looked up, not by a
			// SubscriptionTopic constructor.
			assertThrows(InvalidTopicException.class,
					() -> tree.getRetainedMessages(new SubscribeTopicFilter("a#", 0)));
		}

		@Test
		void wildcardInTopicNameIsRejected() {
			// Topic names for publishing reject both wildcard characters.
			assertThrows(InvalidTopicException.class, () -> new PublishTopic("a/+"));
			assertThrows(InvalidTopicException.class, () -> new PublishTopic("#"));
		}
	}
}
