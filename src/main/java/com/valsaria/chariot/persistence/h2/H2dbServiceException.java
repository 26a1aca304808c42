/*
 * Checked exception that wraps an underlying exception as its cause, with an optional message
 * describing the failure.
 */
package com.valsaria.chariot.persistence.h2;

public class H2dbServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public H2dbServiceException(Exception e) {
        super(e);
    }

    public H2dbServiceException(String msg, Exception e) {
        super(msg, e);
    }
}
