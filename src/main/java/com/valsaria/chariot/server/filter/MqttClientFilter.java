/*
 * Defines a client predicate that keeps a match string and tests it against a ClientInfo. The
 * concrete filter is chosen by field name.
 */
package com.valsaria.chariot.server.filter;

import com.valsaria.chariot.server.ClientInfo;
import com.valsaria.common.util.exception.InvalidArgumentCirrusException;

public abstract class MqttClientFilter {
    public static final String FIELD_CLIENT_ID = "clientId";
    public static final String FIELD_IP_ADDRESS = "ipAddress";
    protected String match;
    
    public abstract boolean apply(ClientInfo status);
    
    /**
     * Field names must equal a constant exactly, so "ClientId" or a null field is rejected; match
     * is passed through unchecked.
     */
    public static MqttClientFilter getFilter(String field, String match) throws InvalidArgumentCirrusException {
        if (FIELD_CLIENT_ID.equals(field)) {
            return new ClientIdFilter(match);
        } else if (FIELD_IP_ADDRESS.equals(field)) {
        	return new IpAddressFilter(match);
        }
        // Reached for any unrecognised field, and the field and match are reported back in the
        // exception.
        throw new InvalidArgumentCirrusException(field, match, "Invalid field name");
    }
}
