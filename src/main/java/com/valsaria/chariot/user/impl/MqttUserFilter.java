/*
 * Turns a field name and a match string into a ResourceFilter for MQTT users. Each filter does two
 * jobs: apply tests one user in memory against the captured match, and toCondition builds a
 * CONTAINS persistence condition from the value it is given. The filters are anonymous
 * ResourceFilter instances; the static helpers do not subclass this class.
 */
package com.valsaria.chariot.user.impl;

import com.valsaria.chariot.api.model.MqttUser;
import com.valsaria.chariot.api.model.filter.ResourceFilter;
import com.valsaria.chariot.api.model.persistence.Condition;
import com.valsaria.chariot.api.model.persistence.Operator;
import com.valsaria.common.util.exception.InvalidArgumentCirrusException;

import java.util.List;

public abstract class MqttUserFilter {
    
    public abstract boolean apply(MqttUser user);
            
    /**
     * A name that matches none of the branches, including null, ends at the throw below; equals is
     * called on the literal, so a null name does not fail earlier.
     */
    public static ResourceFilter<MqttUser> getFilter(String name, String match) throws InvalidArgumentCirrusException {
        if("username".equals(name)) {
            return new ResourceFilter<MqttUser>() {
                @Override
                public boolean apply(MqttUser mqttuser) {
                    return mqttuser.getUsername().contains(match);
                }

                @Override
                public Condition toCondition(Object val) {
                    return new Condition("username", Operator.CONTAINS, val.toString());
                }
            };
        } else if("publishTopics".equals(name) || "acl_publish".equals(name)) {
            return new ResourceFilter<MqttUser>() {
                @Override
                public boolean apply(MqttUser mqttuser) {
                    return matchTopic(match, mqttuser.getAcl().getPublishTopics());
                }

                @Override
                public Condition toCondition(Object val) {
                    return new Condition("acl_publish", Operator.CONTAINS, val.toString());
                }
            };
        } else if("subscribeTopics".equals(name) || "acl_subscribe".equals(name)) {
            return new ResourceFilter<MqttUser>() {
                @Override
                public boolean apply(MqttUser mqttuser) {
                    return matchTopic(match, mqttuser.getAcl().getSubscribeTopics());
                }

                @Override
                public Condition toCondition(Object val) {
                    return new Condition("acl_subscribe", Operator.CONTAINS, val.toString());
                }
            };
        }
        throw new InvalidArgumentCirrusException(name, match, "Invalid field name");
    }

    /**
     * Substring match over a list: val ab matches topics [xabz] but not [xa, bz]; a null or empty
     * list gives false.
     */
    public static boolean matchTopic(String val, List<String> topics) {
        if(topics == null || topics.isEmpty()) return false;
        for(String topic : topics) {
            if(topic.contains(val)) return true;
        }
        return false;
    }

}
