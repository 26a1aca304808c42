package com.valsaria.chariot.testutil;

import com.valsaria.chariot.api.service.IAuthenticationService;
import com.valsaria.chariot.api.service.IAuthorizationService;
import com.valsaria.chariot.server.embedded.EmbeddedServer;
import com.valsaria.chariot.server.impl.DefaultAuthenticationService;
import com.valsaria.chariot.server.impl.DefaultAuthorizationService;
import com.valsaria.chariot.server.impl.Server;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.osgi.service.event.EventAdmin;

/**
 * A broker as a library caller makes one (EmbeddedServer.create), with the running trial handed in
 * through Server.bindILicenseService, listening on loopback at a free port, and Paho clients for it.
 */
public final class TestBroker {

    private TestBroker() {
    }

    /**
     * Port 0 lets the system pick an unused loopback port. The socket closes on return, so the
     * port is free but not held for the caller.
     */
    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** Created, licence state handed in, set up on 127.0.0.1:port (no WebSocket listener) and started. */
    public static Server start(IAuthenticationService authn, IAuthorizationService authz, int port) {
        return start(authn, authz, port, null);
    }

    /** As start, with eventAdmin (if not null) bound first (Server.bindEventAdmin), as SCR binds it. */
    public static Server start(IAuthenticationService authn, IAuthorizationService authz, int port, EventAdmin eventAdmin) {
        // The cast requires EmbeddedServer.create to return a Server. Otherwise this throws
        // ClassCastException.
        Server server = (Server) EmbeddedServer.create(authn, authz);
        // Bound before setup and start, so both run with a licence service already bound.
        server.bindILicenseService(new TrialLicense());
        // A null eventAdmin leaves the server with no EventAdmin bound at all.
        if (eventAdmin != null) {
            server.bindEventAdmin(eventAdmin);
        }
        Map<String, Object> config = new HashMap<>();
        config.put("serverPort", port);
        config.put("bindAddress", "127.0.0.1");
        // Only the plain TCP listener is opened, on the caller's port.
        config.put("webSocketEnable", false);
        server.setup(config);
        server.start();
        return server;
    }

    /** As start, the clients checked against app's MQTT users and their ACLs, as the program does it. */
    public static Server start(UserStack app, int port, EventAdmin eventAdmin) {
        // Both services bind the same MqttUserService, so a user added through app.addMqttUser is
        // seen at connect time and when the broker checks topics.
        DefaultAuthenticationService authn = new DefaultAuthenticationService();
        authn.bindIMqttUserService(app.mqttUsers);
        DefaultAuthorizationService authz = new DefaultAuthorizationService();
        authz.bindIMqttUserService(app.mqttUsers);
        return start(authn, authz, port, eventAdmin);
    }

    /** A connected Paho client (clean session unless cleanSession is false). */
    public static MqttClient connect(int port, String clientId, String username, String password, boolean cleanSession)
            throws Exception {
        // Paho keeps in-flight state in memory, so no persistence files are written to the working
        // directory.
        MqttClient client = new MqttClient("tcp://127.0.0.1:" + port, clientId, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(username);
        // The password must not be null; toCharArray on null throws NullPointerException.
        options.setPassword(password.toCharArray());
        options.setCleanSession(cleanSession);
        client.connect(options);
        return client;
    }
}
