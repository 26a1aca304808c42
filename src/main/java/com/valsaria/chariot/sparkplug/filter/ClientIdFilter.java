/*
 * An edge node filter that accepts a status whose client id contains the match text as a
 * substring.
 */
package com.valsaria.chariot.sparkplug.filter;

import com.valsaria.chariot.sparkplug.EdgeStatus;

public class ClientIdFilter extends EdgeNodeFilter {
    
    public ClientIdFilter(String match) {
        this.match = match;
    }
    
    @Override
    public boolean apply(EdgeStatus input) {
        return input.getClientId().contains(this.match);
    }
}
