/*
 * Checked IOException subtype for an outbound queue overflow, with the four usual constructor
 * forms, so existing IOException handlers catch it.
 */
package com.valsaria.chariot.server.core;

import java.io.IOException;

public class OutboundQueueOverflowException extends IOException {

    private static final long serialVersionUID = 1L;

    public OutboundQueueOverflowException() {
    }

    public OutboundQueueOverflowException(String message, Throwable cause) {
        super(message, cause);
    }

    public OutboundQueueOverflowException(String message) {
        super(message);
    }

    public OutboundQueueOverflowException(Throwable cause) {
        super(cause);
    }

}
