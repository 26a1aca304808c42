/*
 * Reads server options by key from a Properties object, parsing the value on every call and using
 * a built-in default when the key is absent.
 */
package com.valsaria.chariot.server.core;

import java.util.Properties;

public class ServerOptions {

    public static final String ALLOW_ANONYMOUS                  = "allow_anonymous";
    public static final String ANONYMOUS_AUTH_USERNAME          = "anonymous_authorization_username";
    public static final String ALLOW_EMPTY_CLIENT_ID            = "allow_empty_client_id";
    public static final String MAX_ACTIVE_CLIENTS               = "max_active_clients";
    public static final String KEEP_ALIVE_CHECK_INTERVAL        = "keep_alive_check_interval";
    public static final String RE_DELIVERY_INTERVAL             = "redelivery_interval";

    /**
     * Held by reference, so later changes to the Properties show up in later reads.
     */
    private Properties serverProps;

    public ServerOptions(Properties props){
        this.serverProps = props;
    }

    public boolean allowAnonymous(){
        // parseBoolean yields true only for "true" in any letter case, so a value such as "yes"
        // reads as false.
        return Boolean.parseBoolean(this.serverProps.getProperty(ALLOW_ANONYMOUS,"true"));
    }

    public String anonymousAuthUsername(){
        return this.serverProps.getProperty(ANONYMOUS_AUTH_USERNAME,"anonymous");
    }

    public boolean allowEmptyClientId(){
        return Boolean.parseBoolean(this.serverProps.getProperty(ALLOW_EMPTY_CLIENT_ID,"true"));
    }

    public int maxClients() {
        // With no setting the limit is Integer.MAX_VALUE; a non-numeric value throws
        // NumberFormatException here, as it does for the two intervals below.
        return Integer.parseInt(this.serverProps.getProperty(MAX_ACTIVE_CLIENTS, String.valueOf(Integer.MAX_VALUE)));
    }

    public long getKeepAliveCheckInterval(){
        return Long.parseLong(this.serverProps.getProperty(KEEP_ALIVE_CHECK_INTERVAL, "1000"));
    }

    public long getReDeliveryInterval(){
        return Long.parseLong(this.serverProps.getProperty(RE_DELIVERY_INTERVAL, "1000"));
    }

}
