/*
 * Process-wide holder for one H2 TCP server shared by several applications. Callers start and stop
 * it under a lock they supply and pass an application id, which is kept in a set while that caller
 * uses the server. The server is shut down only when the last id is removed. The server object is
 * created on the first start and dropped on shutdown, so a later start creates a new one.
 */
package com.valsaria.chariot.persistence.h2.impl;

import com.valsaria.chariot.persistence.h2.H2DbServerException;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.h2.server.TcpServer;
import org.h2.tools.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H2Server {

    private static Logger logger = LoggerFactory.getLogger(H2Server.class.getName());
    public static final String DEFAULT_TCP_PORT = "9092";
    private static final String DESCRIPTION = "H2 TCP Server";
    private static H2Server instance;
    private Server server;
    /**
     * Port the current server was created with; stop uses it to address the shutdown request.
     */
    private String port;
    
    /**
     * Ids of callers currently using the server; because it is a set, starting twice with the same
     * id needs only one stop.
     */
    private Set<String> registeredApps = new HashSet<>();

    private H2Server() {
        //Singleton
    }

    public static H2Server getInstance() {
        if (instance == null) {
            instance = new H2Server();
        }
        return instance;
    }

    public void start(Object lock, String appId) throws H2DbServerException {
        start(lock, appId, DEFAULT_TCP_PORT);
    }

    public void start(Object lock, String appId, String port) throws H2DbServerException {
        synchronized (lock) {
            try {
                // The port is applied only when the server object is created; a start with a
                // different port while a server exists reuses the existing server and its port.
                if (server == null) {
                    this.port = port;
                    server = Server.createTcpServer("-tcpPassword", "1234", "-tcpPort",
                            port);
                }
                if (server.isRunning(false)) {
                    logger.debug("{} is already running", DESCRIPTION);
                    // Register the appId so the running server is not stopped while it is still in use
                    registeredApps.add(appId);
                } else {
                    logger.debug("Starting {} ...", DESCRIPTION);
                    server.start();
                    // Set the appId service that called this method into the registry
                    registeredApps.add(appId);
                }
            } catch (SQLException e) {
                throw new H2DbServerException("Failed to satrt H2 TCP Server", e);
            }
        }
    }

    public void stop(Object lock, String appId) {
        synchronized (lock) {
            // Remove the appId service that called this method from the registry
            registeredApps.remove(appId);
            // Shutdown happens only when no id remains: if apps A and B started, stop(A) leaves B
            // registered and keeps the server, and stop(B) empties the set and shuts it down.
            if (server != null && server.isRunning(false) && registeredApps.isEmpty()) {
                logger.debug("Stopping {} ...", DESCRIPTION);
                try {
                    TcpServer.shutdown("tcp://localhost:" + port, "1234", true, true);
                } catch (SQLException e) {
                    logger.error("Failed to shut down the TcpServer", e);
                }
                server.stop();
                // Dropping the reference makes the next start create a new server object with the
                // port passed to that call.
                server = null;
            } else {
                logger.debug("{} is not running", DESCRIPTION);
            }
        }
    }
    
    public boolean isRunning() {
        boolean ret = false;
        if (server != null)
            ret = server.isRunning(false);
        
        return ret;
    }
}
