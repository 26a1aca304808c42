/*
 * An edge node filter that accepts a status whose IP address text contains the match as a
 * substring.
 */
package com.valsaria.chariot.sparkplug.filter;

import com.valsaria.chariot.sparkplug.EdgeStatus;

public class IpAddressFilter extends EdgeNodeFilter {
    
    public IpAddressFilter(String match) {
        this.match = match;
    }
    
    @Override
    public boolean apply(EdgeStatus input) {
        return input.getIpAddress().contains(this.match);
    }
}
