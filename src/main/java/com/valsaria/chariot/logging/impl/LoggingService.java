/*
 * Exposes logback logger levels and stored log entries as Chariot REST endpoints, and streams live
 * log events to websocket clients. On activation it attaches a ChariotLoggingAppender, with this
 * service as handler, to the root logger. Each event becomes a LogEntry that is broadcast as JSON
 * to every registered socket and, while a persistence service is bound, queued in
 * pendingLogEntries. The queue is written in batches, either when it reaches the batch size or
 * when a delayed PendingLogEntryTask fires; both paths hold logEntryLock. The /logging path reads
 * and sets levels, resets them to remembered originals, and exports a zip of log files and the
 * persisted store, while /logs queries the stored entries.
 */
package com.valsaria.chariot.logging.impl;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;

import com.valsaria.chariot.api.model.ChariotRequest;
import com.valsaria.chariot.api.model.ChariotRequestVersion;
import com.valsaria.chariot.api.model.ChariotResponse;
import com.valsaria.chariot.api.model.ChariotVersion;
import com.valsaria.chariot.api.model.LogEntry;
import com.valsaria.chariot.api.model.PersistedResource;
import com.valsaria.chariot.api.model.Response;
import com.valsaria.chariot.api.model.persistence.Condition;
import com.valsaria.chariot.api.model.persistence.Operator;
import com.valsaria.chariot.api.model.persistence.QueryRequest;
import com.valsaria.chariot.api.model.persistence.QueryResult;
import com.valsaria.chariot.api.service.IChariotRequestHandler;
import com.valsaria.chariot.api.service.IChariotWebSocket;
import com.valsaria.chariot.api.service.IChariotWebSocketHandler;
import com.valsaria.chariot.api.service.IPermissionService;
import com.valsaria.chariot.api.service.IPersistenceService;
import com.valsaria.chariot.api.util.AuthUtils;
import com.valsaria.chariot.common.model.PermissionAction;
import com.valsaria.chariot.common.util.SystemUtils;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.ThreadUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.common.util.exception.InternalErrorCirrusException;
import com.valsaria.common.util.exception.InvalidArgumentCirrusException;
import com.valsaria.common.util.exception.NotFoundCirrusException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.NotImplementedException;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered both as a request handler and as a websocket handler; the configuration PID is
 * optional, so the component activates without any configuration.
 */
@Component(
        service = {IChariotRequestHandler.class, IChariotWebSocketHandler.class},
        name = LoggingService.PID,
        configurationPolicy = ConfigurationPolicy.OPTIONAL,
        configurationPid = LoggingService.PID)
public class LoggingService implements IChariotRequestHandler, IChariotWebSocketHandler, LoggingEventHandler {

    // This logger lives in the logging package, so the appender's filter denies its events and the
    // trace calls in handleLoggingEvent do not feed back into the stream.
    static final Logger logger = LoggerFactory.getLogger(LoggingService.class);

    static final String PID = "com.valsaria.chariot.logging";
    private static final String DOMAIN = "logging";
    // Both permission strings are registered in activate; read requires PERMISSION_READ and action
    // requires PERMISSION_ACTION.
    private static final String PERMISSION_READ = AuthUtils.getPermissionString(DOMAIN, PermissionAction.READ);
    private static final String PERMISSION_ACTION = AuthUtils.getPermissionString(DOMAIN, PermissionAction.ACTION);

    // read and action tell the two endpoints apart by comparing these constants with the request's
    // servlet path.
    private static final String PATTERN_LOGGING = "/logging";
    private static final String PATTERN_LOGS = "/logs";
    private static final String WEBSOCKET_ALIAS = "/logstream";

    private static final String ACTION_SET_LEVEL = "setLevel";
    private static final String ACTION_RESET_LEVELS = "resetLevels";
    private static final String ACTION_EXPORT = "export";

    private static final String KEY_NAME = "name";
    private static final String KEY_LEVEL = "level";
    private static final String KEY_MODIFIED = "modified";
    private static final String KEY_MAX_LEVEL = "maxLevel"; // >=
    private static final String KEY_MSG_FILTER = "messageFilter"; // contains
    private static final String KEY_LOGGER_FILTER = "loggerFilter"; // contains
    // For timestamps maxTimestamp = newest, minTimestamp = oldest
    private static final String KEY_MAX_TIMESTAMP = "maxTimestamp";  // <=
    private static final String KEY_MIN_TIMESTAMP = "minTimestamp"; // >=

