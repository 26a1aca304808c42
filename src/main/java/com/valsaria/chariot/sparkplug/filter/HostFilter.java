/*
 * Filters HostStatus records by a substring match on one field, chosen by name through
 * getHostFilter. Each branch returns an anonymous subclass that reads its field, rejects a null
 * value and otherwise tests contains against the match passed to the public constructor.
 */
package com.valsaria.chariot.sparkplug.filter;

import com.valsaria.chariot.sparkplug.HostStatus;
import com.valsaria.common.util.exception.InvalidArgumentCirrusException;

public abstract class HostFilter extends SparkplugFilter<HostStatus> {
    
    public static final String FIELD_HOST_ID = "hostId";
    public static final String FIELD_CLIENT_ID = "clientId";
    public static final String FIELD_STATE_TOPIC = "stateTopic";
    public static final String FIELD_IP_ADDRESS = "ipAddress";
    
    
    /**
     * An unknown or null field name throws InvalidArgumentCirrusException with the field and the
     * match. For example, getHostFilter("hostId", "p1") accepts a host whose id is "sp1-host" and
     * rejects one with a null id.
     */
    public static HostFilter getHostFilter(String field, String match) throws InvalidArgumentCirrusException {
        if (FIELD_HOST_ID.equals(field)) {
            return new HostFilter(match) {
                @Override
                public boolean apply(HostStatus input) {
                    return (input.getHostId() != null && input.getHostId().contains(this.match));
                }
            };
        } else if (FIELD_STATE_TOPIC.equals(field)) {
            return new HostFilter(match) {
                @Override
                public boolean apply(HostStatus input) {
                    return (input.getStateTopic() != null && input.getStateTopic().contains(this.match));
                }
            };
        } else if (FIELD_CLIENT_ID.equals(field)) {
            return new HostFilter(match) {
                @Override
                public boolean apply(HostStatus input) {
                    return (input.getClientId() != null && input.getClientId().contains(this.match));
                }
            };
        } else if (FIELD_IP_ADDRESS.equals(field)) {
            return new HostFilter(match) {
                @Override
                public boolean apply(HostStatus input) {
                    return (input.getIpAddress() != null && input.getIpAddress().contains(this.match));
                }
            };
        }
        
        throw new InvalidArgumentCirrusException(field, match, "Invalid field name");
    }
    
    /**
     * Subclasses receive their match text only through this constructor, which sets the inherited
     * field that every apply reads.
     */
    public HostFilter(String match) {
        this.match = match;
    }
    
}
