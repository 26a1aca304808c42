package com.valsaria.chariot.common.topic;

import com.valsaria.chariot.common.model.Message;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The TopicTreeNode implements a node in the topic tree
 *
 */
public class TopicTreeNode {

    private static final Logger logger = LoggerFactory.getLogger(TopicTreeNode.class);

    private String token;
    private Message retainedMessage;
    private Map<String, SubscribedClient> clients;

    private TopicTreeNode parent;
    private Map<String, TopicTreeNode> children;

    private TopicTreeNode() {
    }

    /**
     * Constructs a new {@link TopicTreeNode} from the specified token,
     * clients, parent, and children
     *
     * @param token    the token for this TopicTreeNode, must not be null
     * @param clients  clients subscribed to this TopicTreeNode, may be null
     * @param parent   parent of this TopicTreeNode, may be null indicating
     *                 this is the Root node
     * @param children children of this TopicTreeNode, may be null if this
     *                 is a leaf node
     */
    public TopicTreeNode(String token, Map<String, SubscribedClient> clients,
                         TopicTreeNode parent, Map<String, TopicTreeNode> children) {
        logger.debug("New TopicTreeNode: {} with parent {}", token, parent != null ? parent.getToken() : "null");
        this.token = token;
        // A null map is replaced with a new ConcurrentHashMap, and a supplied map is stored as
        // given. The clients and children fields are therefore never null after construction.
        this.clients = clients == null ? new ConcurrentHashMap<String, SubscribedClient>() : clients;

        this.parent = parent;
        this.children = children == null ? new ConcurrentHashMap<String, TopicTreeNode>() : children;
        this.retainedMessage = null;
    }

    /**
     * Recursively adds the client subscription for the provided topic tokens
     * beginning at the current node.
     *
     * @param subscriptionTopic the topic tokens for the current node of the
     *                          subscription
     * @param clientId          the id of the client who is subscribing to the node
     * @param qos               the QoS of the subscription for the topic
     * @throws Exception thrown if the topic subscription is invalid,
     *                   e.g. if # is not the last token in the specified topic
     */
    public void addSubscription(String[] subscriptionTopic, String clientId, int qos)
            throws Exception {
        logger.debug("Recursively adding subscription: {} :: {} :: {} with parent: {}",
                subscriptionTopic.length, token, subscriptionTopic[0], parent != null ? parent.getToken() : "ROOT");
        if (subscriptionTopic == null || subscriptionTopic.length == 0)
            throw new Exception("Error adding subscription with no tokens for client " + clientId);

        // The subscription ends on this node when one token is left. The token must be "#", "+" or
        // this node's own token, and a mismatch is only logged.
        if (subscriptionTopic.length == 1) {
            if (subscriptionTopic[0].equals("#") || subscriptionTopic[0].equals("+")
                    || token.equals(subscriptionTopic[0])) {
                logger.debug("\t1. On {}: adding: {}:{}", subscriptionTopic[0], clientId, qos);
                clients.put(clientId, new SubscribedClient(clientId, qos));
            } else {
                logger.error("Error adding subscription {} for client {} with QoS {}",
                        String.join("/", subscriptionTopic), clientId, qos);
            }
        } else {
            // "#" is only valid as the last token, so a "#" with tokens after it throws.
            if (subscriptionTopic[0].equals("#")) {
                throw new Exception("Failed to add subscription - INVALID #");
            } else if (subscriptionTopic[0].equals("+") || token.equals(subscriptionTopic[0])) {
                logger.debug("\t2. On {}: recursing: {}:{}", subscriptionTopic[0], clientId, qos);
                // Children are keyed by their token, so a second subscription through the same
                // path reuses the existing node. Subscribing "a/b/c" from node "a" creates or
                // reuses "b" and then "c", and the client is stored on "c".
                if (!children.containsKey(subscriptionTopic[1])) {
                    logger.debug("\t2. Creating new child node: {} :: {}", subscriptionTopic[0], subscriptionTopic[1]);
                    children.put(subscriptionTopic[1],
                            new TopicTreeNode(subscriptionTopic[1], null, this, null));
                } else {
                    logger.debug("\t2. Key exists: {} :: {}", subscriptionTopic[1], children.get(subscriptionTopic[1]).getToken());
                }
                // The child is given the tokens without the first one, so the child's own token
                // always comes first.
                children.get(subscriptionTopic[1]).addSubscription(
                        (String[]) ArrayUtils.remove(subscriptionTopic, 0), clientId, qos);
            } else {
                logger.error("Error adding subscription {} for client {} with QoS {}",
                        String.join("/", subscriptionTopic), clientId, qos);
            }
        }
    }

