/*
 * An edge node filter that accepts a status whose edge node id contains the match text; an empty
 * match accepts every status.
 */
package com.valsaria.chariot.sparkplug.filter;

import com.valsaria.chariot.sparkplug.EdgeStatus;

public class EdgeNodeIdFilter extends EdgeNodeFilter {
    
    public EdgeNodeIdFilter(String match) {
        this.match = match;
    }
    
    @Override
    public boolean apply(EdgeStatus input) {
        return input.getEdgeNodeId().contains(this.match);
    }
}
