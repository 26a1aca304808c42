/*
 * Builds ResourceFilter objects for users from a field name and a match string. Text fields go
 * through containsFilter, and the list fields roles and permissions go through containsListFilter.
 * Each filter's apply tests one User in memory with a substring match against the captured match,
 * and toCondition gives a CONTAINS condition on the same field name for the persistence layer.
 * Unknown names are rejected with InvalidArgumentCirrusException.
 */
package com.valsaria.chariot.user.impl;

import com.valsaria.chariot.api.model.User;
import com.valsaria.chariot.api.model.filter.ResourceFilter;
import com.valsaria.chariot.api.model.persistence.Condition;
import com.valsaria.chariot.api.model.persistence.Operator;
import com.valsaria.common.util.exception.InvalidArgumentCirrusException;

import java.util.List;
import java.util.function.Function;

public abstract class UserFilter {
    
    public abstract boolean apply(User user);
            
    /**
     * The field name picks the getter and is also the key used in the condition, so a firstName
     * filter queries the firstName field.
     */
    public static ResourceFilter<User> getFilter(String name, String match) throws InvalidArgumentCirrusException {
        if("username".equals(name) || "username".equals(name)) {
            return containsFilter("username", User::getUsername, match);
        } else if("firstName".equals(name)) {
            return containsFilter("firstName", User::getFirstName, match);
        } else if("lastName".equals(name)) {
            return containsFilter("lastName", User::getLastName, match);
        } else if("email".equals(name)) {
            return containsFilter("email", User::getEmail, match);
        } else if("phoneNumber".equals(name)) {
            return containsFilter("phoneNumber", User::getPhoneNumber, match);
        } else if("company".equals(name)) {
            return containsFilter("company", User::getCompany, match);
        } else if("roles".equals(name)) {
            return containsListFilter("roles", User::getRoles, match);
        } else if("permissions".equals(name)) {
            return containsListFilter("permissions", User::getPermissions, match);
        }
        throw new InvalidArgumentCirrusException(name, match, "Invalid field name");
    }

    /**
     * A null field value never matches: with match ann, a user whose firstName is Joanna matches,
     * and one with no firstName set does not.
     */
    private static ResourceFilter<User> containsFilter(String key, Function<User,String> getter, String match) {
        return new ResourceFilter<User>() {
            @Override
            public boolean apply(User mqttuser) {
                String value = getter.apply(mqttuser);
                return value != null && value.contains(match);
            }

            @Override
            public Condition toCondition(Object val) {
                return new Condition(key, Operator.CONTAINS, val.toString());
            }
        };
    }
    
    /**
     * A list matches when any element contains match as a substring, checked by matchTopic; with
     * match adm, roles [admin, viewer] match, while a null roles list does not.
     */
    private static ResourceFilter<User> containsListFilter(String key, Function<User,List<String>> getter, String match) {
        return new ResourceFilter<User>() {
            @Override
            public boolean apply(User mqttuser) {
                return matchTopic(match, getter.apply(mqttuser));
            }

            @Override
            public Condition toCondition(Object val) {
                return new Condition(key, Operator.CONTAINS, val.toString());
            }
        };
    }

    /**
     * Stops at the first element that contains val; a null or empty list returns false without
     * looking at val.
     */
    public static boolean matchTopic(String val, List<String> topics) {
        if(topics == null || topics.isEmpty()) return false;
        for(String topic : topics) {
            if(topic.contains(val)) return true;
        }
        return false;
    }

}