    /**
     * Recursively removes the client subscription for the provided topic
     * tokens beginning at the current node.
     *
     * @param subscriptionTopic the tokens for the current node of the
     *                          subscription
     * @param clientId          the id of the client who is subscribing to the node
     * @throws Exception thrown if no topic tokens are provided
     */
    public void removeSubscription(String[] subscriptionTopic, String clientId) throws Exception {
        logger.debug("Removing subscription: {} :: {} :: {} with parent: {}",
                subscriptionTopic.length, token, subscriptionTopic[0], parent != null ? parent.getToken() : "ROOT");
        if (subscriptionTopic == null || subscriptionTopic.length == 0)
            throw new Exception("Error removing subscription with no tokens for client " + clientId);

        // Removal follows only exact token matches, so a "+" or "#" in the filter is looked up as
        // the literal child key it was stored under.
        if (token.equals(subscriptionTopic[0])) {
            if (subscriptionTopic.length > 1) {
                if (children.containsKey(subscriptionTopic[1])) {
                    logger.debug("Found child node: {} :: {}, recursing", subscriptionTopic[0], subscriptionTopic[1]);
                    children.get(subscriptionTopic[1]).removeSubscription(
                            (String[]) ArrayUtils.remove(subscriptionTopic, 0), clientId);
                } else {
                    logger.warn("No child node exists for token {}, cannot remove subscription '{}' for client {}",
                            subscriptionTopic[1], String.join("/", subscriptionTopic), clientId);
                }
            } else {
                clients.remove(clientId);
                // Removing the last client on the node where a filter ends lets prune() drop this
                // node and any emptied ancestors.
                if (clients.isEmpty()) {
                    logger.debug("No clients subscribed on leaf node {}", token);
                    prune(); // This cleans up the working Node Tree
                }
            }
        } else {
            logger.warn("Unexpected mismatch of topic token '{}' with node token '{}'",
                    subscriptionTopic[0], token);
        }
    }

    /**
     * Returns the child node of the current {@link TopicTreeNode} with the
     * provided token, creating the child node if it does not already exist.
     *
     * @param subscriptionTopic the token of the child node
     * @return the TopicTreeNode with the provided token
     */
    public TopicTreeNode getOrCreateChild(String subscriptionTopic) {
        // With the default ConcurrentHashMap, concurrent callers asking for the same token all
        // receive the same child node.
        return children.computeIfAbsent(subscriptionTopic,
                k -> new TopicTreeNode(subscriptionTopic, null, this, null));
    }

    /**
     * Prunes the tree from the current node back up the tree until a node
     * with clients, children or a retained message is found.
     */
    protected void prune() {
        logger.debug("Attempting to prune leaf node {}", token);
        if (!clients.isEmpty())
            logger.debug("{} clients still subscribed on node {}, not pruning", clients.size(), token);
        else if (!children.isEmpty())
            logger.debug("{} children nodes still exist on node {}, not pruning", children.size(), token);
        else if (retainedMessage != null)
            logger.debug("Retained message still exists on node {}, not pruning", token);
        else {
            logger.debug("No clients subscribed or children nodes on leaf node {}, pruning", token);
            if (parent != null)
            {
                // The child must be detached first, or the parent still sees a child and stops
                // pruning.
                parent.removeChild(this);
                parent.prune();
            }
        }
    }

    /**
     * Removes the specified child node from this TopicTreeNode
     *
     * @param child the child to remove
     */
    protected void removeChild(TopicTreeNode child) {
        children.remove(child.getToken());
    }

