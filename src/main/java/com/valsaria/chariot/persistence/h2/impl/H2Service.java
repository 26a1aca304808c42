/*
 * Prepares and reaches an H2 database named embedded in a configured folder, through a TCP url on
 * localhost. The constructor copies the connection settings and creates the folder. start loads
 * the driver, builds a pool, opens and closes one connection to check that the database opens, and
 * then disposes the pool. obtainDataSource hands out a new pool on each call, and the close
 * helpers release pools, connections and statements, logging failures instead of throwing them.
 */
package com.valsaria.chariot.persistence.h2.impl;

import com.valsaria.chariot.persistence.h2.config.H2PersistenceConfig;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.h2.api.ErrorCode;
import org.h2.jdbcx.JdbcConnectionPool;
import org.h2.tools.DeleteDbFiles;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H2Service {

    private static Logger logger = LoggerFactory.getLogger(H2Service.class.getName());

    private static final String DB_DRIVER = "org.h2.Driver";

    private String folder;
    private String user;
    private String password;
    private Integer maxConnections;
    private Integer loginTimeout;

    /**
     * Creates the database folder, including missing parents, when it does not exist yet, so
     * openDatabaseConnection has a place to create the database file.
     */
    protected H2Service(H2PersistenceConfig config) {

        folder = config.getFolder();
        user = config.getUser();
        password = config.getPassword();
        maxConnections = config.getMaxConnections();
        loginTimeout = config.getLoginTimeout();

        // Make sure that the folder exist
        File dbFolder = new File(config.getFolder());
        if (!dbFolder.exists()) {
            logger.debug("Creating folder: {}", dbFolder);
            dbFolder.mkdirs();
        } else {
            logger.trace("Folder {} already exist", dbFolder);
        }
    }

    public void start() {
        logger.debug("starting H2DbService for the embedded database");
        DataSource ds = null;
        try {
            // Load the H2 JDBC driver
            Class.forName(DB_DRIVER);
            ds = obtainDataSource();
            openDatabaseConnection(ds);
        } catch (Exception e) {
            logger.error("failed to start H2db service", e);
        } finally {
            close(ds);
        }
    }

    public ClassLoader getClassLoader() throws ClassNotFoundException {
        return Class.forName(DB_DRIVER).getClassLoader();
    }

    /**
     * Each call creates a new pool for the canonical url, and maxConnections and loginTimeout
     * replace the pool defaults only when they are configured. The caller owns the returned pool
     * and releases it with close(DataSource).
     */
    public DataSource obtainDataSource() {

        logger.debug("obtaining data source for the embedded database");
        JdbcConnectionPool connectionPool = JdbcConnectionPool.create(formUrl(), user, password);

        if (maxConnections != null) {
            connectionPool.setMaxConnections(maxConnections);
        }

        if (loginTimeout != null) {
            connectionPool.setLoginTimeout(loginTimeout);
        }
        return connectionPool;
    }

    /**
     * The cast expects a pool made by obtainDataSource; disposing the pool releases its
     * connections.
     */
    public void close(DataSource ds) {
        if (ds != null) {
            ((JdbcConnectionPool) ds).dispose();
        }
    }

    public void close(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                logger.warn("Failed to close embedded database connection");
            }
        }
    }

    public void close(Statement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
                logger.warn("Failed to close embedded database statement: {}", statement);
            }
        }
    }

    public File getH2dbFile() {
        // Uses the database name embedded from formUrl with the .mv.db suffix that H2 gives its
        // storage file.
        return new File(getH2dbFolder() + "/embedded.mv.db");
    }

    /**
     * Doubles each double quote and wraps the result in double quotes to form a quoted SQL
     * identifier; for example a"b becomes "a""b". A null argument throws NullPointerException from
     * replaceAll.
     */
    public static String sanitizeSql(String string) {
        String sanitizedName = string.replaceAll("\"", "\"\"");
        StringBuilder sb = new StringBuilder();
        sb.append('\"').append(sanitizedName).append('\"');
        return sb.toString();
    }

    /**
     * If opening reports the database files as corrupted, they are deleted, so an unreadable database
     * is thrown away and rebuilt on the next open.
     */
    private void openDatabaseConnection(DataSource connectionPool) {

        try {
            File dbFile = getH2dbFile();
            // A failure to create the empty file is only logged; the code still goes on to open
            // the database.
            if (!dbFile.exists()) {
                logger.debug("Creating new DB file: {}", dbFile);
                dbFile.createNewFile();
            } else {
                logger.trace("DB file {} already exists", dbFile);
            }
        } catch (Exception e) {
            logger.error("Failed to ensure the DB file exists", e);
        }

        Connection conn = null;
        try {
            conn = connectionPool.getConnection();
        } catch (Exception e) {
            if (e instanceof SQLException && ((SQLException) e).getErrorCode() == ErrorCode.FILE_CORRUPTED_1) {
                logger.error("Failed to open database, deleting database files ...", e);
                DeleteDbFiles.execute(getH2dbFolder(), "embedded", false);
            } else {
                logger.error("Failed to open database", e);
            }
        } finally {
            // close(Connection) skips null, so this finally block also runs without error when
            // getConnection threw.
            close(conn);
        }

    }

    private String formUrl() {
        StringBuilder url = new StringBuilder();
        url.append("jdbc:h2:tcp://localhost/").append(getH2dbFolder())
                .append("/embedded;MODE=LEGACY;DB_CLOSE_ON_EXIT=FALSE");
        return url.toString();
    }

    /**
     * When the canonical path cannot be resolved, the configured folder string is returned as
     * given.
     */
    public String getH2dbFolder() {
        String h2dbFolder = folder;
        File fFolder = new File(h2dbFolder);
        try {
            h2dbFolder = fFolder.getCanonicalPath();
        } catch (IOException e) {
            logger.error("Failed ot get canonocal path", e);
        }

        return h2dbFolder;
    }

}
