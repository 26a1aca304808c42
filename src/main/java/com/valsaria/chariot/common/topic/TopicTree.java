package com.valsaria.chariot.common.topic;

import com.valsaria.chariot.common.control.Publish;
import com.valsaria.chariot.common.control.SubscribeTopicFilter;
import com.valsaria.chariot.common.model.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class TopicTree.
 */
public class TopicTree {

	/** The Constant logger. */
	private static final Logger logger = LoggerFactory.getLogger(TopicTree.class);

	/** The tree map. */
	// Map of topic first token to tree node
	private Map<String, TopicTreeNode> treeMap = new ConcurrentHashMap<>();

	/** The client map. */
	// Map of client ID to its subscribed topics and their tree nodes
	private Map<String, Map<String, TopicTreeNode>> clientMap = new ConcurrentHashMap<>();

	/**
	 * Adds a new subscription to the tree.
	 *
	 * @param subscriptionTopic
	 *            Subscription topic for client
	 * @param clientId
	 *            Client requesting the subscription
	 * @param qos
	 *            Requested QoS
	 * @throws Exception
	 *             the exception
	 */
	public void addSubscription(SubscriptionTopic subscriptionTopic, String clientId, int qos) throws Exception {
		// A topic such as "/" splits to no tokens and is rejected.
		if (subscriptionTopic == null || subscriptionTopic.getTopicTokens().length == 0) {
			throw new Exception("Failed to add subscription");
		}

		// For each client this records topic string to the root node of its first token, so
		// removal can start there. computeIfAbsent on the concurrent maps creates each entry at
		// most once.
		Map<String, TopicTreeNode> topicMap = clientMap.computeIfAbsent(clientId, c -> new ConcurrentHashMap<String, TopicTreeNode>());
		TopicTreeNode topicTreeNode = treeMap.computeIfAbsent(subscriptionTopic.getTopicTokens()[0], c -> new TopicTreeNode(c, null, null, null));
		topicTreeNode.addSubscription(subscriptionTopic.getTopicTokens(), clientId, qos);
		// Subscribing again to the same topic string overwrites the entry with the same root node.
		topicMap.put(subscriptionTopic.getTopic(), topicTreeNode);
	}

	/**
	 * Adds, replaces or clears the retained message in the tree for the
	 * topic of the given message.
	 *
	 * @param message
	 *            the message
	 * @throws Exception
	 *             the exception
	 */
	public void updateRetainedMessage(Message message) throws Exception {
		// The constructor validates, so an invalid topic throws InvalidTopicException here.
		PublishTopic publishTopic = new PublishTopic(message.getTopic());
		if (publishTopic == null || publishTopic.getTopicTokens().length == 0) {
			throw new Exception("Failed to add retained message due to empty topic");
		}

		TopicTreeNode topicTreeNode = treeMap.computeIfAbsent(publishTopic.getTopicTokens()[0], c -> new TopicTreeNode(c, null, null, null));
		updateRetainedMessage(publishTopic.getTopicTokens(), topicTreeNode, message);
	}

	/**
	 * Update retained message.
	 *
	 * @param topicTokens
	 *            the topic tokens
	 * @param topicTree
	 *            the topic tree
	 * @param message
	 *            the message
	 * @throws Exception
	 *             the exception
	 */
	private void updateRetainedMessage(String[] topicTokens, TopicTreeNode topicTree, Message message) throws Exception {
		String token = topicTree.getToken();
		logger.trace("Adding ret msg: {} :: {} :: {} with parent: {}", topicTokens.length, token, topicTokens[0], topicTree.getParent() != null ? topicTree.getParent().getToken() : "ROOT");
		if (topicTokens == null || topicTokens.length == 0) {
			throw new Exception("Error adding retained message with no publish topic tokens");
		} else if (topicTokens.length == 1) {
			// Last token, so add the retained message here
			byte[] payload = ((Publish) message.getPacket()).getPayload();
			// A null or empty payload clears the retained message, any other replaces it. Nodes
			// created on the way down remain after a clear.
			if (payload != null && payload.length != 0) {
				logger.debug("Adding retained message to TopicTreeNode {} for topic {}", token, message.getTopic());
				topicTree.setRetainedMessage(message);
			} else {
				// Unset retained message if the payload is empty
				logger.debug("Clearing retained message in TopicTreeNode {} for topic {}", token, message.getTopic());
				topicTree.setRetainedMessage(null);
			}
		} else {
			// Handle next token
			String[] nextTokens = (String[]) ArrayUtils.remove(topicTokens, 0);
			TopicTreeNode nextTree = topicTree.getOrCreateChild(nextTokens[0]);
			updateRetainedMessage(nextTokens, nextTree, message);
		}
	}