    /**
     * Recursively adds the client matches for the provided topic tokens
     * beginning at the current node.
     *
     * @param messageTokens the topic tokens for the current node
     * @param matches       the clients who matched the topic tokens
     * @return the client matches for the provided topic tokens
     * @throws Exception thrown if the provided message topic is null or
     *                   empty
     */
    public Collection<SubscribedClient> getClientMatches(String[] messageTokens,
                                                         Collection<SubscribedClient> matches) throws Exception {
        logger.debug("Getting client matches: {}", messageTokens[0]);
        if (messageTokens == null || messageTokens.length == 0)
            throw new Exception("Failed to add subscription");

        if (messageTokens.length == 1) {
            logger.debug("\t1. TopicTokens: {}", messageTokens[0]);
            // At the last topic token this node matches if its token is "+" or "#" or equals the
            // token exactly; otherwise nothing is added.
            if (token.equals("#") || token.equals("+") || token.equals(messageTokens[0])) {
                logger.debug("\t1. On {}: found {}", token, clients);
                matches.addAll(clients.values());

                // check for clients subscribed to parent/# - these
                // client should match this message, too
                TopicTreeNode wildcardChildNode = children.get("#");
                if (wildcardChildNode != null) {
                    logger.debug("\t1. On {}/#: found {}", token, wildcardChildNode.getClients());
                    matches.addAll(wildcardChildNode.getClients().values());
                }
            } else {
                logger.debug("No exact matches found");
            }
        } else {
            logger.debug("\t2. TopicTokens: " + messageTokens[0] + " :: " + messageTokens[1]);
            // A "#" node reached with tokens still left matches every deeper level, so its clients
            // are added without looking at the rest.
            if (token.equals("#")) {
                logger.debug("\t2. On #: found {}", clients);
                matches.addAll(clients.values());
            }

            // All three branches can run for one message: the "#" child, the "+" child and the
            // exact-token child are each searched with the first token removed. Calling this on
            // node "a" with ["a","b","c"] searches "a/#", "a/+" and "a/b" with ["b","c"].
            if (children.containsKey("#")) {
                logger.debug("\t2. On child #: found {}", clients);
                if (children != null && children.get("#") != null)
                    children.get("#").getClientMatches((String[]) ArrayUtils.remove(messageTokens, 0), matches);
            }
            if (children.containsKey("+")) {
                logger.debug("\t2. On +: found {}", clients);
                if (children != null && children.get("+") != null)
                    children.get("+").getClientMatches((String[]) ArrayUtils.remove(messageTokens, 0), matches);
            }
            if (children.containsKey(messageTokens[1])) {
                logger.debug("\t2. On {} :: {}: - found {}", token, messageTokens[1], clients);
                if (children != null && children.get(messageTokens[1]) != null)
                    children.get(messageTokens[1]).getClientMatches((String[]) ArrayUtils.remove(messageTokens, 0), matches);
            }
        }
        return matches;
    }

    /**
     * <p>
     * Logs the TopicTree at debug level beginning from the current node. The
     * current node's clients are listed followed by each of the children to
     * that node and their clients, recursively, etc. The indent is used to
     * label each level of the tree depending on the specified indent
     * parameter.
     * </p>
     *
     * @param tab the indent to use for the current level of the tree, should begin
     *            with an empty string : "", followed by "    " for each level of the
     *            tree
     */
    public void printTree(String tab) {
        if (clients == null || clients.isEmpty()) {
            logger.debug("{}[NONE]", tab);
        } else {
            for (SubscribedClient client : clients.values()) {
                logger.debug("{}[{}:{}]", tab,
                        client.getClientId(),
                        client.getQos());
            }
        }

        if (children != null && !children.isEmpty()) {
            for (TopicTreeNode child : children.values()) {
                logger.debug(tab + child.getToken());
                // Each level adds four spaces to the indent of its parent.
                child.printTree(tab.concat("    "));
            }
        }
    }

    /**
     * @return this node's topic token
     */
    public String getToken() {
        return token;
    }

    /**
     * @return the clients subscribed on the current node's topic
     */
    public Map<String, SubscribedClient> getClients() {
        return clients;
    }

    /**
     * @return the parent of this node, null if this is the Root node
     */
    public TopicTreeNode getParent() {
        return parent;
    }

    /**
     * @return the children nodes of this topic tree node, empty if this is
     * a leaf node
     */
    public Map<String, TopicTreeNode> getChildren() {
        return children;
    }

    /**
     * @return true if this topic tree node has children nodes, false if it
     * is a leaf node
     */
    public boolean hasChildren() {
        return !children.isEmpty();
    }

    /**
     * @return the retained message for this node
     */
    public Message getRetainedMessage() {
        return retainedMessage;
    }

    /**
     * Sets the specified message as the retained message for this
     * topic node
     *
     * @param message the message to set as the retained message
     */
    public void setRetainedMessage(Message message) {
        retainedMessage = message;
    }
}
