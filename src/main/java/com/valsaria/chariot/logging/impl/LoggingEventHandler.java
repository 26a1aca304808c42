/*
 * Receives each event ChariotLoggingAppender forwards from its background executor.
 */
package com.valsaria.chariot.logging.impl;

import ch.qos.logback.classic.spi.ILoggingEvent;

public interface LoggingEventHandler {

    void handleLoggingEvent(ILoggingEvent loggingEvent);
}