    // Both paths are relative, so they resolve against the process's working directory.
    private static final String LOG_DIRECTORY = "log";
    private static final String LOG_EXPORT_FILEPATH = "tmp/logs.zip";

    private static final Integer DEFAULT_LOGS_READ_LIMIT = 25;
    // Batch write up to 1,000 log entries every half second
    private static final Integer PERSIST_BATCH_SIZE = 1_000;
    // Milliseconds between the first queued entry and the scheduled flush.
    private static final long PERSIST_BATCH_DELAY = 500;

    // Although the map is concurrent, add, remove and the broadcast loop also hold mapLock, so a
    // socket is never added or removed partway through one broadcast.
    private final Map<String, IChariotWebSocket> socketMap = new ConcurrentHashMap<>();
    private final Object mapLock = new Object();

    private ChariotLoggingAppender appender;
    private ObjectMapper mapper = new ObjectMapper();

    // Logging stream
    private boolean persistenceEnabled = true;
    // Guarded by logEntryLock; filled by handleLoggingEvent and emptied by persistLogEntries.
    private List<PersistedResource<?>> pendingLogEntries = new ArrayList<>();
    private Object logEntryLock = new Object();
    private ScheduledThreadPoolExecutor taskScheduler;
    // The flush currently scheduled, if any; a new one is scheduled only when this is null,
    // cancelled or done.
    private ScheduledFuture<?> taskFuture;

    // Log levels
    private Map<String, Level> logLevelMap = new HashMap<>();
    private final Object logLevelLock = new Object();

    public IPermissionService permissionService;
    public IPersistenceService persistenceService;

    @Reference
    public void bindIPermissionService(IPermissionService permissionService) {
        logger.debug("Binding Permission Service");
        this.permissionService = permissionService;
    }

    // The target filter binds only the persistence service whose name property equals DOMAIN.
    @Reference (
            target = "(name=" + DOMAIN + ")"
    )
    public void bindIPersistenceService(IPersistenceService persistenceService) {
        logger.debug("Binding Persistence Service [{}]", persistenceService.getName());
        this.persistenceService = persistenceService;
    }

    // With the field null, new events are still broadcast but are no longer queued or persisted.
    public void unbindIPersistenceService(IPersistenceService persistenceService) {
        logger.debug("Unbinding Persistence Service [{}]", persistenceService.getName());
        this.persistenceService = null;
    }

    @SuppressWarnings("unused")
    @Activate
    void activate(ComponentContext context) throws Exception {
        logger.debug("Logging Service ACTIVATED");

        try {
            // The scheduler must exist before the appender starts, because handleLoggingEvent
            // calls taskScheduler.isShutdown for each event.
            taskScheduler = ThreadUtils.getNamedSingleScheduledThreadPoolExecutor("LogEntryScheduler");

            ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(ch.qos.logback.classic.Logger.ROOT_LOGGER_NAME);

            // The appender instance is kept across deactivate and activate; its start method
            // rebuilds the executor that stop shut down.
            if (appender == null) {
                logger.debug("Initializing the Chariot Logging Appender");
                appender = new ChariotLoggingAppender(this);
            }

            // Always start the appender
            logger.debug("Starting the Chariot Logging Appender");
            appender.start();

            // Always attach the appender to the root logger
            if (!rootLogger.isAttached(appender)) {
                logger.debug("Attaching the Chariot Logging Appender");
                rootLogger.addAppender(appender);
            }

            // Register the logging permissions
            permissionService.registerPermissions(DOMAIN, getPermissionList());

        } catch (Exception e) {
            // Any failure during activation, including permission registration, stops the whole
            // framework rather than leaving logging half set up.
            logger.error("An error occured while activating component {}", PID, e);
            SystemUtils.stopFramework();
        }
    }