	/**
	 * Returns a collection of messages currently marked for retention for the
	 * given subscription topic.
	 *
	 * @param topicFilter
	 *            Filter for which subscription match retained messages
	 * @return messages to be delivered to the client
	 * @throws InvalidTopicException
	 *             the invalid topic exception
	 */
	public Collection<Message> getRetainedMessages(SubscribeTopicFilter topicFilter) throws InvalidTopicException {
		Collection<Message> retainedMessages = new ArrayList<>();
		// Building a SubscriptionTopic validates the filter, so an invalid one throws here.
		String[] tokens = new SubscriptionTopic(topicFilter.getTopic()).getTopicTokens();
		getRetainedMessages(tokens, treeMap, retainedMessages);
		logger.debug("{} retained messages found for topic filter {}", retainedMessages.size(), topicFilter.getTopic());
		return retainedMessages;
	}

	/**
	 * Collects the retained messages matching the topic tokens.
	 *
	 * @param topicTokens
	 *            the topic tokens
	 * @param childNodes
	 *            the child nodes
	 * @param retainedMessages
	 *            the retained messages
	 */
	private void getRetainedMessages(String[] topicTokens, Map<String, TopicTreeNode> childNodes, Collection<Message> retainedMessages) {
		// The token array must be non-empty.
		String token = topicTokens[0];
		if (topicTokens.length == 1) {
			// A final "#" takes every node at this level and all their descendants.
			if (Topic.TOKEN_WILDCARD_MULTI.equals(token)) {
				for (TopicTreeNode topicNode : childNodes.values()) {
					if (childNodes == treeMap && topicNode.getToken().startsWith(Topic.TOKEN_SYS)) continue;
					// Found wildcard, so add all further retained messages in the tree
					getAllRetainedMessages(topicNode, retainedMessages);
				}
			} else if (Topic.TOKEN_WILDCARD_SINGLE.equals(token)) {
				// A final "+" takes only the nodes at this level, not deeper ones.
				for (TopicTreeNode topicNode : childNodes.values()) {
					if (childNodes == treeMap && topicNode.getToken().startsWith(Topic.TOKEN_SYS)) continue;
					addRetainedMessageFromNode(topicNode, retainedMessages);
				}
			} else if (childNodes.containsKey(token)) {
				TopicTreeNode matchTNode = childNodes.get(token);
				addRetainedMessageFromNode(matchTNode, retainedMessages);
			}
		} else {
			String[] nextTopicTokens = (String[]) ArrayUtils.remove(topicTokens, 0);
			// A filter ending in "/#" also matches the parent level. "a/#" returns the message
			// retained at "a" as well as those below it.
			boolean matchThisNode = topicTokens.length == 2 && Topic.TOKEN_WILDCARD_MULTI.equals(nextTopicTokens[0]);
			// A "+" before the end walks every child and matches the rest of the filter below each
			// one.
			if (Topic.TOKEN_WILDCARD_SINGLE.equals(token)) {
				for (TopicTreeNode topicNode : childNodes.values()) {
					if (childNodes == treeMap && topicNode.getToken().startsWith(Topic.TOKEN_SYS)) continue;
					// Wildcard is a subscription token, so not publish (wildcard) topic.
					// Only find matches for this token, or add a match to the next level if ends in multi-level.
					getRetainedMessages(nextTopicTokens, topicNode.getChildren(), retainedMessages);
					if (matchThisNode) {
						addRetainedMessageFromNode(topicNode, retainedMessages);
					}
				}
			} else if (Topic.TOKEN_WILDCARD_MULTI.equals(token)) {
				// "#" before the last token collects nothing.
				logger.error("Error finding retained messages on invalid (remaining) topic {}", topicTokens.toString());
			} else if (childNodes.containsKey(token)) {
				TopicTreeNode matchTNode = childNodes.get(token);
				getRetainedMessages(nextTopicTokens, matchTNode.getChildren(), retainedMessages);
				if (matchThisNode) {
					addRetainedMessageFromNode(matchTNode, retainedMessages);
				}
			}
		}
	}

