/*
 * Stores typed resources as rows in H2 tables, with one component instance per configuration.
 * Activation starts the shared H2 server and this instance's service, applies version migration
 * SQL from a bundled JSON file, creates tables and indexes from the configured table list, records
 * the current version, and schedules a periodic row-limit task; only then does it load or generate
 * the secret key used for encrypted columns. The create, read, query, update and delete calls map
 * a resource type to a table through keyMap, then build SQL from that table's TableMeta and the
 * cached column lists. A table with a row limit gets a secondary table: writes go to whichever one
 * TableMeta marks current, and reads can merge both.
 */
package com.valsaria.chariot.persistence.h2.impl;

import com.valsaria.chariot.api.model.ChariotVersion;
import com.valsaria.chariot.api.model.PersistedResource;
import com.valsaria.chariot.api.model.persistence.Condition;
import com.valsaria.chariot.api.model.persistence.QueryRequest;
import com.valsaria.chariot.api.model.persistence.QueryResult;
import com.valsaria.chariot.api.service.IPersistenceService;
import com.valsaria.chariot.common.util.SystemUtils;
import com.valsaria.chariot.persistence.h2.H2dbServiceException;
import com.valsaria.chariot.persistence.h2.config.H2ColumnConfig;
import com.valsaria.chariot.persistence.h2.config.H2PersistenceConfig;
import com.valsaria.chariot.persistence.h2.config.H2TableConfig;
import com.valsaria.chariot.persistence.h2.config.IPersistenceConfig;
import com.valsaria.common.util.PropertiesUtils;
import com.valsaria.common.util.SecurityUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.sql.DataSource;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.metatype.annotations.Designate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.valsaria.common.util.StringUtils.join;

/**
 * With configurationPolicy REQUIRE the component stays inactive until a configuration exists under
 * PID. The factory designation lets several configurations coexist, each producing a separate
 * instance with its own name, tables and maps. Immediate activation starts the database as soon as
 * a configuration arrives rather than on first use.
 */
@Component(
        service= IPersistenceService.class,
        name="com.valsaria.chariot.persistence.h2",
        configurationPolicy=ConfigurationPolicy.REQUIRE,
        configurationPid= H2PersistenceService.PID,
        immediate = true)
@Designate(ocd = IPersistenceConfig.class, factory = true)
public class H2PersistenceService implements IPersistenceService {

    // Logging

    final static Logger logger = LoggerFactory.getLogger(H2PersistenceService.class);

    // Constants

    final static String PID = "com.valsaria.chariot.persistence.h2";

    /**
     * Classpath resource read by checkMigration, shaped as from-version, then to-version, then
     * database name, then an object whose "sql" entry lists statements.
     */
    private static final String MIGRATION_FILENAME = "migration.json";

    // SQL Constants

    private static final String SQL_CREATE_TABLE_CMD = "CREATE TABLE IF NOT EXISTS";
    /**
     * The trailing space is needed because createIndex appends the index name directly after this
     * text.
     */
    private static final String SQL_CREATE_INDEX_CMD = "CREATE INDEX ";

    /**
     * Trailing space matters, since the destination table name is appended directly.
     */
    private static final String SQL_STATEMENT_INSERT = "INSERT INTO ";
    private static final String SQL_STATEMENT_SELECT_ALL = "SELECT * FROM ";
    /**
     * Read once during startup; createIndex checks new index names against this list by name only,
     * whatever table an index belongs to.
     */
    private static final String SQL_STATEMENT_INDEXES = "SELECT TABLE_NAME, INDEX_NAME, INDEX_TYPE_NAME FROM INFORMATION_SCHEMA.INDEXES;";
    private static final String SQL_STATEMENT_TRIGGERS = "SELECT TRIGGER_NAME FROM INFORMATION_SCHEMA.TRIGGERS;";
    /**
     * Counts base tables only; a result of zero marks a fresh database and skips migration.
     */
    private static final String SQL_STATEMENT_TABLES_COUNT = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'TABLE';";
    /**
     * Both checkMigration and updateVersion read only the first row this returns.
     */
    private static final String SQL_STATEMENT_SELECT_VERSION = "SELECT * FROM VERSION;";
    /**
     * Result column names of the INFORMATION_SCHEMA.INDEXES query, read by getIndexes.
     */
    private static final String SQL_COL_TABLE_NAME = "TABLE_NAME";
    private static final String SQL_COL_COLUMN_NAME = "COLUMN_NAME";
    private static final String SQL_COL_INDEX_NAME = "INDEX_NAME";
    private static final String SQL_COL_INDEX_TYPE_NAME = "INDEX_TYPE_NAME";
    private static final String SQL_COL_PRIMARY_KEY = "PRIMARY_KEY";

    /**
     * Lower case here; checkMigration upper-cases it for the metadata lookup because H2 stores
     * unquoted identifiers in upper case. insertIntoTable and updateInTable look it up in tableMap
     * under this exact spelling, so the version table must be configured under this name.
     */
    private static final String SQL_VERSION_TABLE_NAME = "version";
    /**
     * Upper case to match the keys that the insert and update builders produce by upper-casing
     * property names.
     */
    private static final String SQL_ID_COLUMN_NAME = "ID";
    private static final String SQL_VERSION_COLUMN_NAME = "CHARIOTVERSION";
    private static final String SQL_BUILD_TIMESTAMP_COLUMN_NAME = "BUILDTIMESTAMP";
    private static final String SQL_BUILD_PLATFORM_COLUMN_NAME = "BUILDPLATFORM";

    /**
     * Milliseconds, as Timer expects: the row task first runs after one minute, then once a
     * minute.
     */
    private static final long MAX_ROW_TASK_DELAY = 60000;

    // Public Members

    public static Map<String, Long> maxRowsMap = new HashMap<>();

    // Private Fields

    private H2Server server = H2Server.getInstance();
    /**
     * Passed along with the instance name on each call to start and stop the shared server.
     */
    private final Object serverLock = new Object();
    /**
     * Taken from the "name" configuration entry; it selects this database's migration entry and
     * names the timer thread, the backup file and the server registration.
     */
    private String name;
    private H2Service service;

    /**
     * Set in startService and cleared by stopService; every read and write opens its connections
     * from here.
     */
    private DataSource dataSource;

    /**
     * Used both to generate the key and to look up the Cipher; keySize 256 is passed to the
     * generator.
     */
    private String keyAlgorithm = "AES";
    private String keyAlias = "h2EncryptKey";
    private int keySize = 256;
    /**
     * Stays null until initKeyManagerKeyStore finds or stores a key; while it is null,
     * encryptValue and decryptValue return their input unchanged.
     */
    private Key secretKey = null;

    /**
     * Keyed by the configured table name, never the secondary name; the CRUD helpers look a
     * table's metadata up here.
     */
    private Map<String, TableMeta> tableMap = new HashMap<>();
    /**
     * Maps each resource type key to the set of table names serving it, filled by updateKeys. It
     * is a HashSet, so the table returned first by its iterator is not fixed by insertion order.
     */
    private Map<String, Set<String>> keyMap = new HashMap<>();
    /**
     * Per table: comma-joined column names in database metadata order, and a matching list of "?"
     * placeholders. getInsertStatement binds values in getColumnMetaList order, so both caches
     * must be built from that same list.
     */
    private Map<String, String> tableColumnNamesJoined = new HashMap<>();
    private Map<String, String> tableColumnValuesJoined = new HashMap<>();

    /**
     * Makes startService and stopService mutually exclusive.
     */
    private final Object lock = new Object();
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * The timer thread is named after this instance; the task is created before the tables so
     * initializeTable can register limited tables with it.
     */
    private Timer timer;
    private MaxRowTask task;

    // OSGi

    private Map<String,Object> config;

