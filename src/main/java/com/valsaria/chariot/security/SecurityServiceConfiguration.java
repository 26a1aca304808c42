/*
 * Holds the security service settings: whether the default realm is on, the token and ticket
 * timeouts, and the token signing key. Values come from a Properties object, and defaults cover
 * the keys that are missing.
 */
package com.valsaria.chariot.security;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.javaprop.JavaPropsMapper;

import java.io.IOException;
import java.util.Properties;

public class SecurityServiceConfiguration {

    public Boolean defaultRealmEnabled;
    public Long tokenTimeout;
    public Long ticketTimeout;
    public String tokenSigningKey;

    /**
     * Defaults are a token timeout of 1800000, a ticket timeout of 5000 and the default realm
     * enabled. The signing key has no default and stays null unless it is supplied.
     */
    public SecurityServiceConfiguration(){
        this.tokenTimeout = 1800000L;
        this.ticketTimeout = 5000L;
        this.defaultRealmEnabled = true;
    }

    public Boolean isDefaultRealmEnabled() {
        return defaultRealmEnabled;
    }

    public Long getTokenTimeout() {
        return tokenTimeout;
    }

    public Long getTicketTimeout() {
        return ticketTimeout;
    }

    public String getTokenSigningKey() {
        return tokenSigningKey;
    }

    /**
     * Keys are matched to the public field names. Unknown keys are ignored, and absent keys leave
     * the constructor defaults untouched.
     */
    public static SecurityServiceConfiguration fromProperties(Properties properties) throws IOException {
        JavaPropsMapper mapper = new JavaPropsMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        return mapper.readPropertiesAs(properties, SecurityServiceConfiguration.class);
    }
}
