/*
 * Checked exception carrying a cause and an optional message; H2Server.start throws it when the
 * TCP server fails to start.
 */
package com.valsaria.chariot.persistence.h2;

public class H2DbServerException extends Exception {
    private static final long serialVersionUID = 1L;

    public H2DbServerException(Exception e) {
        super(e);
    }

    public H2DbServerException(String msg, Exception e) {
        super(msg, e);
    }

}