    @Activate
    void activate(Map<String,Object> config) throws Exception {
        logger.debug("H2 Persistence Service ACTIVATED");

        this.config = config;

        try {
            if(logger.isTraceEnabled()) {
                config.entrySet().stream()
                        .forEach(entry -> logger.trace(" config: {}, {}", entry.getKey(), entry.getValue()));
            }

            // Get config

            name = config.get("name").toString();

            // Create config

            H2PersistenceConfig h2Config = H2PersistenceConfig.fromProperties(PropertiesUtils.toProperties(config));

            // Start Service

            this.startService(h2Config);

            // Start Key Manager Keystore

            initKeyManagerKeyStore();

        } catch(Exception e) {
            logger.error("An error occured while activating component {}", PID, e);
            // Stops the whole framework rather than leaving a half-configured persistence service
            // running.
            SystemUtils.stopFramework();
        }
    }

    @Deactivate
    void deactivate() {
        logger.debug("H2 Persistence Service DEACTIVATED");
        if(task != null) task.stop();
        if(timer != null) timer.cancel();
        stopService();
    }

    // Public Methods

    @Override
    public String getName() {
        return name;
    }

    @Override
    public File exportStore()
    {
        // Builds a path relative to the working directory; for name "events" this is
        // tmp/h2.events.zip.
        String fileName = join("tmp", "/h2.", name, ".zip");
        Path filePath = Paths.get(fileName);

        try (Connection conn = dataSource.getConnection(); Statement statement = conn.createStatement()) {
            // Any earlier backup at that path is deleted first, then H2's BACKUP TO command writes
            // a fresh zip there.
            Files.deleteIfExists(filePath);
            String backupStatement = join("BACKUP to '", fileName, "';");
            logger.debug("Executing backup statement: \"{}\"" , backupStatement );
            statement.execute(backupStatement);

            return filePath.toFile();
        } catch (Exception exception) {
            logger.error("Error attempting to export backup of {} db", name);
            // Any exception yields null instead of being thrown, so callers must check for null.
            return null;
        }
    }

    @Override
    public boolean create(PersistedResource<?> resource) {
        logger.debug("Persistence Service - Creating {} Resource with ID {}", resource.getType(), resource.getId());
        // Types map to tables only through keyMap; a type with no configured table logs an error
        // and returns false.
        Set<String> tableNames = keyMap.get(resource.getType());
        if(tableNames == null || tableNames.isEmpty()) {
            logger.error("Create failed, no tables found for {} Resource with ID {}", resource.getType(), resource.getId());
        } else {
            // Should this be picking the first one from a list?
            for(String tableName : tableNames) {
                logger.debug("Attempting to insert resource into table {}", tableName);
                // Returning inside the loop means the insert goes to the first table the set
                // yields and to no other.
                return insertIntoTable(tableName, resource.getProperties());
            }
        }

        return false;
    }

    @Override
    public boolean create(List<PersistedResource<?>> resources) {
        // An empty list returns false without touching the database.
        if(!resources.isEmpty()) {
            PersistedResource<?> firstResource = resources.get(0);
            logger.debug("Persistence Service - Creating {} {} resources", resources.size(), firstResource.getType());
            // The table is chosen from the first resource's type, and every resource in the list
            // is inserted into that table.
            Set<String> tableNames = keyMap.get(firstResource.getType());
            if (tableNames == null || tableNames.isEmpty()) {
                logger.error("Create failed, no tables found for {} Resource", firstResource.getType());
            } else {
                // Should this be picking the first one from a list?
                for (String tableName : tableNames) {
                    logger.debug("Attempting to insert resource into table {}", tableName);
                    // The whole list goes into one JDBC batch on one connection.
                    return batchInsertIntoTable(tableName, resources.stream().map(r -> r.getProperties()).collect(Collectors.toList()));
                }
            }
        }

        return false;
    }

    @Override
    public List<PersistedResource<?>> read(String type) {
        // readAll is true, so the id argument is ignored and every row of the table is returned.
        return readPersistedResources(type, null, true);
    }

    @Override
    public PersistedResource<?> read(String type, Object id) {
        // A missing key is only logged here; readPersistedResources then logs again and returns an
        // empty list, so this method returns null.
        if (!keyMap.containsKey(type)) {
            logger.error("Error - Reading {} Resource with ID {}, no key defined", type, id);
        }

        List<PersistedResource<?>> resourceList = readPersistedResources(type, id, false);

        if (!resourceList.isEmpty()) {
            // With merged tables, primary rows come before secondary rows, so a match in the
            // primary table wins.
            return resourceList.get(0);
        }

        return null;
    }

    @Override
    public QueryResult<?> query(QueryRequest request) {
        if (!keyMap.containsKey(request.getType())) {
            logger.error("Error - Querying {} Resource, no key defined", request.getType());
        }

        int total = 0;
        int size = 0;
        List<PersistedResource<?>> results = null;
        try (Connection conn = dataSource.getConnection()) {
            total = queryTotal(conn, request.getType(), request.getConditions());
            results = queryPersistedResources(conn, request.getType(), request.getConditions(), request.getLimit(), request.getOffset());
            size = results.size();
        } catch (Exception e) {
            logger.error("Failed - Querying total count from table {}", request.getType(), e);
        }

        // size counts the rows actually returned, while total covers both tables of a merged pair.
        return new QueryResult(size, request.getOffset(), request.getLimit(), total, results);
    }

    @Override
    public boolean update(PersistedResource<?> resource) {
        logger.debug("Persistence Service - Updating {} Resource with ID {}", resource.getType(), resource.getId());
        // Same table choice as create: the first table for the type receives the update and the
        // result says whether a row with that id matched.
        Set<String> tableNames = keyMap.get(resource.getType());
        if(tableNames == null || tableNames.isEmpty()) {
            logger.error("Update failed, no tables found for {} Resource with ID {}", resource.getType(), resource.getId());
        } else {
            // Should this be picking the first one from a list?
            for(String tableName : tableNames) {
                logger.debug("Attempting to update resource in table {}", tableName);
                return updateInTable(tableName, resource.getProperties());
            }
        }

        return false;
    }

    @Override
    public boolean delete(String type, Object id) {
        // Deletes from the first table registered for the type; false when the type has no table.
        Set<String> tableNames = keyMap.get(type);
        if(tableNames == null || tableNames.isEmpty()) {
            logger.error("Delete failed, no tables found for {} Resource with ID {}", type, id);
        } else {
            // Should this be picking the first one from a list?
            for(String tableName : tableNames) {
                logger.debug("Attempting to delete {} resource {} from table {}", type, id, tableName);
                return deleteFromTable(tableName, type, id);
            }
        }

        return false;
    }

    // Key Manager

    private KeyStore keyManagerKeyStore;

    /**
     * Configuration keys that override the keystore file and password defaults below.
     */
    private static final String CONFIG_KEY_MANAGER_KEYSTORE_FILE = "keyManagerKeyStoreFile";
    private static final String CONFIG_KEY_MANAGER_PASSWORD = "keyManagerPassword";
    private static final String DEFAULT_KEY_MANAGER_KEYSTORE_FILE = "security/keys.pkcs12";
    private static final String DEFAULT_KEY_MANAGER_PASSWORD = "secretpassword";

    /**
     * Loads a PKCS12 keystore from the configured file, then looks up keyAlias. If no key is
     * found, a new key is generated, written into the keystore, and the keystore is saved back to
     * the same file. The field is assigned only after saving succeeds, so values are never
     * encrypted with a key that would not be found again on the next start.
     */
    private void initKeyManagerKeyStore() {
        try {
            keyManagerKeyStore = SecurityUtils.loadKeyStore(
                    getKeyManagerKeyStoreFile(), getKeyManagerPassword(), "PKCS12");
            logger.debug("Initializing the secret key");
            secretKey = getKey(keyAlias);
            if(secretKey == null) {
                logger.debug("Generating SecretKey with alias: {}, size: {}, alg: {}", keyAlias, keySize, keyAlgorithm);
                KeyGenerator generator = null;

                try {
                    generator = KeyGenerator.getInstance(keyAlgorithm);
                } catch (NoSuchAlgorithmException e) {
                    logger.error("Error generating key for value encryption", e);
                    // Without a generator the field stays null and values are stored as given.
                    return;
                }

                generator.init(keySize);
                // This local shadows the field; the field is assigned only after storeKey
                // succeeds.
                SecretKey secretKey = generator.generateKey();
                logger.debug("Storing SecretKey with alias '{}'", keyAlias);

                try {
                    storeKey(secretKey, keyAlias);
                } catch (Exception e) {
                    logger.error("Error storing key for value encryption", e);
                    return;
                }

                this.secretKey = secretKey;
            } else {
                logger.debug("Found the secret key");
            }
        } catch (Exception e) {
            logger.error("Error initializing Key Manager KeyStore", e);
        }
    }