	/**
	 * Collects the retained messages of the node and all its descendants.
	 *
	 * @param topicTree
	 *            the topic tree
	 * @param retainedMessages
	 *            the retained messages
	 */
	private void getAllRetainedMessages(TopicTreeNode topicTree, Collection<Message> retainedMessages) {
		// This adds the node's own message first, then recurses depth-first through all children.
		addRetainedMessageFromNode(topicTree, retainedMessages);

		for (TopicTreeNode node : topicTree.getChildren().values()) {
			getAllRetainedMessages(node, retainedMessages);
		}
	}

	/**
	 * Adds the retained message from node.
	 *
	 * @param node
	 *            the node
	 * @param retainedMessages
	 *            the retained messages
	 */
	private void addRetainedMessageFromNode(TopicTreeNode node, Collection<Message> retainedMessages) {
		// Nodes without a retained message add nothing.
		if (node.getRetainedMessage() != null) {
			retainedMessages.add(node.getRetainedMessage());
		}
	}

	/**
	 * Removes a subscription from the topic tree.
	 *
	 * @param client
	 *            Client ID requesting un-subscription
	 * @param topicString
	 *            Topic client wants to remove
	 * @throws Exception
	 *             the exception
	 */
	public void removeSubscription(String client, String topicString) throws Exception {
		if (clientMap.containsKey(client)) {
			Map<String, TopicTreeNode> topicMap = clientMap.get(client);
			// The client's entry is removed before the tree node, and an unknown client or topic
			// only logs.
			TopicTreeNode node = topicMap.remove(topicString);
			if (node != null) {
				// The tokens come from the same topic string used at subscription, so the walk
				// follows the same path.
				String[] topicTokens = Topic.splitTopic(topicString);
				node.removeSubscription(topicTokens, client);
			} else {
				logger.debug("Cannot remove subscription, no node for topic {} not found", topicString);
			}
		} else {
			logger.debug("Cannot remove subscription, client {} not found", client);
		}
	}

	/**
	 * Gets the client matches.
	 *
	 * @param publishTopic
	 *            the publish topic
	 * @return the client matches
	 * @throws Exception
	 *             the exception
	 */
	public Set<SubscribedClient> getClientMatches(PublishTopic publishTopic) throws Exception {
		// This returns null, not an empty set, for a null or token-less topic.
		if (publishTopic == null || publishTopic.getTopicTokens().length == 0) {
			return null;
		}

		logger.debug("Getting client matches on topic {}", publishTopic.getTopic());
		// The HashSet merges equal client and QoS pairs. One client matched at two QoS levels
		// appears twice.
		Set<SubscribedClient> matches = new HashSet<>();

		String[] topicTokens = publishTopic.getTopicTokens();
		// Topics whose first token starts with "$" skip root-level "#" and "+" subscriptions. Only
		// subscriptions naming that first token match them.
		if (!topicTokens[0].startsWith(Topic.TOKEN_SYS)) {
			logger.trace("Not $ topic");
			// Wildcard subscriptions sit under the "#" and "+" root keys, not under the publish
			// token, so they are checked separately.
			if (treeMap.containsKey(Topic.TOKEN_WILDCARD_MULTI)) {
				treeMap.get(Topic.TOKEN_WILDCARD_MULTI).getClientMatches(topicTokens, matches);
			}
			if (treeMap.containsKey(Topic.TOKEN_WILDCARD_SINGLE)) {
				treeMap.get(Topic.TOKEN_WILDCARD_SINGLE).getClientMatches(topicTokens, matches);
			}
		} else {
			logger.trace("Found $ topic");
		}

		// Check if topic is in tree
		if (treeMap.get(topicTokens[0]) != null) {
			treeMap.get(topicTokens[0]).getClientMatches(topicTokens, matches);
		}

		// This guard skips the loop when debug logging is off.
		if (logger.isDebugEnabled()) {
			for (SubscribedClient sc : matches) {
				logger.debug("\t Found Client ID: {}", sc);
			}
		}

		return matches;
	}

	/**
	 * Prints the tree.
	 */
	public void printTree() {
		// Root tokens are logged unindented, and each node indents its own subtree.
		for (TopicTreeNode node : treeMap.values()) {
			logger.debug(node.getToken());
			node.printTree("    ");
		}
	}
}
