/*
 * One level of the topic tree, holding a token, the clients whose filter ends here, an optional
 * retained message, and links to its parent and children. Recursive methods take a token array
 * whose first element belongs to this node, and pass the array minus that element to a child.
 * Subscribing builds the chain downward. Removal walks it down, then prune climbs back up through
 * parent links. getClientMatches expands "#" and "+" children while matching a publish topic.
 */
package com.valsaria.chariot.mqtt.topic;

import com.valsaria.chariot.mqtt.model.InternalMessage;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopicTreeNode {

	private static final Logger logger = LoggerFactory.getLogger(TopicTreeNode.class);

	private String token;
	private InternalMessage retainedMessage;
	/**
	 * Keyed by client id, so a client has at most one QoS per node.
	 */
	private Map<String, SubscribedClient> clients;
	/**
	 * Null for roots, which is where prune stops climbing, so roots are never removed by it.
	 */
	private TopicTreeNode parent;
	private Map<String, TopicTreeNode> children;

	@SuppressWarnings("unused")
	private TopicTreeNode(){};
	
	public TopicTreeNode(String token, Map<String, SubscribedClient> clients, TopicTreeNode parent, Map<String, TopicTreeNode> children) {
		logger.debug("New TopicTreeNode: {} with parent {}", token, parent != null ? parent.getToken() : "null");
		this.token = token;
		// Maps passed in are used as given; null gets a new ConcurrentHashMap.
		this.clients = clients == null ? new ConcurrentHashMap<>() : clients;
		this.parent = parent;
		this.children = children == null ? new ConcurrentHashMap<>() : children;
		this.retainedMessage = null;
	}

	
	/**
	 * E.g. "a/+/c" from root a puts the client on node c under child "+" of a. A "#" before the
	 * last token throws. A literal that differs from this node's token is only logged. putIfAbsent
	 * followed by get means racing threads continue into the same child.
	 */
	public void addSubscription(String[] tokens, String clientId, int qos) throws Exception {
		logger.debug("Recursively adding subscription: {} :: {} :: {} with parent: {}", tokens.length, this.token, tokens[0], this.parent != null ? this.parent.getToken() : "ROOT");
		if (tokens == null || tokens.length == 0) {
			throw new Exception("Error adding subscription with no tokens for client " + clientId);
		}

		// EXIT CONDITION
		if (tokens.length == 1) {
			// The last token is accepted when it is a wildcard or equals this node's token; "a/#"
			// stores the client on child "#" of a.
			if (tokens[0].equals("#") || tokens[0].equals("+") || this.token.equals(tokens[0])) {
				logger.debug("\t1. On {}: adding: {}:{}", tokens[0], clientId, qos);
				clients.put(clientId, new SubscribedClient(clientId, qos));
			} else {
				logger.error(  "Error adding subscription {} for client {} with QoS {}", String.join("/",tokens), clientId, qos);
			}
			// RECURSIVE CONDITION
		} else {
			if (tokens[0].equals("#")){
				throw new Exception("Failed to add subscription - INVALID #");
			} 
			if(tokens[0].equals("+") || this.token.equals(tokens[0])) {
				logger.debug("\t2. On {}: recursing: {}:{}", tokens[0], clientId, qos);
				if (!this.children.containsKey(tokens[1])) {
					logger.debug("\t2. Creating new child node: {} :: {}", tokens[0], tokens[1]);
					this.children.putIfAbsent(tokens[1], new TopicTreeNode(tokens[1], null, this, null));
				} else {
					logger.debug("\t2. Key exists: {} :: {}", tokens[1], this.children.get(tokens[1]).getToken());
				}
				this.children.get(tokens[1]).addSubscription(ArrayUtils.remove(tokens, 0), clientId, qos);
			} else {
				logger.error(  "Error adding subscription {} for client {} with QoS {}", String.join("/",tokens), clientId, qos);
			}
		}
	}
	
	/**
	 * Walks down while tokens[0] equals this node's token; a missing child or a mismatch only
	 * logs. At the last level the client is dropped, and if none remain, pruning starts here.
	 */
	public void removeSubscription(String[] tokens, String clientId) throws Exception {
		logger.debug("Removing subscription: {} :: {} :: {} with parent: {}", tokens.length, this.token, tokens[0], this.parent != null ? this.parent.getToken() : "ROOT");
		if (tokens == null || tokens.length == 0) {
			throw new Exception("Error removing subscription with no tokens for client " + clientId);
		}
		if(this.token.equals(tokens[0])){
			if(tokens.length > 1) {
				if(children.containsKey(tokens[1])) {
					logger.debug("Found child node: {} :: {}, recursing", tokens[0], tokens[1]);
	
					children.get(tokens[1]).removeSubscription(ArrayUtils.remove(tokens, 0), clientId);
				}else {
					logger.warn("No child node exists for token {}, cannot remove subscription '{}' for client {}", tokens[1], String.join("/", tokens), clientId);
				}
			}else{
				clients.remove(clientId);
				if(clients.isEmpty()) {
					logger.debug("No clients subscribed on leaf node {}", this.token);
					prune();
				}
			}
		}else {
			logger.warn("Unexpected mismatch of topic token '{}' with node token '{}'", tokens[0], this.token);
		}
	}

	/**
	 * computeIfAbsent makes creation atomic, so concurrent retained updates share one child.
	 */
	public TopicTreeNode getOrCreateChild(String token) {
		return this.children.computeIfAbsent(token, k -> new TopicTreeNode(token, null, this, null));
	}
	
	/**
	 * Detaches this node only when it has no clients, children or retained message, then asks the
	 * parent to do the same. E.g. removing the only filter "a/b/c" prunes c, then b, and stops at
	 * root a.
	 */
	protected void prune() {
		logger.debug("Attempting to prune leaf node {}", this.token);
		// Only prune this leaf if no clients are subscribers, no children exist and no retained message is held
		if (!clients.isEmpty()) {
			logger.debug( "{} clients still subscribed on node {}, not pruning", clients.size(), this.token);
		} else if (!children.isEmpty()) {
			logger.debug( "{} children nodes still exist on node {}, not pruning", children.size(), this.token);
		} else if (retainedMessage != null) {
			logger.debug( "Retained message still exists on node {}, not pruning", this.token);
		} else {
			logger.debug( "No clients subscribed or children nodes on leaf node {}, pruning", this.token);
			if (this.parent != null) {
				this.parent.removeChild(this);
				this.parent.prune();
			}
		}
	}

	protected void removeChild(TopicTreeNode childNode){
		this.children.remove(childNode.getToken());
	}
	
	
	// collects all subscribed client Ids in matches param collection, returns collection
	public Collection<SubscribedClient> getClientMatches(String[] tokens, Collection<SubscribedClient> matches) throws Exception  {
		logger.debug("Getting client matches: {}", tokens[0]);
		if (tokens == null || tokens.length == 0) {
			throw new Exception("Failed to add subscription");
		}
		// With one token left, this node matches if it is "#", "+" or that token. Clients of a "#"
		// child are added too, since "a/#" also matches "a".
		if (tokens.length == 1) {
			logger.debug("\t1. TopicTokens: {}", tokens[0]);
			if (this.token.equals("#") || this.token.equals("+") || this.token.equals(tokens[0])) {
				logger.debug("\t1. On {}: found {}", this.token, this.clients);
				matches.addAll(this.clients.values());
				TopicTreeNode wildcardChildNode = this.children.get("#");
				// if token "#" has child node, we match the child
				if(wildcardChildNode != null) {
					logger.debug("\t1. On {}/#: found {}", this.token, wildcardChildNode.getClients());
					matches.addAll(wildcardChildNode.getClients().values()) ;
				}
			} else {
				logger.debug("No exact matches found");
			}

		} else {
			// With tokens left, a "#" node matches everything below, so its clients are added now.
			// The "#", "+" and exact children for tokens[1] are then each searched with the
			// current token dropped. This node's own token isn't compared, because callers choose
			// the node by key.
			logger.debug("\t2. TopicTokens: " + tokens[0] + " :: " + tokens[1]);
			if (this.token.equals("#")) {
				logger.debug("\t2. On #: found {}", this.clients);
				matches.addAll(this.clients.values()) ;
			}
			if (this.children.containsKey("#")) {
				logger.debug("\t2. On child #: found {}", this.clients);
				if(this.children != null && this.children.get("#") != null){
					this.children.get("#").getClientMatches(ArrayUtils.remove(tokens, 0), matches);
				}
			}
			if (this.children.containsKey("+")) {
				logger.debug("\t2. On +: found {}", this.clients);
				if( this.children != null && this.children.get("+") != null){
					this.children.get("+").getClientMatches(ArrayUtils.remove(tokens, 0), matches);
				}
			}
			if (this.children.containsKey(tokens[1])) {
				logger.debug("\t2. On {} :: {}: - found {}", this.token, tokens[1], this.clients);
				if(this.children != null && this.children.get(tokens[1]) != null){
					this.children.get(tokens[1]).getClientMatches(ArrayUtils.remove(tokens, 0), matches);
				}
			} 
		}
		return matches;
	}

	
	/**
	 * Logs this node's clients, or [NONE], then each child's token and subtree one indent deeper,
	 * all at debug level.
	 */
	public void printTree(String tab) {
		String indentTab = tab;
		if (this.clients == null || this.clients.isEmpty()) {
			logger.debug("{}[NONE]", indentTab);

		} else {
			for (SubscribedClient clientId : this.clients.values()) {
				logger.debug("{}[{}:{}]", indentTab, clientId.getClientId(), clientId.getQos());
			}
		}
		if (this.children != null && !this.children.isEmpty()) {
			for (TopicTreeNode node : this.children.values()) {
				logger.debug(tab + node.getToken());
				node.printTree(tab.concat("    "));
			}
		}
	}

	public String getToken() {
		return this.token;
	}

	public Map<String, SubscribedClient> getClients() {
		return this.clients;
	}

	public TopicTreeNode getParent() {
		return this.parent;
	}

	public Map<String, TopicTreeNode> getChildren() {
		return this.children;
	}
	public boolean hasChildren() {
		return !this.children.isEmpty();
	}


	public InternalMessage getRetainedMessage() {
		return retainedMessage;
	}

	/**
	 * Setting null does not prune; while set, the message keeps an otherwise empty node alive.
	 */
	public void setRetainedMessage(InternalMessage retainedMessage) {
		this.retainedMessage = retainedMessage;
	}


}