    /**
     * Uses the keystore password as the entry password as well. It returns null when the keystore
     * was not loaded or the lookup throws, and initKeyManagerKeyStore treats null as having no key
     * yet.
     */
    public Key getKey(String name) {
        if(keyManagerKeyStore != null) {
            String password = getKeyManagerPassword();
            char[] passArray = password != null ? password.toCharArray() : null;
            try {
                logger.trace("Getting key with alias '{}'", name);
                Key result = keyManagerKeyStore.getKey(name, passArray);
                logger.trace("Key: {}", result);
                return result;
            } catch (Throwable t) {
                logger.error("Error getting key with alias '{}' from KeyStore", name, t);
            }
        } else {
            logger.error("Error getting key, Key Manager KeyStore not found");
        }

        return null;
    }

    /**
     * Adds or replaces the entry under the given alias, then rewrites the whole keystore file with
     * the same password. It needs keyManagerKeyStore to be loaded first; otherwise the call throws
     * and initKeyManagerKeyStore logs it.
     */
    public void storeKey(SecretKey key, String name) throws Exception {
        String password = getKeyManagerPassword();
        char[] passArray = password != null ? password.toCharArray() : null;
        KeyStore.ProtectionParameter protectionParam = new KeyStore.PasswordProtection(passArray);
        KeyStore.SecretKeyEntry secretKeyEntry = new KeyStore.SecretKeyEntry(key);
        keyManagerKeyStore.setEntry(name, secretKeyEntry, protectionParam);
        logger.trace("Storing key with alias '{}'", name);
        keyManagerKeyStore.store(new FileOutputStream(getKeyManagerKeyStoreFile()), passArray);
    }

    public String getKeyManagerKeyStoreFile() {
        // Values in the configuration must be strings, since the cast throws ClassCastException
        // for any other type.
        return (String) config.getOrDefault(CONFIG_KEY_MANAGER_KEYSTORE_FILE, DEFAULT_KEY_MANAGER_KEYSTORE_FILE);
    }

    public String getKeyManagerPassword() {
        return (String) config.getOrDefault(CONFIG_KEY_MANAGER_PASSWORD, DEFAULT_KEY_MANAGER_PASSWORD);
    }

    /**
     * The ciphertext is stored as Base64 text, so an encrypted column needs a string type with
     * room for it: Base64 turns every 3 bytes into 4 characters, so 16 ciphertext bytes become 24
     * characters.
     */
    private String encryptValue(String valueToEncrypt) throws Exception {
        if (secretKey != null) {
            Cipher cipher = Cipher.getInstance(keyAlgorithm);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            final byte[] encryptedValue = cipher.doFinal(valueToEncrypt.getBytes());
            return new String(Base64.getEncoder().encode(encryptedValue), StandardCharsets.UTF_8);
        } else {
            logger.warn("Not encrypting value, no encryption key found");
            return valueToEncrypt;
        }
    }

    /**
     * Reverses encryptValue. A value that is not Base64 ciphertext made with this key, such as one
     * written before any key existed, throws here; resourcesFromResultSet then logs it and keeps
     * the stored text.
     */
    private String decryptValue(String valueToDecrypt) throws Exception {
        if (secretKey != null) {
            Cipher cipher = Cipher.getInstance(keyAlgorithm);
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            final byte[] bytesToDecrypt = Base64.getDecoder().decode(valueToDecrypt.getBytes(StandardCharsets.UTF_8));
            byte[] decryptedBytes = cipher.doFinal(bytesToDecrypt);
            return new String(decryptedBytes);
        } else {
            logger.warn("Not decrypting value, no encryption key found");
            return valueToDecrypt;
        }
    }

    // Private Methods

    protected void startService(H2PersistenceConfig config) {
        synchronized (this.lock) {
            try {
                // Make sure we have a server started - only one server is started in one java runtime.
                logger.debug("Starting H2 database server if needed");
                // The shared server must be running before this instance's service can hand out
                // connections.
                this.server.start(this.serverLock, this.name);

                // Start up this persistence service
                logger.debug("Starting H2 database service [{}]", this.name);
                service = new H2Service(config);
                service.start();
                // dataSource must be set before any of the steps below, since each opens its own
                // connection from it.
                dataSource = service.obtainDataSource();

                // Create timer and task
                timer = new Timer(this.name + "PersistenceTimer");
                // Created before the table loop so initializeTable can register tables that have a
                // row limit.
                task = new MaxRowTask(dataSource);

                // Get current version
                ChariotVersion version = ChariotVersion.getCurrentVersion();

                // check for migration
                checkMigration(version);

                // Get indexes
                List<IndexMeta> indexes = getIndexes();
                logger.debug("Found {} indexes", indexes.size());

                // Create persistence tables
                for(H2TableConfig tableConfig : config.getTableConfigs()) {
                    TableMeta tableMeta = fromTableConfig(tableConfig);
                    tableMap.put(tableMeta.getTableName(), tableMeta);
                    initializeTable(tableMeta, indexes);
                    updateKeys(tableMeta);
                }

                // Get column names for tables
                for(String name : tableMap.keySet()) {
                    TableMeta tableMeta = tableMap.get(name);
                    populateColumnMeta(tableMeta);
                    List<ColumnMeta> columnMetaList = tableMeta.getColumnMetaList();
                    logger.debug("Adding table {} with {} column names", name, columnMetaList.size());
                    tableColumnNamesJoined.put(name, columnMetaList.stream().map(m -> m.getName()).collect(Collectors.joining(", ")));
                    tableColumnValuesJoined.put(name, columnMetaList.stream().map(m -> "?").collect(Collectors.joining(", ")));
                }

                // Update DB Version
                updateVersion(version);

                // Start Timer Task
                timer.scheduleAtFixedRate(task, MAX_ROW_TASK_DELAY, MAX_ROW_TASK_DELAY);

            } catch (Exception e) {
                // Any failure is logged and startup stops at that step; activate carries on with
                // whatever state was built so far.
                logger.error("Failed to start the H2 Persistence Service", e);
            }
        }
    }

    protected void stopService() {
        // Closes this instance's data source first, then releases its registration on the shared
        // server. The finally block clears all three fields even on failure, so a second call does
        // nothing.
        synchronized (this.lock) {
            // Stop up this connection service
            try {
                if (service != null && dataSource != null) {
                    service.close(dataSource);
                }
                // stop the server which is shared among all H2 DB connection services
                if (this.server != null) {
                    logger.debug("stopping server");
                    this.server.stop(this.serverLock, name);
                }
            } catch (Exception e) {
                logger.error("Failed to stop the H2 Persistence Service", e);
            } finally {
                dataSource = null;
                service = null;
                server = null;
            }
        }
    }

    /**
     * One table can serve several type keys, and one key can gather several tables; each pair is
     * recorded once because the values are sets.
     */
    private void updateKeys(TableMeta tableMeta) {
        for (String key : tableMeta.getKeys()) {
            if (!keyMap.containsKey(key)) {
                logger.debug("Adding new key {} for table {}", key, tableMeta.getTableName());
                Set<String> tableSet = new HashSet<>();
                tableSet.add(tableMeta.getTableName());
                keyMap.put(key, tableSet);
            } else {
                logger.debug("Updating key {} with table {}", key, tableMeta.getTableName());
                keyMap.get(key).add(tableMeta.getTableName());
            }
        }
    }

