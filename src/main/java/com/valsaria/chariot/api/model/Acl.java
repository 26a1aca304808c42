/*
 * Holds an MQTT user's subscribe and publish topic filters as two mutable lists. The map
 * constructor reads the JSON form and copies each collection into a new ArrayList, turning a
 * missing one into an empty list. AclBuilder starts from empty lists and replaces them from
 * arrays. Either way the lists are fresh ArrayLists, so the add methods work and the getters
 * return those same live lists.
 */
package com.valsaria.chariot.api.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The topic filters an MQTT user may subscribe to and publish on. A missing list is an empty
 * list, and the lists are mutable so topics can be added after building.
 */
public class Acl {

    public static final String KEY_SUBSCRIBE_TOPICS = "subscribeTopics";
    public static final String KEY_PUBLISH_TOPICS = "publishTopics";

    private List<String> subscribeTopics;
    private List<String> publishTopics;

    private Acl(List<String> subscribeTopics, List<String> publishTopics) {
        this.subscribeTopics = subscribeTopics;
        this.publishTopics = publishTopics;
    }

    /**
     * Builds from a map of the JSON form, e.g. {"subscribeTopics":["#"],"publishTopics":[]}.
     */
    @SuppressWarnings("unchecked")
    public Acl(Map<String, Object> aclMap) {
        // A value under either key that is not a Collection fails this cast with
        // ClassCastException.
        this(toList((Collection<String>) aclMap.get(KEY_SUBSCRIBE_TOPICS)),
                toList((Collection<String>) aclMap.get(KEY_PUBLISH_TOPICS)));
    }

    private static List<String> toList(Collection<String> topics) {
        // The copy keeps later adds out of the caller's map, and a null becomes an empty list.
        return topics == null ? new ArrayList<>() : new ArrayList<>(topics);
    }

    public List<String> getSubscribeTopics() {
        // Returns the live list, so changes made by the caller show up in this Acl.
        return subscribeTopics;
    }

    public List<String> getPublishTopics() {
        return publishTopics;
    }

    public void addSubscribeTopic(String topic) {
        this.subscribeTopics.add(topic);
    }

    public void addPublishTopic(String topic) {
        this.publishTopics.add(topic);
    }

    @Override
    public String toString() {
        return "Acl [subscribeTopics=" + subscribeTopics + ", publishTopics=" + publishTopics + "]";
    }

    public static class AclBuilder {
        private List<String> subscribeTopics = new ArrayList<>();
        private List<String> publishTopics = new ArrayList<>();

        public AclBuilder() {
        }

        public AclBuilder subscribeTopics(String[] subscribeTopics) {
            // Arrays.asList is fixed-size, so it is copied into an ArrayList for addSubscribeTopic
            // to work; a null array throws NullPointerException.
            this.subscribeTopics = new ArrayList<>(Arrays.asList(subscribeTopics));
            return this;
        }

        public AclBuilder publishTopics(String[] publishTopics) {
            this.publishTopics = new ArrayList<>(Arrays.asList(publishTopics));
            return this;
        }

        public Acl build() {
            // The builder's lists are handed over, not copied, so two build calls give two Acls
            // that share the same lists.
            return new Acl(subscribeTopics, publishTopics);
        }
    }
}
