package com.valsaria.chariot.server.core;

import java.io.IOException;

/**
 * Checked IOException thrown when a channel is found already closed (explicitly closed SSL session,
 * closed channel or end-of-stream), so callers can tell it apart from other I/O failures.
 */
public class ChannelClosedException extends IOException {

    /**
     * Exceptions are Serializable, so this fixes the serial form version.
     */
    private static final long serialVersionUID = 1L;

    public ChannelClosedException() {
    }

    public ChannelClosedException(String message) {
        super(message);
    }
}