    /**
     * Compares the stored version with the running one and, if the version strings differ, runs
     * the SQL listed for exactly that from and to pair under this database's name. For example,
     * stored 1.0 and current 1.1 run migration["1.0"]["1.1"][name]["sql"] in order on one
     * statement. There is no chaining through intermediate versions, and any exception is logged
     * while startup continues.
     */
    private void checkMigration(ChariotVersion version) {
        try (Connection conn = dataSource.getConnection()) {
            try (Statement statement = conn.createStatement()) {

                // Check for tables first

                logger.debug("Executing statement '{}'", SQL_STATEMENT_TABLES_COUNT);
                ResultSet resultSet = statement.executeQuery(SQL_STATEMENT_TABLES_COUNT);
                int count = 0;
                while(resultSet.next()) {
                    count = resultSet.getInt(1);
                }

                // No base tables means a fresh database, which the table loop will create at the
                // current schema.
                if(count == 0) {
                    logger.debug("No tables found, not performing migration");
                    return;
                }

                // Check for "version" table
                boolean versionTableExists = false;
                // Existing tables without a version table are treated as DEFAULT_VERSION, so a
                // migration entry keyed by that version can upgrade them.
                ResultSet rset = conn.getMetaData().getTables(null, null, SQL_VERSION_TABLE_NAME.toUpperCase(), null);
                if(rset.next()) {
                    versionTableExists = true;
                }

                // Get version
                ChariotVersion storedVersion = null;
                if(versionTableExists) {
                    // Get stored version
                    resultSet = statement.executeQuery(SQL_STATEMENT_SELECT_VERSION);
                    // A version table with no rows stops migration entirely.
                    if(!resultSet.next()) {
                        logger.error("No versions found in Chariot Version table");
                        return;
                    }
                    storedVersion = new ChariotVersion(
                            resultSet.getString(SQL_VERSION_COLUMN_NAME),
                            resultSet.getString(SQL_BUILD_TIMESTAMP_COLUMN_NAME),
                            resultSet.getString(SQL_BUILD_PLATFORM_COLUMN_NAME));
                } else {
                    // Default version
                    storedVersion = ChariotVersion.DEFAULT_VERSION;
                }

                logger.debug("Stored Chariot Version {} {} {}", storedVersion.getChariotVersion(), storedVersion.getBuildTimestamp(), storedVersion.getBuildPlatform());

                // Only the version string is compared; a changed build timestamp alone triggers no
                // migration.
                if(!storedVersion.getChariotVersion().equals(version.getChariotVersion())) {
                    // Read migration resource json file
                    InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(MIGRATION_FILENAME);
                    Map<String, Object> migrationFromMap = mapper.readValue(inputStream, new TypeReference<Map<String, Object>>(){});
                    for(String fromVersion : migrationFromMap.keySet()) {
                        if(fromVersion.equals(storedVersion.getChariotVersion())) {
                            Map<String, Object> migrationToMap = (Map<String, Object>)migrationFromMap.get(fromVersion);
                            for(String toVersion : migrationToMap.keySet()) {
                                if(toVersion.equals(version.getChariotVersion())) {
                                    Map<String, Object> dbMap = (Map<String, Object>)migrationToMap.get(toVersion);
                                    // A matching from and to pair without an entry for this
                                    // database name runs nothing but is still logged as a valid
                                    // migration.
                                    if(dbMap.containsKey(name)) {
                                        logger.debug("Found migration from {} to {} for {}", fromVersion, toVersion, name);
                                        Map<String, Object> migrationMap = (Map<String, Object>)dbMap.get(name);
                                        List<String> sqlStatements = (List<String>)migrationMap.get("sql");
                                        for(String sql : sqlStatements) {
                                            logger.debug("Executing SQL '{}'", sql);
                                            statement.execute(sql);
                                        }
                                    }
                                    logger.debug("Found valid migration from {} to {}", fromVersion, toVersion);
                                } else {
                                    logger.debug("Migration 'to' version {} does not match", toVersion);
                                }
                            }
                        } else {
                            logger.debug("Migration 'from' version {} does not match", fromVersion);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Failed Migration", e);
        }
    }

    private void updateVersion(ChariotVersion version) {
        // Update Chariot Version table
        try (Connection conn = dataSource.getConnection(); Statement statement = conn.createStatement()) {
            // Check stored version
            ResultSet resultSet = statement.executeQuery(SQL_STATEMENT_SELECT_VERSION);
            if(resultSet.next()) {
                logger.debug("Found existing version, checking if it needs to be updated");
                if(Objects.equals(version.getChariotVersion(), resultSet.getString(SQL_VERSION_COLUMN_NAME))
                      && Objects.equals(version.getBuildTimestamp(), resultSet.getString(SQL_BUILD_TIMESTAMP_COLUMN_NAME))) {
                    logger.debug("Versions match, not updating");
                } else {
                    logger.debug("Updating stored Chariot Version to {} {} {}", version.getChariotVersion(), version.getBuildTimestamp(), version.getBuildPlatform());
                    Map<String, Object> versionMap = new HashMap<>();
                    versionMap.put(SQL_ID_COLUMN_NAME, 1);
                    versionMap.put(SQL_VERSION_COLUMN_NAME, version.getChariotVersion());
                    versionMap.put(SQL_BUILD_TIMESTAMP_COLUMN_NAME, version.getBuildTimestamp());
                    versionMap.put(SQL_BUILD_PLATFORM_COLUMN_NAME, version.getBuildPlatform());
                    updateInTable(SQL_VERSION_TABLE_NAME, versionMap);
                }
            } else {
                // Insert stored version
                logger.debug("No versions found in Chariot Version table, inserting current");

                // The insert leaves ID out of the map, so getInsertStatement binds NULL for it.
                Map<String, Object> versionMap = new HashMap<>();
                versionMap.put(SQL_VERSION_COLUMN_NAME, version.getChariotVersion());
                versionMap.put(SQL_BUILD_TIMESTAMP_COLUMN_NAME, version.getBuildTimestamp());
                versionMap.put(SQL_BUILD_PLATFORM_COLUMN_NAME, version.getBuildPlatform());
                insertIntoTable(SQL_VERSION_TABLE_NAME, versionMap);
            }
        }
        catch (Exception e) {
            // The message text does not match this step; the error here comes from reading or
            // writing the version row.
            logger.error("Failed - Reading Triggers", e);
        }
    }

    private void populateColumnMeta(TableMeta tableMeta) throws H2dbServiceException {
        // SELECT * is run only to read the result metadata, which gives every column in table
        // order with its java.sql.Types code.
        String sql = new StringBuilder(SQL_STATEMENT_SELECT_ALL).append(tableMeta.getTableName()).append(';').toString();
        try (Connection conn = dataSource.getConnection(); Statement statement = conn.createStatement()) {
            ResultSet rs = statement.executeQuery(sql);
            ResultSetMetaData meta = rs.getMetaData();
            // JDBC column indexes start at 1, hence i + 1.
            for (int i = 0; i < meta.getColumnCount(); i++) {
                ColumnMeta columnMeta = new ColumnMeta(meta.getColumnName(i + 1), meta.getColumnType(i + 1));
                tableMeta.addColumnMeta(columnMeta);
            }
        } catch (Exception e) {
            throw new H2dbServiceException("Failed to get column names for database table: " + tableMeta.getTableName(), e);
        }
    }

    /**
     * Lists every index the database reports, including those H2 creates for primary keys. On
     * failure it returns an empty list, so every configured index is attempted and a duplicate
     * only logs a warning.
     */
    private List<IndexMeta> getIndexes() {
        List<IndexMeta> indexes = new ArrayList<>();
        try (Connection conn = dataSource.getConnection(); Statement statement = conn.createStatement()) {
            logger.debug("Executing statement '{}'", SQL_STATEMENT_INDEXES);
            ResultSet resultSet = statement.executeQuery(SQL_STATEMENT_INDEXES);
            while(resultSet.next()) {
                String tableName = resultSet.getString(SQL_COL_TABLE_NAME);
                String indexName = resultSet.getString(SQL_COL_INDEX_NAME);
                String indexTypeName = resultSet.getString(SQL_COL_INDEX_TYPE_NAME);
                logger.debug("Found index: {} {} {}", tableName, indexName, indexTypeName);
                indexes.add(new IndexMeta(tableName, indexName, indexTypeName));
            }
        }
        catch (Exception e) {
            logger.error("Failed - Reading Triggers", e);
        }

        return indexes;
    }

    /**
     * Creates the primary table and its indexes, and for a row-limited table also a secondary
     * table with the same schema and indexes under derived names, because H2 index names are not
     * scoped to a table. It then picks the table to write into.
     */
    private void initializeTable(TableMeta tableMeta, List<IndexMeta> indexes) throws H2dbServiceException {
        // create the table
        createTable(tableMeta.getTableName(), tableMeta.getSchema());

        // create indexes
        for(String index : tableMeta.getIndexMap().keySet()) {
            createIndex(tableMeta.getTableName(), index, tableMeta.getIndexMap().get(index), indexes);
        }

        if (tableMeta.getMaxRows() != null) {
            // create the table (second)
            createTable(tableMeta.getSecondaryName(), tableMeta.getSchema());

            // create indexes (second)
            for(String index : tableMeta.getIndexMap().keySet()) {
                createIndex(tableMeta.getSecondaryName(), TableMeta.getSecondaryName(index), tableMeta.getIndexMap().get(index), indexes);
            }

            // Add table to max row task
            if (task != null) {
                task.addTable(tableMeta.getTableName(), tableMeta);
            }

            // Detect which table to currently use

            int count = countRowsInTable(tableMeta.getTableName());
            // Example with maxRows 1000: a primary table holding 400 rows stays current; one
            // holding 1000 falls through to check the secondary.
            if (count < tableMeta.getMaxRows()) {
                // 'Active' table not max
                tableMeta.setUsingAlt(false);
            } else {
                count = countRowsInTable(tableMeta.getSecondaryName());
                // If the secondary holds 200 of 1000 rows, writes switch to it.
                if (count < tableMeta.getMaxRows()) {
                    // 'Alt' table not max, use alt now
                    tableMeta.setUsingAlt(true);
                } else {
                    // Both tables are at or above max, use the one holding the latest row
                    long index = getLatestRowIndex(tableMeta.getTableName());
                    long secondaryIndex = getLatestRowIndex(tableMeta.getSecondaryName());
                    // When both are full, the table whose highest id is larger holds the newest
                    // rows: primary 5000 and secondary 6000 select the secondary.
                    tableMeta.setUsingAlt(index < secondaryIndex);
                }
            }
        }
    }

    /**
     * Relies on a column named id; an empty table or a failing query gives 0.
     */
    private long getLatestRowIndex(String tableName) {
        try (Connection conn = dataSource.getConnection(); Statement statement = conn.createStatement()) {
            ResultSet resultSet = statement.executeQuery(getQueryLatestStatement(tableName));
            if(resultSet.next()) {
                return resultSet.getLong(1);
            }
        } catch (Exception e) {
            logger.error("Latest Index Failed - Querying latest index from table {}", tableName, e);
        }

        return 0;
    }

    /**
     * Errors count as 0 rows, which makes initializeTable keep the primary table.
     */
    private int countRowsInTable(String tableName) {
        try (Connection conn = dataSource.getConnection(); Statement statement = conn.createStatement()) {
            ResultSet resultSet = statement.executeQuery(getCountAllStatement(tableName));
            if(resultSet.next()) {
                return resultSet.getInt(1);
            }
        } catch (Exception e) {
            logger.error("Count Failed - Querying total row count from table {}", tableName, e);
        }

        return 0;
    }

    /**
     * IF NOT EXISTS makes restarts harmless, but it also means config schema changes never alter
     * an existing table; only migration SQL does that.
     */
    private void createTable(String tableName, String schema) throws H2dbServiceException {
        String createStmt = new StringBuilder(SQL_CREATE_TABLE_CMD)
                .append(' ')
                .append(tableName)
                .append(' ')
                .append(schema)
                .append(';')
                .toString();
        logger.debug("Creating {} H2 Table, SQL={}", tableName, createStmt);
        try (Connection conn = dataSource.getConnection(); Statement statement = conn.createStatement()) {
            statement.executeUpdate(createStmt);
        } catch (Exception e) {
            throw new H2dbServiceException("Failed to craete database table:" + tableName, e);
        }
    }

    /**
     * An index with no configured columns becomes CREATE INDEX without a column list. A creation
     * failure only logs a warning and startup continues.
     */
    private void createIndex(String tableName, String indexName, String indexedColumns, List<IndexMeta> indexes) {
        if(!indexExists(indexName, indexes)) {
            StringBuilder indexBuilder = new StringBuilder(SQL_CREATE_INDEX_CMD);

            indexBuilder.append(indexName).append(" ON ").append(tableName);
            if(indexedColumns != null) {
                indexBuilder.append("(").append(indexedColumns).append(")");
            }
            String indexStatement = indexBuilder.append(";").toString();

            logger.debug("Creating index {} on {} H2 Table, SQL={}", indexName, tableName, indexStatement);
            try (Connection conn = dataSource.getConnection(); Statement statement = conn.createStatement()) {
                statement.executeUpdate(indexStatement);
            } catch (Exception e) {
                logger.warn("Failed to create database index: {}", indexName, e);
            }
        } else {
            logger.debug("Index {} already exists, not creating", indexName);
        }
    }

    private boolean indexExists(String indexName, List<IndexMeta> existingIndexes) {
        for(IndexMeta existingIndex : existingIndexes) {
            logger.trace(" Checking {} = {}?", indexName, existingIndex.getIndexName());
            // Case-insensitive, since configured names may be lower case while H2 reports unquoted
            // names in upper case.
            if(indexName.equalsIgnoreCase(existingIndex.getIndexName())) {
                return true;
            }
        }
        return false;
    }

    // Resource CRUD Helper Methods

    private boolean insertIntoTable(String tableName, Map<String, Object> resourceProps) {
        try (Connection conn = dataSource.getConnection(); PreparedStatement statement = getInsertStatement(tableName, Arrays.asList(resourceProps), conn, false)) {
            logger.trace("Inserting resource into {} table", tableName);
            int columnsUpdated = statement.executeUpdate();
            logger.debug("Finished inserting, {} updated columns", columnsUpdated);
            // executeUpdate returns the number of inserted rows, so true means at least one row
            // was written.
            return columnsUpdated > 0;
        }
        catch (Exception e) {
            logger.error("Failed to insert into {} table", tableName, e);
        }

        return false;
    }

    private boolean batchInsertIntoTable(String tableName, List<Map<String, Object>> resourcePropsList) {
        try (Connection conn = dataSource.getConnection(); PreparedStatement statement = getInsertStatement(tableName, resourcePropsList, conn, true)) {
            logger.trace("Batch inserting resource into {} table", tableName);
            // executeBatch returns one update count per queued row.
            int[] updatedList = statement.executeBatch();
            logger.debug("Finished batch insert of {} rows", updatedList.length);
            // True whenever the batch held any rows, without checking the individual counts.
            return updatedList.length > 0;
        }
        catch (Exception e) {
            logger.error("Failed to batch insert into {} table", tableName, e);
        }

        return false;
    }

    private boolean updateInTable(String tableName, Map<String, Object> resourceProps) {
        try (Connection conn = dataSource.getConnection(); PreparedStatement statement = getUpdateStatement(tableName, resourceProps, conn)) {
            logger.trace("Updating resource in {} table", tableName);
            int count = statement.executeUpdate();
            logger.debug("Finished updating, {} updated rows", count);
            // False when no row has the given id, as well as on any error.
            return count > 0;
        }
        catch (Exception e) {
            logger.error("Failed to update resource in {} table", tableName, e);
        }

        return false;
    }

    private boolean deleteFromTable(String tableName, String type, Object id) {
        // The table name selects the metadata, and the statement targets only the table that
        // metadata marks current.
        TableMeta tableMeta = tableMap.get(tableName);

        try (Connection conn = dataSource.getConnection(); PreparedStatement deleteStatement = getDeleteStatement(tableMeta, id, conn)) {
            logger.trace("Deleting resource in {} table", tableName);
            int count = deleteStatement.executeUpdate();
            return count > 0;
        } catch (Exception e) {
            logger.error("Failed to delete resource in {} table", tableName, e);
        }

        return false;
    }

    private PreparedStatement getDeleteStatement(TableMeta tableMeta, Object id, Connection conn) throws SQLException {
        // Generate SQL DELETE statement
        ColumnMeta idColumn = tableMeta.getIdColumn();
        String destTable = tableMeta.getCurrentTableName();
        // The id is bound as a parameter, typed by the id column's metadata.
        String sql = join("DELETE FROM ", destTable, " WHERE ", idColumn.getName(), " = ?");

        // Set parameters
        PreparedStatement prep = conn.prepareStatement(sql);
        setParameter(prep, 1, idColumn, id, "DELETE");

        return prep;
    }

    private PreparedStatement getInsertStatement(String tableName, List<Map<String, Object>> propsList, Connection conn, boolean isBatch) throws SQLException {
        PreparedStatement prep = null;

        // A null tableMeta, for a table name missing from tableMap, throws when it is used below;
        // insertIntoTable and batchInsertIntoTable catch that and return false.
        logger.debug("Creating insert statement on {} with {} rows", tableName, propsList.size(), conn);

        // Construct PreparedStatement for SQL INSERT
        TableMeta tableMeta = tableMap.get(tableName);
        String destTable = tableMeta.getCurrentTableName();

        String sql = new StringBuilder(SQL_STATEMENT_INSERT)
                .append(destTable)
                .append(" (")
                .append(tableColumnNamesJoined.get(tableName))
                .append(") values (")
                .append(tableColumnValuesJoined.get(tableName))
                .append(");").toString();

        logger.trace("SQL INSERT statement: {}", sql);
        prep = conn.prepareStatement(sql);

        // Add Parameters
        for(int j = 0; j < propsList.size(); j++) {
            // Property names are upper-cased so they match column names as H2 reports them, e.g.
            // {"name": "a", "id": 7} becomes NAME and ID. Columns with no matching property are
            // bound as NULL, and properties with no matching column are ignored.
            Map<String, Object> newPropMap = new HashMap();
            Map<String, Object> props = propsList.get(j);
            for(Map.Entry<String, Object> entry : props.entrySet()) {
                logger.trace("Adding to insert statement: {}={}", entry.getKey(), entry.getValue());
                newPropMap.put(entry.getKey().toString().toUpperCase(), entry.getValue());
            }

            // Set parameters
            List<ColumnMeta> metaList = tableMeta.getColumnMetaList();
            for(int i = 0; i < metaList.size(); i++) {
                ColumnMeta meta = metaList.get(i);
                Object value = newPropMap.get(meta.getName());
                if (tableMeta.isEncryptedColumn(meta.getName()) && value != null) {
                    try {
                        // If encryption throws, the error is logged and the plain value is stored
                        // instead.
                        value = encryptValue(value.toString());
                    } catch (Exception e) {
                        logger.error("Error encrypting new value for column {} of table {}", meta.getName(), tableName, e);
                    }
                }
                setParameter(prep, i + 1, meta, value, "INSERT");
            }
            // Without batching, each map's parameters overwrite the previous one, so single
            // inserts must pass exactly one map.
            if(isBatch) {
                prep.addBatch();
            }
        }

        return prep;
    }

    private PreparedStatement getUpdateStatement(String tableName, Map<String, Object> props, Connection conn) throws SQLException {
        PreparedStatement prep = null;

        // Upper-cased for the same match against database column names as in the insert builder.
        Map<String, Object> newPropMap = new HashMap();

        for(Map.Entry<String, Object> entry : props.entrySet()) {
            logger.trace("Adding to update statement: {}={}", entry.getKey(), entry.getValue());
            newPropMap.put(entry.getKey().toString().toUpperCase(), entry.getValue());
        }

        // Generate SQL UPDATE statement

        TableMeta tableMeta = tableMap.get(tableName);
        String destTable = tableMeta.getCurrentTableName();
        List<ColumnMeta> metaList = tableMeta.getColumnMetaList();
        ColumnMeta idColumnMeta = tableMeta.getIdColumn();

        StringBuilder sb = new StringBuilder("UPDATE ")
                .append(destTable)
                .append(" SET ");

        // Build parameter list and SQL
        List<ColumnMeta> columnsToSet = new ArrayList<>();
        String separater = "";
        // Only columns present in the properties are set. With columns ID, NAME and AGE and
        // properties {id: 3, name: "b"} this builds "UPDATE T SET ID = ?, NAME = ? WHERE ID = ?;"
        // with parameters 3, "b", 3. With no matching property at all, SET is left empty, the
        // statement fails to prepare, and updateInTable returns false.
        for(ColumnMeta meta : metaList) {
            if(newPropMap.containsKey(meta.getName())) {
                columnsToSet.add(meta);
                sb.append(separater).append(meta.getName()).append(" = ?");
                separater = ", ";
            } else {
                logger.debug("key {} not contained in updated resource", meta.getName());
            }
        }
        sb.append(" WHERE ").append(tableMeta.getIdColumn().getName()).append(" = ?;");
        String sql = sb.toString();
        logger.debug("SQL UPDATE statement: {}", sql);
        prep = conn.prepareStatement(sql);

        // Set parameters
        for(int i = 0; i < columnsToSet.size(); i++) {
            ColumnMeta meta = columnsToSet.get(i);
            Object value = newPropMap.get(meta.getName());
            if(tableMeta.isEncryptedColumn(meta.getName()) && value != null) {
                try {
                    value = encryptValue(value.toString());
                } catch (Exception e) {
                    logger.error("Error encrypting updated value for column {} of table {}", meta.getName(), tableName);
                }
            }
            setParameter(prep, i + 1, meta, value, "UPDATE");
        }

        // Add id parameter
        setParameter(prep, columnsToSet.size() + 1, idColumnMeta, newPropMap.get(idColumnMeta.getName()), "UPDATE");
        return prep;
    }

    /**
     * Binds with the column's java.sql.Types code from database metadata, so the driver converts
     * values such as strings to the column's type; nulls need that type too.
     */
    private void setParameter(PreparedStatement statement, int index, ColumnMeta meta, Object value, String logNote) throws SQLException {
        logger.trace("Setting {} statement parameter {}::{}::{}", logNote, meta.getName(), meta.getType(), value);
        if(value == null) {
            statement.setNull(index, meta.getType());
        } else {
            statement.setObject(index, value, meta.getType());
        }
    }

    // Resource Query Helper Methods

    // Escapes single quotes so the value can be placed inside a quoted SQL literal
    private static String escapeLiteral(Object value) {
        // O'Brien becomes O''Brien, which reads back as the original text inside the quoted
        // literal.
        return value == null ? null : String.valueOf(value).replace("'", "''");
    }

    // Checks that a condition key names one of the table's configured columns
    private static boolean isKnownColumn(TableMeta tableMeta, Object key) {
        // Keys are upper-cased to match the column name map built from configuration, so columns
        // added only by migration SQL cannot appear in conditions.
        return key != null && tableMeta.getColumnNameMap().containsKey(key.toString().toUpperCase());
    }

    /**
     * Uses the first table for the type. A single-id read appends the escaped id in quotes to the
     * SELECT text from TableMeta, so id 42 becomes '42'. For merged tables the same statement then
     * runs the secondary query and appends its rows after the primary rows.
     */
    private List<PersistedResource<?>> readPersistedResources(String type, Object id, boolean readAll) {
        Set<String> tableNames = keyMap.get(type);
        List<PersistedResource<?>> persistedResources = new ArrayList<>();

        if (tableNames != null && !tableNames.isEmpty()) {
            String tableName = tableNames.iterator().next();
            TableMeta tableMeta = tableMap.get(tableName);
            String selectStatement = readAll ?
                    tableMeta.getSelectAllStatement(false) :
                    join(tableMeta.getSelectStatement(false), "'", escapeLiteral(id), "';");
            logger.trace("Reading with SELECT STATEMENT: {}", selectStatement);

            try (Connection conn = dataSource.getConnection(); Statement statement = conn.createStatement()) {
                // Try to read
                ResultSet resultSet = statement.executeQuery(selectStatement);
                persistedResources = resourcesFromResultSet(resultSet, tableMeta, type);

                // Also check "Secondary" table
                if (tableMeta.isMergeTables()) {
                    selectStatement = readAll ?
                            tableMeta.getSelectAllStatement(true) :
                            join(tableMeta.getSelectStatement(true), "'", escapeLiteral(id), "';");
                    resultSet = statement.executeQuery(selectStatement);
                    persistedResources.addAll(resourcesFromResultSet(resultSet, tableMeta, type));
                }
            } catch (Exception e) {
                logger.error("Failed - Reading {} Resource with ID {}", type, id, e);
            }
        } else {
            logger.error("Error - Reading {} Resource with ID {}, unexpected", type, id);
        }

        return persistedResources;
    }

    private List<PersistedResource<?>> queryPersistedResources(Connection conn, String type, List<com.valsaria.chariot.api.model.persistence.Condition> conditions, Integer limit, Integer offset) throws SQLException {
        Set<String> tableNames = keyMap.get(type);
        List<PersistedResource<?>> persistedResources = new ArrayList<>();

        if (tableNames != null && !tableNames.isEmpty()) {
            String tableName = tableNames.iterator().next();
            TableMeta tableMeta = tableMap.get(tableName);

            // Construct query WHERE clause with parameters
            List<Clause> queryConditions = new ArrayList<>();
            if(conditions != null) {
                for (Condition condition : conditions) {
                    // Condition keys are written into the SQL text directly, so each one is
                    // checked against the configured columns first and an unknown key aborts the
                    // whole query.
                    if (!isKnownColumn(tableMeta, condition.getKey())) {
                        throw new SQLException("Unknown column in query condition: " + condition.getKey());
                    }
                    queryConditions.add(convertCondition(condition));
                }
            }

            PreparedStatement stmnt = buildQueryStatement(conn, tableMeta, queryConditions, limit, offset, false);
            logger.debug("Querying with SELECT STATEMENT: {}", stmnt);

            // Try to read
            ResultSet resultSet = stmnt.executeQuery();
            persistedResources = resourcesFromResultSet(resultSet, tableMeta, type);

            // Also check "Secondary" table
            int maxRows = tableMeta.getMaxRows() == null ? Integer.MAX_VALUE : tableMeta.getMaxRows().intValue();
            int resultLimit = limit == null ? maxRows : limit;
            // Only a merged pair whose primary page came back short reads the secondary table.
            // Example with limit 10 and offset 15 against 20 matching primary rows: the primary
            // returns 5 rows, remaining is 5, and the secondary offset is max(0, 15 - 20) = 0.
            // With offset 25 instead, the primary returns nothing and the secondary starts at 5.
            if (tableMeta.isMergeTables() && resultLimit > persistedResources.size()) {
                int remaining = resultLimit - persistedResources.size();
                Integer altOffset = offset;
                if (offset != null) {
                    ResultSet countSet = buildQueryTotalStatement(conn, tableMeta, queryConditions, false).executeQuery();
                    int primaryTotal = countSet.next() ? countSet.getInt(1) : 0;
                    altOffset = Math.max(0, offset - primaryTotal);
                }
                stmnt = buildQueryStatement(conn, tableMeta, queryConditions, remaining, altOffset, true);
                resultSet = stmnt.executeQuery();
                List<PersistedResource<?>> moreResources = resourcesFromResultSet(resultSet, tableMeta, type);
                persistedResources.addAll(moreResources);
            }

        } else {
            logger.error("Failed - Querying resource from table {}, unexpected", type);
        }

        return persistedResources;
    }

    /**
     * Counts matching rows in the primary table and, for merged tables, adds the secondary count,
     * using the same condition checks as the page query.
     */
    private int queryTotal(Connection conn, String type, List<com.valsaria.chariot.api.model.persistence.Condition> conditions) throws SQLException {
        Set<String> tableNames = keyMap.get(type);
        int count = 0;

        if (tableNames != null && !tableNames.isEmpty()) {
            String tableName = tableNames.iterator().next();
            TableMeta tableMeta = tableMap.get(tableName);

            // Construct query WHERE clause with parameters
            List<Clause> queryConditions = new ArrayList<>();
            if(conditions != null) {
                for (Condition condition : conditions) {
                    if (!isKnownColumn(tableMeta, condition.getKey())) {
                        throw new SQLException("Unknown column in query condition: " + condition.getKey());
                    }
                    queryConditions.add(convertCondition(condition));
                }
            }

            PreparedStatement stmnt = buildQueryTotalStatement(conn, tableMeta, queryConditions, false);
            logger.debug("Querying with SELECT COUNT STATEMENT: {}", stmnt);

            // Try to read
            ResultSet resultSet = stmnt.executeQuery();
            while(resultSet.next()) {
                count = resultSet.getInt(1);
            }

            // Also check "Secondary" table
            if (tableMeta.isMergeTables()) {
                stmnt = buildQueryTotalStatement(conn, tableMeta, queryConditions, true);
                resultSet = stmnt.executeQuery();
                while(resultSet.next()) {
                    count += resultSet.getInt(1);
                }
            }

        } else {
            logger.error("Failed - Querying total count from table {}, unexpected", type);
        }

        return count;
    }

    /**
     * Placeholders are filled in text order: condition parameters first, then limit, then offset.
     * For name STARTS_WITH "ab" and limit 10 this gives "... WHERE name LIKE ? ORDER BY id DESC
     * LIMIT ?" with parameters "ab%" and 10. Sorting by id descending puts the highest ids first
     * and requires a column named id.
     */
    private PreparedStatement buildQueryStatement(Connection conn, TableMeta tableMeta, List<Clause> queryConditions, Integer limit, Integer offset, boolean alt) throws SQLException {
        List<Object> params = new ArrayList<>();

        StringBuilder builder = new StringBuilder(tableMeta.getQueryStatement(alt));

        if(!queryConditions.isEmpty()) {
            builder.append(" WHERE ");
            builder.append(queryConditions
                    .stream()
                    .map(clause -> clause.getExpression())
                    .collect(Collectors.joining(" AND ")));
            for (Clause clause : queryConditions) {
                params.addAll(clause.getParameters());
            }
        }
        builder.append(" ORDER BY id DESC");
        if(limit != null) {
            builder.append(" LIMIT ?");
            params.add(limit);
        }
        if(offset != null) {
            builder.append(" OFFSET ?");
            params.add(offset);
        }

        String queryStatement = builder.toString();
        logger.trace("Query statement: {}", queryStatement);

        PreparedStatement statement = conn.prepareStatement(builder.toString());

        int i = 1;
        for(Object param : params) {
            statement.setObject(i++, param);
        }

        return statement;
    }

    /**
     * Same WHERE clause and parameter order as the page query, but with no ordering, limit or
     * offset, since it only counts.
     */
    private PreparedStatement buildQueryTotalStatement(Connection conn, TableMeta tableMeta, List<Clause> queryConditions, boolean alt) throws SQLException {
        List<Object> params = new ArrayList<>();

        StringBuilder builder = new StringBuilder(tableMeta.getCountStatement(alt));

        if(!queryConditions.isEmpty()) {
            builder.append(" WHERE ");
            builder.append(queryConditions
                    .stream()
                    .map(clause -> clause.getExpression())
                    .collect(Collectors.joining(" AND ")));
            for (Clause clause : queryConditions) {
                params.addAll(clause.getParameters());
            }
        }

        String queryStatement = builder.toString();
        logger.trace("Query (All) statement: {}", queryStatement);

        PreparedStatement statement = conn.prepareStatement(builder.toString());

        int i = 1;
        for(Object param : params) {
            statement.setObject(i++, param);
        }

        return statement;
    }

    /**
     * Each database column name is mapped back to its configured spelling through the column name
     * map; a column with no configured name goes under a null key. Encrypted columns are
     * decrypted, and a failed decryption keeps the stored value. The resource id is read from the
     * map under the configured id column name.
     */
    private List<PersistedResource<?>> resourcesFromResultSet(ResultSet resultSet, TableMeta tableMeta, String type) throws SQLException {
        List<PersistedResource<?>> persistedResources = new ArrayList<>();

        ResultSetMetaData resultMeta = resultSet.getMetaData();
        int columnCount = resultMeta.getColumnCount();
        while (resultSet.next()) {
            // Collect property map and find index key
            Map<String, Object> propsMap = new HashMap<>();
            for (int i = 1; i <= columnCount; i++) {
                String columnName = resultMeta.getColumnName(i);
                String fieldName = tableMeta.getColumnNameMap().get(columnName);
                Object value = resultSet.getObject(i);
                if(tableMeta.isEncryptedColumn(columnName)) {
                    try {
                        value = value != null ? decryptValue(value.toString()) : null;
                    } catch (Exception e) {
                        logger.error("Error decrypting value for column {} of table {}", columnName, tableMeta.getTableName(), e);
                    }
                }
                propsMap.put(fieldName, value);
            }

            persistedResources.add(new PersistedResource<>(propsMap.get(tableMeta.getIdColumnName()), type, propsMap));
        }

        return persistedResources;
    }

    /**
     * Turns a table config into TableMeta: the column definition text, a map from upper-cased
     * names to configured names, the encrypted column set, and index column lists. A column
     * flagged as id but not as primary gets UNIQUE, so "id INT" becomes "id INT UNIQUE". If
     * several columns are marked as id, the last one wins.
     */
    private TableMeta fromTableConfig(H2TableConfig tableConfig) {
        String name = tableConfig.getName();
        String idColumnName = null;

        Map<String, String> nameMap = new HashMap<>();
        Map<String, List<String>> indexColumnMap = new HashMap<>();
        // Only index names declared on the table are accepted; a column naming any other index is
        // logged and left out.
        if(tableConfig.getIndexes() != null && !tableConfig.getIndexes().isEmpty()) {
            for(String index : tableConfig.getIndexes()) {
                indexColumnMap.put(index, new ArrayList<>());
            }
        }

        Set<String> encryptedColumnNames = new HashSet<>();

        List<String> schemaColumns = new ArrayList<>();
        for (H2ColumnConfig columnConfig : tableConfig.getColumnConfigs()) {
            boolean isPrimary = columnConfig.isPrimary;
            boolean isId = columnConfig.isId();
            String columnSchema = join(columnConfig.getName(), " ",
                    columnConfig.getType(),
                    isPrimary ? " PRIMARY KEY" : "",
                    isId && !isPrimary ? " UNIQUE" : "");
            schemaColumns.add(columnSchema);

            nameMap.put(columnConfig.getName().toUpperCase(), columnConfig.getName());

            if(columnConfig.isId()) {
                idColumnName = columnConfig.getName();
            }

            if(columnConfig.isEncrypted()) {
                encryptedColumnNames.add(columnConfig.getName().toUpperCase());
            }

            // Indexes

            if(columnConfig.getIndex() != null && !columnConfig.getIndex().isEmpty()) {
                String index = columnConfig.getIndex();
                // The optional order follows the column name, so a column "a" with order DESC
                // contributes "a DESC".
                String columnIndex = join(columnConfig.getName(), columnConfig.getOrder() == null ? "" : " " + columnConfig.getOrder());
                if(indexColumnMap.containsKey(index)) {
                    indexColumnMap.get(index).add(columnIndex);
                } else {
                    logger.error("Cannot add indexed column {} to unknown index {} for table {}", columnConfig.getName(), index, name);
                }
            }
        }

        String tableSchema = new StringBuilder("(")
                .append(schemaColumns.stream().collect(Collectors.joining(", ")))
                .append(")")
                .toString();

        Map<String, String> indexMap = new HashMap<>();
        for(String index : indexColumnMap.keySet()) {
            List<String> columns = indexColumnMap.get(index);
            // Columns join in config order, e.g. "a DESC, b"; an index with no columns maps to
            // null, which createIndex writes without a column list.
            indexMap.put(index, columns.isEmpty() ? null : columns.stream().collect(Collectors.joining(", ")));
        }

        return new TableMeta(name, tableSchema, tableConfig.getMaxRows(), tableConfig.getKeys(), idColumnName, nameMap, encryptedColumnNames, indexMap, tableConfig.getMergeTables());
    }

    /**
     * Converts one condition into a SQL fragment plus its parameters. ONE_OF with [1, 2, 3] on
     * status gives "status IN ( ?, ?, ? )"; STARTS_WITH "x" binds "x%" and CONTAINS binds "%x%".
     * Comparison operators use the operator's symbol with one placeholder.
     */
    private Clause convertCondition(Condition condition) {
        switch (condition.getOperator()) {
            case ONE_OF:
                Collection<Object> values = (Collection<Object>) condition.getValue();
                String expression = new StringBuilder(condition.getKey()).append(" IN ( ")
                        .append(values.stream().map(value -> "?").collect(Collectors.joining(", ")))
                        .append(" )")
                        .toString();
                return new Clause(expression).addParameters(values);
            case STARTS_WITH:
                return new Clause(join(condition.getKey(), " LIKE ?")).addParameter(join(condition.getValue(), "%"));
            case CONTAINS:
                return new Clause(join(condition.getKey(), " LIKE ?")).addParameter(join("%", condition.getValue(), "%"));
            case EQUALS:
            case GREATER_THEN:
            case GREATER_THEN_EQUAL:
            case LESS_THEN:
            case LESS_THEN_EQUAL:
            case NOT_EQUAL:
                return new Clause(join(condition.getKey(), " ", condition.getOperator().getSymbol(), " ?")).addParameter(condition.getValue());
        }

        // Unknown
        logger.error("Unknown condition {}, returning TRUE", condition);
        // A TRUE clause has no parameters and matches every row, so an unhandled operator widens
        // the query instead of failing it.
        return new Clause("TRUE");
    }

    private String getCountAllStatement(String tableName) {
        return join("SELECT COUNT(*) FROM ", tableName, ";");
    }

    private String getQueryLatestStatement(String tableName) {
        // Assumes a column named id; used to tell which of two full tables holds the newest row.
        return join("SELECT id FROM ", tableName, " ORDER BY id DESC LIMIT 1;");
    }

    /**
     * One WHERE fragment with its parameters in placeholder order; the add methods return the
     * clause so they can be chained.
     */
    private class Clause {
        private String expression;
        private List<Object> parameters;

        private Clause(String expression) {
            this.expression = expression;
            this.parameters = new ArrayList<>();
        }

        public String getExpression() {
            return expression;
        }

        public List<Object> getParameters() {
            return parameters;
        }

        public Clause addParameter(Object parameter) {
            this.parameters.add(parameter);
            return this;
        }

        public Clause addParameters(Collection<Object> parameters) {
            this.parameters.addAll(parameters);
            return this;
        }
    }
}
