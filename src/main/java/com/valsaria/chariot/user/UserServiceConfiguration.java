/*
 * Holds the user service's username and password rules, each as a regex plus a policy message, on
 * top of the encrypted configuration base class. The values are converted from a component
 * property map.
 */
package com.valsaria.chariot.user;

import com.valsaria.chariot.api.service.config.AbstractEncryptedConfiguration;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

public class UserServiceConfiguration extends AbstractEncryptedConfiguration {

    /**
     * Public and null by default, so a key missing from the property map leaves its value null for
     * the getters below; Jackson fills these fields directly.
     */
    public String usernameRegex = null;
    public String usernamePolicyMsg = null;
    public String passwordRegex = null;
    public String passwordPolicyMsg = null;
    
    public static UserServiceConfiguration fromProperties(Map<String, Object> properties) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        // Unknown keys are skipped, so the map may carry more properties than this class declares.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper.convertValue(properties, UserServiceConfiguration.class);
    }

    public String getUsernameRegex() {
        return usernameRegex;
    }

    public String getPasswordRegex() {
        return passwordRegex;
    }

    public String getUsernamePolicyMsg() {
        return usernamePolicyMsg;
    }

    public String getPasswordPolicyMsg() {
        return passwordPolicyMsg;
    }
}