    @Deactivate
    void deactivate() {
        logger.debug("Logging Service DEACTIVATED");

        if (appender != null) {
            logger.debug("Stopping the ChariotLoggingAppender");
            // Stopping the appender first stops new events reaching this service before the
            // scheduler is shut down.
            appender.stop();
        }

        synchronized (logEntryLock) {
            // Holding logEntryLock means the shutdown cannot interleave with an event being queued
            // or a flush in progress.
            ThreadUtils.shutdownExecutor(taskScheduler, PERSIST_BATCH_DELAY, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Gets the permissions exported by this service
     */
    private List<String> getPermissionList() {
        List<String> permissionList = new ArrayList<>();

        permissionList.add(PERMISSION_READ);
        permissionList.add(PERMISSION_ACTION);

        return permissionList;
    }

    @Override
    public void handleLoggingEvent(ILoggingEvent event) {
        logger.trace("Handling logging event {}", event.getFormattedMessage());

        // Shortens every package segment except the last to its first letter. For example,
        // "com.valsaria.chariot.Foo" becomes "c.c.c.Foo".
        String abbreviatedName = event.getLoggerName() != null ? event.getLoggerName().replaceAll("\\B\\w+(\\.[a-z])", "$1") : null;
        // The regex shortens a segment only when a segment starting with a lowercase letter
        // follows it. For example, "com.valsaria.chariot.Foo" yields "c.v.chariot.Foo", because
        // "chariot" is followed by the uppercase "Foo".
        LogEntry entry = LogEntry.newLogEntry(event.getTimeStamp(), event.getLevel().toString(), abbreviatedName, event.getThreadName(), event.getFormattedMessage());

        IThrowableProxy throwableProxy = event.getThrowableProxy();

        if (throwableProxy != null) {
            // The full stack trace is stored as one string alongside the message.
            entry.setStackTrace(ThrowableProxyUtil.asString(throwableProxy));
        }

        // Entries are only queued while a persistence service is bound; live streaming below
        // happens either way.
        if (persistenceEnabled && persistenceService != null) {
            synchronized (logEntryLock) {
                pendingLogEntries.add(entry.toPersistedResource());

                // Example: the 1,000th queued entry cancels the pending timer without interrupting
                // it, and the whole batch is written right away on the appender's thread.
                if (pendingLogEntries.size() >= PERSIST_BATCH_SIZE) {
                    if (taskFuture != null) {
                        taskFuture.cancel(false);
                    }

                    persistLogEntries();
                } else {
                    // Make sure the task is scheduled
                    if ((taskFuture == null || taskFuture.isCancelled() || taskFuture.isDone()) && !taskScheduler.isShutdown()) {
                        taskFuture = taskScheduler.schedule(new PendingLogEntryTask(), PERSIST_BATCH_DELAY, TimeUnit.MILLISECONDS);
                    }
                }
            }
        }

        // Send the logs to all clients
        synchronized (mapLock) {
            // The entry is serialised again for each socket; a failure on one socket is printed
            // and the loop goes on to the rest.
            for (IChariotWebSocket socket : socketMap.values()) {
                try {
                    socket.sendMessage(mapper.writeValueAsString(entry));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Callers hold logEntryLock. The list is cleared only after create returns, so if create
    // throws, the entries stay queued and go out with the next batch.
    private void persistLogEntries() {
        if (persistenceService != null) {
            persistenceService.create(pendingLogEntries);
            pendingLogEntries.clear();
        }
    }

    @Override
    public void onMessage(String id, String message) {
        // No message handling implemented for logging
    }

    @Override
    public void addSocket(IChariotWebSocket socket) {
        synchronized (mapLock) {
            logger.debug("Adding Logging Socket with ID {}", socket.getId());
            // Sockets are keyed by ID, so a socket with an ID already present replaces the earlier
            // one.
            socketMap.put(socket.getId(), socket);
        }
    }

    @Override
    public void removeSocket(IChariotWebSocket socket) {
        synchronized (mapLock) {
            logger.debug("Removing Logging Socket with ID {}", socket.getId());
            socketMap.remove(socket.getId());
        }
    }

    @Override
    public String getAlias() {
        return DOMAIN;
    }

    @Override
    public List<String> getPatterns() {
        // The bare /logging path lists loggers, /logging/{name} reads one logger, and /logs
        // queries stored entries.
        return Arrays.asList(PATTERN_LOGGING, PATTERN_LOGGING + "/*", PATTERN_LOGS);
    }

    @Override
    public List<String> getWebSocketAliases() {
        return  Arrays.asList(WEBSOCKET_ALIAS);
    }

    @Override
    public boolean isCollection() {
        return false;
    }

    @Override
    public Map<String, Set<String>> getPropertyFilters() {
        return null;
    }

    @Override
    public List<String> getVersions() {
        return ChariotRequestVersion.getSupportedVersions();
    }

    @Override
    public ChariotResponse read(ChariotRequest request) throws CirrusException {
        // The read permission is checked before the path is examined.
        AuthUtils.authorize(PERMISSION_READ);

        boolean isLogsRequest = PATTERN_LOGS.equals(request.getServletPath());
        String[] pathTokens = request.getPathTokens();

        // Without path tokens the request is a collection read: all loggers for /logging, or a
        // filtered page of entries for /logs.
        if (pathTokens == null || pathTokens.length == 0) {
            if (!isLogsRequest) {
                logger.debug("Reading all log levels");
                boolean modified = false;
                Map<String, String> params = request.getParameters();

                if (params != null && !params.isEmpty()) {
                    // When modified is true, only loggers with an explicitly set level are listed.
                    if (params.containsKey(KEY_MODIFIED)) {
                        modified = Boolean.parseBoolean(params.get(KEY_MODIFIED));
                    }
                }

                return new ChariotResponse(true, null, getAllLoggers(modified));
            } else {
                logger.debug("Reading logs");
                Map<String, String> params = request.getParameters();

                // The limit falls back to 25 when the request gives none.
                Integer limit = request.getLimit(DEFAULT_LOGS_READ_LIMIT);
                Integer offset = request.getOffset();
                QueryRequest.QueryRequestBuilder builder = new QueryRequest.QueryRequestBuilder(LogEntry.TYPE).limit(limit).offset(offset);

                if (params.containsKey(KEY_MAX_LEVEL)) {
                    // The name is mapped to logback's integer level, and the condition keeps that
                    // level and above. For example, maxLevel=WARN gives 30000, which matches WARN
                    // (30000) and ERROR (40000) entries.
                    Integer maxLevelInt = Level.valueOf(params.get(KEY_MAX_LEVEL).toString()).toInteger();

                    builder.condition(new Condition("level", Operator.GREATER_THEN_EQUAL, maxLevelInt));
                }

                if (params.containsKey(KEY_MSG_FILTER)) {
                    String filter = params.get(KEY_MSG_FILTER);

                    builder.condition(new Condition("message", Operator.CONTAINS, filter));
                }

                if (params.containsKey(KEY_LOGGER_FILTER)) {
                    String filter = params.get(KEY_LOGGER_FILTER);

                    builder.condition(new Condition("logger", Operator.CONTAINS, filter));
                }

                if (params.containsKey(KEY_MAX_TIMESTAMP)) {
                    // Both timestamp bounds may be given to select a window; a non-numeric value
                    // throws NumberFormatException.
                    Long timestamp = Long.parseLong(params.get(KEY_MAX_TIMESTAMP));

                    builder.condition(new Condition("timestamp", Operator.LESS_THEN_EQUAL, timestamp));
                }

                if (params.containsKey(KEY_MIN_TIMESTAMP)) {
                    Long timestamp = Long.parseLong(params.get(KEY_MIN_TIMESTAMP));

                    builder.condition(new Condition("timestamp", Operator.GREATER_THEN_EQUAL, timestamp));
                }

                QueryRequest queryRequest = builder.build();
                QueryResult<?> result = persistenceService.query(queryRequest);
                List<LogEntry> resources = new ArrayList<>();

                // Each stored resource is converted back into a LogEntry before it is returned.
                for (PersistedResource<?> persistedResource : result.getResults()) {
                    resources.add(LogEntry.fromPersistedResource(persistedResource));
                }

                logger.trace("Returning {} log entries", resources.size());

                // The query's total count is returned with the offset and limit so clients can
                // page through the results.
                Response<LogEntry> response = new Response(resources, offset, limit, result.getTotal());
                return new ChariotResponse(true, null, response);
            }
        } else  {
            if (isLogsRequest) {
                // /logs has no per-item form, so any path token is rejected.
                throw new InvalidArgumentCirrusException("Invalid request path");
            } else {
                // A single parameter is tolerated, but two or more throw an unchecked
                // NotImplementedException rather than a CirrusException.
                if (request.getParameters() != null && request.getParameters().size() > 1) {
                    throw new NotImplementedException("Filtering not supported at this time");
                }

                // Only the first path token is used as the logger name; later tokens are ignored.
                String name = request.getPathTokens()[0];
                ch.qos.logback.classic.Logger reqLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(name);

                if (reqLogger == null) {
                    throw new NotFoundCirrusException(StringUtils.join("Logger with name ", name, " not found"));
                } else {
                    logger.trace("Logger found with name {}", name);
                    // Unset levels are shown as the logger's effective level.
                    return new ChariotResponse(true, null, getLoggerResponse(name, reqLogger.getEffectiveLevel()));
                }
            }
        }
    }

    @Override
    public ChariotResponse action(ChariotRequest request) throws CirrusException {
        String requestPath = request.getServletPath();
        String action = request.getAction();

        // Actions on /logs are refused before any permission check.
        if (PATTERN_LOGS.equals(requestPath)) {
            throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
        }

        AuthUtils.authorize(PERMISSION_ACTION);

        logger.debug("Handling Chariot Logging action: {}", action);

        if (PATTERN_LOGGING.equals(requestPath)) {
            logger.debug("handling the {} action on the [{}] endpoint", action, PATTERN_LOGGING);

            if (ACTION_SET_LEVEL.equals(action)) {
                Map<String, String> params = request.getParameters();

                // Both name and level are required; each missing one gets its own error message.
                if (params == null || params.size() == 0) {
                    throw new InvalidArgumentCirrusException("No parameters specified");
                }

                String name = params.get(KEY_NAME);
                String level = params.get(KEY_LEVEL);

                if (name == null) {
                    throw new InvalidArgumentCirrusException("No 'name' parameter specified");
                } else if (level == null) {
                    throw new InvalidArgumentCirrusException("No 'level' parameter specified");
                }

                ch.qos.logback.classic.Logger reqLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(name);
                // oldLevel may be null when the logger inherits its level; it is remembered as
                // null so that a reset restores inheritance.
                Level oldLevel = reqLogger.getLevel();
                Level oldLevelEff = reqLogger.getEffectiveLevel();
                // Level.toLevel falls back to DEBUG for an unrecognised name, so level=verbose
                // sets DEBUG instead of failing.
                Level newLevel = Level.toLevel(level);

                // Remembering the original and setting the new level happen under the same lock as
                // reset, so a reset cannot run between the two steps.
                synchronized (logLevelLock) {
                    logger.debug("Changing log level from [{}:{}] to [{}] for logger {}", oldLevel, oldLevelEff, newLevel, name);
                    logLevelChanged(name, oldLevel, newLevel);
                    reqLogger.setLevel(newLevel);
                }

                return new ChariotResponse(true, null, getLoggerResponse(name, newLevel));
            } else if (ACTION_RESET_LEVELS.equals(action)) {
                synchronized (logLevelLock) {
                    // Each remembered logger gets its original level back, and a null original
                    // makes it inherit again. The map is not cleared, so the first original
                    // remains the reset target.
                    for (String name : logLevelMap.keySet()) {
                        ch.qos.logback.classic.Logger reqLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(name);
                        Level oldLevel = logLevelMap.get(name);

                        logger.debug("Changing log level back to [{}] for logger {}", oldLevel, name);
                        reqLogger.setLevel(oldLevel);
                    }
                }

                return new ChariotResponse(true);
            } else if (ACTION_EXPORT.equals(action)) {
                ChariotVersion version = ChariotVersion.getCurrentVersion();
                logger.info("Exporting Chariot logs [{}, {}, {}]", version.getChariotVersion(), version.getBuildTimestamp(), version.getBuildPlatform());

                try {
                    // The archive is always rebuilt at the same relative path; createFile throws
                    // an IOException when the tmp directory does not exist, which is reported as
                    // an internal error.
                    Path logsZipFilePath = Paths.get(LOG_EXPORT_FILEPATH);

                    Files.deleteIfExists(logsZipFilePath);
                    Files.createFile(logsZipFilePath);

                    Path logsDirectoryPath = Paths.get(LOG_DIRECTORY);

                    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(logsZipFilePath))) {
                        // Add the log files to the zip
                        if (Files.exists(logsDirectoryPath)) {
                            // Files are found recursively, and entry names are relative to the log
                            // directory, so log/archive/a.log is stored as "archive/a.log"; lock
                            // files ending in .lck are skipped.
                            Files.walk(logsDirectoryPath)
                                    .filter(logPath -> !Files.isDirectory(logPath))
                                    .forEach(logPath -> {
                                        if (!logPath.toString().endsWith(".lck")) {
                                            ZipEntry logZipEntry = new ZipEntry(logsDirectoryPath.relativize(logPath).toString());

                                            try {
                                                out.putNextEntry(logZipEntry);
                                                Files.copy(logPath, out);
                                                out.closeEntry();
                                            } catch (IOException logException) {
                                                // A file that cannot be read is logged and skipped,
                                                // so the rest of the archive is still written.
                                                logger.error("Error adding logs zip entry {}", logPath, logException);
                                            }
                                        }
                                    });
                        } else {
                            logger.warn("No log directory [{}] found", logsDirectoryPath);
                        }

                        // Add the persistent store to the zip
                        if (persistenceEnabled && persistenceService != null) {
                            // The exported store is added at the archive root under its own file
                            // name, and only when it exists.
                            File exportedStore = persistenceService.exportStore();

                            if (exportedStore != null && exportedStore.exists()) {
                                Path filePath = exportedStore.toPath();
                                ZipEntry zipEntry = new ZipEntry(filePath.getFileName().toString());

                                try {
                                    out.putNextEntry(zipEntry);
                                    Files.copy(filePath, out);
                                    out.closeEntry();
                                } catch (IOException e) {
                                    logger.error("Error adding exported persistent store zip entry {}", filePath, e);
                                }
                            }
                        }
                    }

                    // The response returns the zip file itself with a zip content type, rather
                    // than a JSON body.
                    return new ChariotResponse(true, logsZipFilePath.toFile(), "application/zip");
                } catch (IOException e) {
                    logger.error("Error attmpting to export logs", e);
                    throw new InternalErrorCirrusException(e.getMessage());
                }
            } else {
                throw new InvalidArgumentCirrusException(StringUtils.join("Invalid request action ", action));
            }
        } else {
            throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
        }
    }

    // Only the first change per logger is recorded. For example, setting DEBUG and then WARN on a
    // logger that inherited its level keeps null, so a reset returns it to inheriting.
    private void logLevelChanged(String name, Level oldLevel, Level newLevel) {
        if (!logLevelMap.containsKey(name)) {
            logger.debug("Remembering original level {} of logger {}", oldLevel, name);
            logLevelMap.put(name, oldLevel);
        }
    }

    @SuppressWarnings("unused")
    public static void pack(String sourceDirPath, String zipFilePath) throws IOException {
        Path p = Files.createFile(Paths.get(zipFilePath));

        try (ZipOutputStream zs = new ZipOutputStream(Files.newOutputStream(p))) {
            Path pp = Paths.get(sourceDirPath);

            Files.walk(pp)
                    .filter(path -> !Files.isDirectory(path))
                    .forEach(path -> {
                        ZipEntry zipEntry = new ZipEntry(pp.relativize(path).toString());
                        try {
                            zs.putNextEntry(zipEntry);
                            Files.copy(path, zs);
                            zs.closeEntry();
                        } catch (IOException e) {
                            System.err.println(e);
                        }
                    });
        }
    }

    @Override
    public ChariotResponse create(ChariotRequest request) throws CirrusException {
        throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
    }

    @Override
    public ChariotResponse update(ChariotRequest request) throws CirrusException {
        throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
    }

    @Override
    public ChariotResponse delete(ChariotRequest request) throws CirrusException {
        throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
    }

    private Level getRootLogLevel() {
        return ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(ch.qos.logback.classic.Logger.ROOT_LOGGER_NAME)).getLevel();
    }

    // The loggers come from the logback context's list, so only loggers that have already been
    // created appear.
    private List<Map<String,Object>> getAllLoggers(boolean modified) {
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        List<Map<String, Object>> loggerList = new ArrayList<>();

        for (ch.qos.logback.classic.Logger log : lc.getLoggerList()) {
            logger.debug("Found Logger {} with level {}", log.getName(), log.getLevel());

            if (!modified || log.getLevel() != null) {
                // A logger without an explicit level is reported at its effective, inherited
                // level.
                Level logLevel = (log.getLevel() != null) ? log.getLevel() : log.getEffectiveLevel();
                loggerList.add(getLoggerResponse(log.getName(), logLevel));
            }
        }

        return loggerList;
    }

    private Map<String, Object> getLoggerResponse(String name, Level level) {
        Map<String, Object> responseMap = new HashMap<>();
        responseMap.put(KEY_NAME, name);
        // A null level is reported as the root logger's level.
        responseMap.put(KEY_LEVEL, (level == null) ? getRootLogLevel().toString() : level.toString());

        return responseMap;
    }

    // A one-shot flush scheduled by handleLoggingEvent; once stop has been called, run returns
    // without writing anything.
    public class PendingLogEntryTask implements Runnable {

        private boolean stopped = false;

        public void stop() {
            stopped = true;
        }

        @Override
        public void run() {
            // Sharing logEntryLock with handleLoggingEvent means entries are not added while this
            // flush writes and clears the list.
            synchronized (logEntryLock) {
                if (stopped) {
                    return;
                }

                persistLogEntries();
            }
        }
    }
}
