/*
 * An edge node filter that accepts a status whose group id contains the match text as a substring.
 */
package com.valsaria.chariot.sparkplug.filter;

import com.valsaria.chariot.sparkplug.EdgeStatus;

public class GroupIdFilter extends EdgeNodeFilter {
    
    public GroupIdFilter(String match) {
        this.match = match;
    }
    
    @Override
    public boolean apply(EdgeStatus input) {
        return input.getGroupId().contains(this.match);
    }
}
