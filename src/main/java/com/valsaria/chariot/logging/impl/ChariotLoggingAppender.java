/*
 * Forwards logback events to a LoggingEventHandler on a background executor, so the thread that
 * logged never runs the handler's work. The constructor binds the appender to the SLF4J factory's
 * logback context. It also adds a filter that rejects events from the persistence and logging
 * packages, which keeps the handler's own logging from being appended again. append, start and
 * stop share appenderLock, and start replaces an executor that an earlier stop shut down.
 */
package com.valsaria.chariot.logging.impl;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.Context;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import com.valsaria.common.util.ThreadUtils;

import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChariotLoggingAppender extends AppenderBase<ILoggingEvent> {

    static final Logger logger = LoggerFactory.getLogger(ChariotLoggingAppender.class);
    protected static final String APPENDING_KEY = ChariotLoggingAppender.class.getName() + ".appending";
    protected static final String APPENDER_NAME = "ChariotLoggingAppender";

    private LoggingEventHandler handler;
    private final Object appenderLock = new Object();
    private ThreadPoolExecutor executor = ThreadUtils.getNamedSingleThreadExecutor("CharLogAppender");


    protected ChariotLoggingAppender(LoggingEventHandler handler) {
        this.handler = handler;
        // The cast needs logback to be the SLF4J binding; any other factory throws
        // ClassCastException here.
        setContext((Context) LoggerFactory.getILoggerFactory());
        setName(APPENDER_NAME);
        // Ignore any loggers from the persistence and Chariot logging packages
        addFilter(new Filter<ILoggingEvent>() {
            @Override
            public FilterReply decide(ILoggingEvent event) {
                if (event.getLoggerName().startsWith("com.valsaria.chariot.persistence")
                        || event.getLoggerName().startsWith("com.valsaria.chariot.logging")) {
                    return FilterReply.DENY;
                }

                return FilterReply.NEUTRAL;
            }
        });
    }

    @Override
    protected void append(final ILoggingEvent event) {
        synchronized (appenderLock) {
            if (event == null) {
                return;
            }

            // Events arriving while stopped are dropped, not queued.
            if (!isStarted()) {
                return;
            }

            // Fixes the message, thread name and MDC into the event before another thread reads
            // it.
            event.prepareForDeferredProcessing();
            executor.execute(() -> {
                logger.trace("Appending logging event: {}", event.getFormattedMessage());
                handler.handleLoggingEvent(event);
            });
        }
    }

    @Override
    public void start() {
        synchronized (appenderLock) {
            if (executor.isShutdown()) {
                executor = ThreadUtils.getNamedSingleThreadExecutor("CharLogAppender");
            }
            super.start();
        }

    }

    @Override
    public void stop() {
        synchronized (appenderLock) {
            // Marking the appender stopped first, under the lock append uses, keeps new tasks from
            // being queued while the executor shuts down.
            super.stop();
            ThreadUtils.shutdownExecutorNow(executor);
        }
    }
}
