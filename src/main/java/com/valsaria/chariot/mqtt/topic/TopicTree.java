/*
 * Indexes subscriptions and retained messages in a forest of TopicTreeNode trees, one root for
 * each first topic token. Subscribing and retaining both build nodes down the path one token at a
 * time. Removing a subscription walks the same path and prunes emptied leaves. Retained lookups
 * and publish matching walk it while expanding "+" and "#" wildcards. Both maps are
 * ConcurrentHashMaps, and clearAll empties them together.
 */
package com.valsaria.chariot.mqtt.topic;

import com.valsaria.chariot.mqtt.control.ControlPacket;
import com.valsaria.chariot.mqtt.control.Publish;
import com.valsaria.chariot.mqtt.control.SubscribeTopicFilter;
import com.valsaria.chariot.mqtt.model.InternalMessage;
import com.valsaria.chariot.common.topic.InvalidTopicException;
import com.valsaria.chariot.common.topic.PublishTopic;
import com.valsaria.chariot.common.topic.SubscriptionTopic;
import com.valsaria.chariot.common.topic.Topic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopicTree {

	private static final Logger logger = LoggerFactory.getLogger(TopicTree.class);

	/**
	 * Roots keyed by first token: "a/b" and "a/+" share root "a", and filters starting with a
	 * wildcard sit under root "#" or "+".
	 */
	private Map<String, TopicTreeNode> treeMap;
	/**
	 * Maps each clientId to its filter strings, each pointing at the root of its path, so
	 * removeSubscription can start the walk without searching.
	 */
	private Map<String, Map<String, TopicTreeNode>> clientMap;

	public TopicTree() {
		this.treeMap = new ConcurrentHashMap<>();
		this.clientMap = new ConcurrentHashMap<>();
	}
	
	public void clearAll() {
		this.treeMap.clear();
		this.clientMap.clear();
	}

	/**
	 * Rejects a null or token-less filter. A client subscribing to the same filter again
	 * overwrites its entry here, and its QoS on the leaf node is replaced too.
	 */
	public void addSubscription(SubscriptionTopic subscriptionTopic, String clientId, int qos ) throws Exception {
		if (subscriptionTopic == null || subscriptionTopic.getTopicTokens().length == 0) {
			throw new Exception("Failed to add subscription");
		}
		Map<String, TopicTreeNode> topicMap = this.clientMap.computeIfAbsent(clientId, c -> new ConcurrentHashMap<>());
		TopicTreeNode topicTreeNode = this.treeMap.computeIfAbsent(subscriptionTopic.getTopicTokens()[0], token -> new TopicTreeNode(token, null, null, null));
		topicTreeNode.addSubscription(subscriptionTopic.getTopicTokens(), clientId, qos);
		topicMap.put(subscriptionTopic.getTopic(), topicTreeNode);
	}
	
	/**
	 * A null or empty payload clears the retained message on the topic's node instead of storing
	 * it; nodes created along the path stay either way.
	 */
	public void updateRetainedMessage(InternalMessage message) throws Exception {
		PublishTopic publishTopic = new PublishTopic(message.getTopic());
		if(publishTopic == null || publishTopic.getTopicTokens().length == 0) {
			throw new Exception("Failed to add retained message due to empty topic");
		}
		TopicTreeNode topicTreeNode = this.treeMap.computeIfAbsent(publishTopic.getTopicTokens()[0], token -> new TopicTreeNode(token, null, null, null));
		updateRetainedMessage(publishTopic.getTopicTokens(), topicTreeNode, message);
	}

	/**
	 * tokens[0] is the token of node in every call; e.g. "a/b/c" goes root a [a,b,c], child b
	 * [b,c], child c [c], where the message is set or cleared.
	 */
	private void updateRetainedMessage(String[] tokens, TopicTreeNode node, InternalMessage message) throws Exception {
		String token = node.getToken();
		logger.trace("Adding ret msg: {} :: {} :: {} with parent: {}", tokens.length, token, tokens[0], node.getParent() != null ? node.getParent().getToken() : "ROOT");
		if (tokens == null || tokens.length == 0) {
			throw new Exception("Error adding retained message with no publish topic tokens");
		}

		// EXIT CONDITION
		if (tokens.length == 1) {
			ControlPacket controlPacket = message.getPacket();
			byte[] payload = controlPacket == null ? null : ((Publish)controlPacket).getPayload();
			if (payload == null || payload.length == 0) {
				logger.debug("Clearing retained message in TopicTreeNode {} for topic {}", token, message.getTopic());
				node.setRetainedMessage(null);
			} else {
				logger.debug("Adding retained message to TopicTreeNode {} for topic {}", token, message.getTopic());
				node.setRetainedMessage(message);
			}

			// RECURSIVE CONDITION
		} else {
			String[] trimmedTokens = ArrayUtils.remove(tokens, 0);
			TopicTreeNode childNode = node.getOrCreateChild(trimmedTokens[0]);
			this.updateRetainedMessage(trimmedTokens, childNode, message);
		}
	}

	/**
	 * Returns a new list, empty when no node matches the filter.
	 */
	public Collection<InternalMessage> getRetainedMessages(SubscribeTopicFilter filter) throws InvalidTopicException {
		Collection<InternalMessage> retainedMessages = new ArrayList<InternalMessage>();
		// Get retained message
		SubscriptionTopic st = new SubscriptionTopic(filter.getTopic());
		String[] tokens = st.getTopicTokens();
		
		// Recursively search
		this.getRetainedMessages(tokens, this.getTreeMap(), retainedMessages);
		
		logger.debug("{} retained messages found for topic filter {}", retainedMessages.size(), filter.getTopic());
		return retainedMessages;

	}

	/**
	 * topicTokens[0] is matched against the keys of nodeMap, which is the roots or the children of
	 * the level above. E.g. filter "+/#" with roots a and b: for each root, the remaining ["#"]
	 * gathers all its descendants, and matchThis adds the root's own message.
	 */
	private void getRetainedMessages(String[] topicTokens, Map<String, TopicTreeNode> nodeMap, Collection<InternalMessage> retainedMessages){
		String token = topicTokens[0];
		
		// EXIT CONDITIONS
		if (topicTokens.length == 1) {	
			
			if("#".equals(token)) {
				// match this and all below
				for(TopicTreeNode childNode : nodeMap.values()) {
					this.getAllRetainedMessages(childNode, retainedMessages);
				}
			}else if("+".equals(token)) {
				for(TopicTreeNode childNode : nodeMap.values()) {
					this.addRetainedMessageFromNode(childNode, retainedMessages);
				}
			}else if(nodeMap.containsKey(token)){
				this.addRetainedMessageFromNode(nodeMap.get(token), retainedMessages);
			}

		}else {
			// RECURSIVE CONDITION
			String[] trimmedTokens = ArrayUtils.remove(topicTokens, 0);
			
			// special case: a filter ending in "/#" also matches its parent level (e.g. "a/#" matches "a")
			boolean matchThis = (topicTokens.length == 2) && "#".equals(trimmedTokens[0]);	
			// "+" fans out over every node at this level, carrying the remaining tokens into each
			// node's children.
			if ("+".equals(token)) {
				for(TopicTreeNode childNode : nodeMap.values()) {
					getRetainedMessages(trimmedTokens, childNode.getChildren(), retainedMessages);
					if(matchThis) {
						this.addRetainedMessageFromNode(childNode, retainedMessages);
					}
				}

			} else if ("#".equals(token)) {
				// # must be the last one
				// if we receive it here in topic token list, it is invalid
				logger.error("Error finding retained messages on invalid (remaining) topic {}", topicTokens.toString());

			}else if(nodeMap.containsKey(token)){
				TopicTreeNode childNode = nodeMap.get(token);
				getRetainedMessages(trimmedTokens, childNode.getChildren(), retainedMessages);
				if(matchThis) {
					this.addRetainedMessageFromNode(childNode, retainedMessages);
				}
			}
		}
	}
	
	/**
	 * Depth-first: the node's own message first, then each child subtree.
	 */
	private void getAllRetainedMessages(TopicTreeNode node, Collection<InternalMessage> retainedMessages){
		this.addRetainedMessageFromNode(node, retainedMessages);
		for(TopicTreeNode childNode : node.getChildren().values()) {
			this.getAllRetainedMessages(childNode, retainedMessages);
		}
	}
	
	private void addRetainedMessageFromNode(TopicTreeNode node, Collection<InternalMessage> retainedMessages){
		if(node.getRetainedMessage() != null) {
			retainedMessages.add(node.getRetainedMessage());
		}
	}
	
	/**
	 * Only logs when the client or filter is unknown. Otherwise the filter leaves clientMap first,
	 * then the node walk drops the client and prunes emptied branches.
	 */
	public void removeSubscription(String clientId, String topic) throws Exception {
		if(this.clientMap.containsKey(clientId)) {
			TopicTreeNode node = this.clientMap.get(clientId).remove(topic);
			if (node != null) {
				String[] tokens = Topic.splitTopic(topic);
				node.removeSubscription(tokens, clientId);
			}else {
				logger.debug("Cannot remove subscription, no node for topic {} not found", topic);
			}
		}else {
			logger.debug("Cannot remove subscription, client {} not found", clientId);
		}
	}
	
	/**
	 * Returns null, not an empty set, for a null or token-less topic. Being a HashSet, the result
	 * holds a client reached through several filters at the same QoS once.
	 */
	public Set<SubscribedClient> getClientMatches(PublishTopic publishTopic) throws Exception {
		if (publishTopic == null ||  publishTopic.getTopicTokens().length == 0) {
			return null;
		}

		logger.debug("Getting client matches on topic {}", publishTopic.getTopic());
		Set<SubscribedClient> matches = new HashSet<>();
		String[] topicTokens = publishTopic.getTopicTokens();
		// Root "#" and "+" filters are skipped for "$" topics, so "$SYS/x" reaches only filters
		// whose first token is "$SYS".
		if (!topicTokens[0].startsWith("$")){
			logger.trace("Not $ topic");
			// wildcard root nodes only apply to topics not starting with $
			if (this.treeMap.containsKey("#")) {
				treeMap.get("#").getClientMatches(topicTokens, matches);
			}
			if (this.treeMap.containsKey("+")) {
				this.treeMap.get("+").getClientMatches(topicTokens, matches);
			}
		}else{
			logger.trace("Found $ topic");
		}

		// E.g. "a/b" with filters "#", "+/b" and "a/b": the "#" root adds its clients, the "+"
		// root descends to child b, and root a descends to its child b.
		if (this.treeMap.get(topicTokens[0]) != null) {
			this.treeMap.get(topicTokens[0]).getClientMatches(topicTokens, matches);
		}

		if (logger.isDebugEnabled()) {
			for (SubscribedClient match : matches) {
				logger.debug("\t Found Client ID: {}", match);
			}
		}

		return matches;
	}

	public void printTree() {
		for (TopicTreeNode node : this.treeMap.values()) {
			logger.debug(node.getToken());
			node.printTree("    ");
		}
	}

	private Map<String, TopicTreeNode> getTreeMap() {
		return this.treeMap;
	}

}
