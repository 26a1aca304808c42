/*
 * Runs LoggingService with permissions from an admin UserStack and a second H2 store named logging
 * in the same temporary folder. A fake web socket queues every streamed line in streamed. Tests
 * write through a logback logger named …test.LoggingJob and then check the result with nextLine, a
 * /logs query or /logging actions built by the logging helper. close() clears the test logger's
 * level before deactivating, so a level set by one test does not leak into the next.
 */
package com.valsaria.chariot.logging;

import static com.valsaria.chariot.testutil.UserStack.call;
import static com.valsaria.chariot.testutil.UserStack.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsaria.chariot.api.model.ChariotRequest;
import com.valsaria.chariot.api.model.LogEntry;
import com.valsaria.chariot.api.model.Response;
import com.valsaria.chariot.api.service.IChariotWebSocket;
import com.valsaria.chariot.logging.impl.LoggingService;
import com.valsaria.chariot.persistence.h2.impl.H2PersistenceService;
import com.valsaria.chariot.testutil.TestPersistence;
import com.valsaria.chariot.testutil.UserStack;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/** Log lines reach LoggingService through its logback appender (live to /logstream, stored for /logs); /logging sets levels. */
class LoggingServiceTest {

    private static final String NAME = "com.valsaria.chariot.test.LoggingJob";
    /**
     * The logger is cast to the logback Logger so tests can set and read its level directly.
     */
    private final Logger log = (Logger) LoggerFactory.getLogger(NAME);

    @TempDir
    Path dir;
    UserStack app;
    H2PersistenceService logStore;
    LoggingService logging = new LoggingService();
    final BlockingQueue<String> streamed = new LinkedBlockingQueue<>();

    @BeforeEach
    void wire() throws Exception {
        app = UserStack.asAdmin(dir);
        // This separate store, not app.store, is bound to the service, so logs stored for /logs go
        // here.
        logStore = TestPersistence.open(dir, "logging");
        logging.bindIPermissionService(app.permissions);
        logging.bindIPersistenceService(logStore);
        call(logging, "activate", (Object) null);
        // Every message sent to the socket is queued, including lines from other loggers, which
        // nextLine skips.
        logging.addSocket(new IChariotWebSocket() {
            public String getId() {
                return "s1";
            }

            public void sendMessage(String message) {
                streamed.add(message);
            }

            public String getAlias() {
                return "/logstream";
            }
        });
    }

    @AfterEach
    void close() throws Exception {
        // Setting the level to null makes the logger inherit its parent's level again.
        log.setLevel(null);
        call(logging, "deactivate");
        TestPersistence.close(logStore);
        app.close();
    }

    /** The next streamed line from the test logger, or null if none comes within the time given. */
    private String nextLine(long millis) throws InterruptedException {
        // One deadline covers all polls, and each poll waits only the time left, so unrelated
        // lines do not stretch the wait. Once the time left is zero or less, poll returns null
        // straight away if the queue is empty.
        long deadline = System.currentTimeMillis() + millis;
        for (String m; (m = streamed.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
            // The filter keeps only lines containing LoggingJob. The two loggers in the last test
            // share that suffix, so a null there means their lines were never streamed.
            if (m.contains("LoggingJob")) {
                return m;
            }
        }
        return null;
    }

    private ChariotRequest logging(String action, Map<String, String> params) {
        ChariotRequest req = request("/logging", null, null);
        req.getParameters().put("action", action);
        req.getParameters().putAll(params);
        return req;
    }

    @Test
    void logLinesAreStreamedAndStored() throws Exception {
        log.warn("pump 7 pressure high");
        String line = nextLine(5_000);
        assertTrue(line != null && line.contains("pump 7 pressure high") && line.contains("WARN"), line);

        ChariotRequest query = request("/logs", null, null);
        query.getParameters().put("messageFilter", "pump 7");
        List<LogEntry> stored = List.of();
        // Stored lines may lag behind the stream, so /logs is queried every 100 ms for up to five
        // seconds until the messageFilter finds a match.
        for (long deadline = System.currentTimeMillis() + 5_000; stored.isEmpty() && System.currentTimeMillis() < deadline; Thread.sleep(100)) {
            stored = ((Response<LogEntry>) logging.read(query).getDataObject()).getResults();
        }
        assertEquals(1, stored.size());
        assertEquals("pump 7 pressure high", stored.get(0).getMessage());
        // The stored logger name has its first three segments cut to initials, so
        // com.valsaria.chariot.test.LoggingJob is stored as c.v.c.test.LoggingJob.
        assertTrue(stored.get(0).getLogger().matches("c\\.v\\.c\\.\\w+\\.LoggingJob"), stored.get(0).getLogger());
    }

    @Test
    void levelChangesTakeEffectOnLogbackAndReset() throws Exception {
        // setLevel takes name and level as request parameters and sets the level on the logback
        // logger itself, as getLevel confirms.
        logging.action(logging("setLevel", Map.of("name", NAME, "level", "WARN")));
        assertEquals(Level.WARN, log.getLevel());
        // INFO is below WARN, so quiet is dropped and the next LoggingJob line streamed is loud.
        log.info("quiet");
        log.warn("loud");
        assertTrue(nextLine(5_000).contains("loud"));
        // Reading /logging with the logger name as the id returns a map holding the name and
        // level.
        assertEquals(Map.of("name", NAME, "level", "WARN"), logging.read(request("/logging", NAME, null)).getDataObject());

        logging.action(logging("setLevel", Map.of("name", NAME, "level", "DEBUG")));
        log.debug("details");
        assertTrue(nextLine(5_000).contains("details"));
        // resetLevels clears the explicit level, so getLevel returns null and the logger inherits
        // again.
        logging.action(logging("resetLevels", Map.of()));
        assertNull(log.getLevel());

        // setLevel without a name parameter is refused with INVALID_ARGUMENT.
        assertEquals(CirrusErrorCode.INVALID_ARGUMENT, assertThrows(CirrusException.class,
                () -> logging.action(logging("setLevel", Map.of("level", "DEBUG")))).getCirrusErrorCode());
    }

    @Test
    void theLoggingAndPersistenceLoggersAreNotFedBack() throws Exception {
        // These loggers' names contain LoggingJob, so nextLine would return their lines if they
        // were streamed; the null result shows they are held back.
        LoggerFactory.getLogger("com.valsaria.chariot.persistence.h2.LoggingJob").warn("from the store");
        LoggerFactory.getLogger("com.valsaria.chariot.logging.LoggingJob").warn("from logging");
        assertNull(nextLine(1_000));
        // After deactivate, nothing reaches the socket. Activating again streams to the same
        // socket, so the socket survives a reactivation.
        call(logging, "deactivate");
        log.warn("after deactivation");
        assertNull(nextLine(1_000));
        call(logging, "activate", (Object) null);
        log.warn("reactivated");
        assertTrue(nextLine(5_000).contains("reactivated"));
    }
}
