/*
 * Base for filters over EdgeStatus records, with a factory that turns a field name and match text
 * into the matching substring filter.
 */
package com.valsaria.chariot.sparkplug.filter;

import com.valsaria.chariot.sparkplug.EdgeStatus;
import com.valsaria.common.util.exception.InvalidArgumentCirrusException;

public abstract class EdgeNodeFilter extends SparkplugFilter<EdgeStatus> {
    
    public static final String FIELD_EDGE_NODE_ID = "edgeNodeId";
    public static final String FIELD_GROUP_ID = "groupId";
    public static final String FIELD_DEVICE_ID = "deviceId";
    public static final String FIELD_CLIENT_ID = "clientId";
    public static final String FIELD_IP_ADDRESS = "ipAddress";
    
    
    /**
     * Each field name is compared with equals on the constant, so a null field reaches the
     * exception rather than failing here. Any name without a branch, deviceId included, is
     * rejected with InvalidArgumentCirrusException carrying the field and the match.
     */
    public static EdgeNodeFilter getEdgeNodeFilter(String field, String match) throws InvalidArgumentCirrusException {
        if (FIELD_EDGE_NODE_ID.equals(field)) {
            return new EdgeNodeIdFilter(match);
        } else if (FIELD_GROUP_ID.equals(field)) {
            return new GroupIdFilter(match);
        } else if (FIELD_CLIENT_ID.equals(field)) {
            return new ClientIdFilter(match);
        } else if (FIELD_IP_ADDRESS.equals(field)) {
            return new IpAddressFilter(match);
        }
        
        throw new InvalidArgumentCirrusException(field, match, "Invalid field name");
    }
    
}
