/*
 * Brings up the full broker component and tests it end to end with Paho clients over TCP and
 * WebSocket. start builds the shared stack and wires the user-backed authn and authz to mqttuser
 * events. It activates the bridge and alert services, takes three free ports, activates Server on
 * them, and only then stores meter, limited to site/#. Each connect records its client, and
 * messages and lost connections land in one received queue. rest calls Server's read and action
 * handlers. stop forcibly ends the clients before deactivating Server, bridges and alerts.
 */
package com.valsaria.chariot.server;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsaria.chariot.alert.impl.AlertService;
import com.valsaria.chariot.api.event.ClientConnectEvent;
import com.valsaria.chariot.api.event.ClientDisconnectEvent;
import com.valsaria.chariot.api.model.ChariotRequest;
import com.valsaria.chariot.server.bridge.BridgeClientManager;
import com.valsaria.chariot.server.bridge.BridgeClientService;
import com.valsaria.chariot.server.impl.DefaultAuthenticationService;
import com.valsaria.chariot.server.impl.DefaultAuthorizationService;
import com.valsaria.chariot.server.impl.DefaultSubscriptionManager;
import com.valsaria.chariot.server.impl.Server;
import com.valsaria.chariot.server.model.ClientsStatus;
import com.valsaria.chariot.server.model.ServerListenerStatus;
import com.valsaria.chariot.server.model.ServerStatus;
import com.valsaria.chariot.testutil.SystemStack;
import com.valsaria.chariot.testutil.TestBroker;
import com.valsaria.chariot.testutil.TrialLicense;
import com.valsaria.chariot.testutil.UserStack;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;


import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * The broker as the program runs it: Server bound as SCR binds it (H2 store, the MQTT-user
 * authentication and authorization services, subscription and bridge managers, alerts, EventAdmin,
 * SystemService, permissions, and the running trial through bindILicenseService), then activated
 * with the shipped com.valsaria.chariot.server.cfg moved to free loopback ports. Paho clients of
 * MQTT users stored through MqttUserService speak MQTT 3.1.1 to it.
 */
class MqttBrokerTest {

    @TempDir
    Path dir;
    SystemStack stack;
    UserStack app;
    Server server;
    /**
     * One port each for plain MQTT, TLS (which reports NOT_RUNNING here) and WebSocket.
     */
    int port, securePort, webSocketPort;
    /**
     * Set by every connect from the CONNACK's session-present flag. Tests read it right after the
     * connect that set it.
     */
    boolean sessionPresent;
    final DefaultAuthenticationService authn = new DefaultAuthenticationService();
    final DefaultAuthorizationService authz = new DefaultAuthorizationService();
    final DefaultSubscriptionManager subscriptions = new DefaultSubscriptionManager();
    final AlertService alerts = new AlertService();
    final BridgeClientManager bridges = new BridgeClientManager();
    final List<MqttClient> clients = new ArrayList<>();
    final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    /** The program up to a started broker. */
    void start() throws Exception {
        stack = new SystemStack(dir, Map.of());
        app = stack.app;
        authn.bindIMqttUserService(app.mqttUsers);
        authz.bindIMqttUserService(app.mqttUsers);
        app.subscribe(authn, "mqttuser/update", "mqttuser/delete");
        // The password-change test relies on these subscriptions reaching both services.
        app.subscribe(authz, "mqttuser/update", "mqttuser/delete");
        BridgeClientService bridgeConfigs = new BridgeClientService();
        bridgeConfigs.bindIPersistenceService(app.store);
        bridgeConfigs.bindIPermissionService(app.permissions);
        bridgeConfigs.eventAdmin = app.eventAdmin;
        UserStack.call(bridgeConfigs, "activate", Map.of());
        bridges.bindIBridgeClientService(bridgeConfigs);
        bridges.bindISubscriptionManager(subscriptions);
        UserStack.call(bridges, "activate", (Object) null);
        alerts.bindIPermissionService(app.permissions);
        alerts.bindIPersistenceService(app.store);
        UserStack.call(alerts, "activate", (Object) null);
        port = TestBroker.freePort();
        securePort = TestBroker.freePort();
        webSocketPort = TestBroker.freePort();
        // meter is stored only after Server is active, and tests connect only once start has
        // returned.
        server = activate();
        app.addMqttUser("meter", "pw", List.of("site/#"), List.of("site/#"));
    }

    /** A Server bound and activated as SCR does it, with the shipped settings on this test's ports. */
    Server activate() throws Exception {
        Server server = new Server();
        server.bindIPersistenceService(app.store);
        server.bindIBridgeClientManager(bridges);
        server.bindISubscriptionManager(subscriptions);
        server.bindIAuthenticationService(authn);
        server.bindIAuthorizationService(authz);
        // TrialLicense provides the licence state. Without licence state, start does not run, as
        // EmbeddedServerTest checks.
        server.bindILicenseService(new TrialLicense());
        server.bindISystemService(stack.system);
        server.bindIPermissionService(app.permissions);
        server.bindIAlertService(alerts);
        server.bindEventAdmin(app.eventAdmin);
        // The shipped settings are loaded and only the three ports are overridden, each put in as
        // a string.
        Map<String, Object> config = UserStack.cfg("com.valsaria.chariot.server");
        config.put("port", String.valueOf(port));
        config.put("securePort", String.valueOf(securePort));
        config.put("webSocketPort", String.valueOf(webSocketPort));
        UserStack.call(server, "activate", config);
        return server;
    }

    @AfterEach
    void stop() throws Exception {
        for (MqttClient client : clients) {
            if (client.isConnected()) {
                // Drops the link without sending a DISCONNECT packet, waiting at most 1 second,
                // and close(true) then forces the client closed.
                client.disconnectForcibly(0, 1000, false);
            }
            client.close(true);
        }
        // server is set only once start reaches activate. Server goes down before the bridge
        // manager and alerts it was bound to.
        if (server != null) {
            UserStack.call(server, "deactivate");
            UserStack.call(bridges, "deactivate");
            UserStack.call(alerts, "deactivate");
        }
        if (stack != null) {
            stack.close();
        }
    }

    /** A Paho client of uri whose messages arrive in received as "clientId topic payload qos [retained]". */
    MqttClient connect(String uri, String clientId, String username, String password, boolean clean, String willTopic)
            throws MqttException {
        MqttClient client = new MqttClient(uri, clientId, new MemoryPersistence());
        clients.add(client);
        client.setCallback(new MqttCallback() {
            public void messageArrived(String topic, MqttMessage m) {
                received.add(clientId + " " + topic + " " + new String(m.getPayload(), UTF_8) + " " + m.getQos()
                        + (m.isRetained() ? " retained" : ""));
            }

            public void connectionLost(Throwable cause) {
                // A lost connection appears in the same queue as "clientId lost", so tests can
                // wait for it between messages.
                received.add(clientId + " lost");
            }

            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        if (username != null) {
            options.setUserName(username);
            // Credentials are set only when a username is given. The anonymous case passes null
            // for both.
            options.setPassword(password.toCharArray());
        }
        options.setCleanSession(clean);
        if (willTopic != null) {
            options.setWill(willTopic, "offline".getBytes(UTF_8), 1, false);
        }
        sessionPresent = client.connectWithResult(options).getSessionPresent();
        return client;
    }

    MqttClient connect(String clientId) throws MqttException {
        // Defaults to user meter with a clean session and no will.
        return connect("tcp://127.0.0.1:" + port, clientId, "meter", "pw", true, null);
    }

    String next() throws InterruptedException {
        return received.poll(10, TimeUnit.SECONDS);
    }

    static int refusal(Executable connect) {
        // Returns the Paho reason code of a refused connect, and fails the test if the connect
        // succeeds.
        return assertThrows(MqttException.class, connect).getReasonCode();
    }

    @Test
    void anonymousClientsAndWillsOutsideTheAclAreRefusedAndAChangedPasswordEndsSessions() throws Exception {
        start();
        String uri = "tcp://127.0.0.1:" + port;
        assertEquals(MqttException.REASON_CODE_FAILED_AUTHENTICATION,
                refusal(() -> connect(uri, "c", null, null, true, null))); // anonymous is off
        assertEquals(MqttException.REASON_CODE_NOT_AUTHORIZED,
                refusal(() -> connect(uri, "c", "meter", "pw", true, "other/state"))); // will outside the ACL

        // A changed password ends the sessions of that user
        MqttClient again = connect("again");
        // Changing meter's password drops the connected client, seen as "again lost". The new
        // password then connects.
        app.mqttUsers.trustedUpdate("ChariotSystem", "meter", new HashMap<>(Map.of("password", "pw2")));
        assertEquals("again lost", next());
        assertFalse(again.isConnected());
        assertTrue(connect(uri, "c2", "meter", "pw2", true, null).isConnected());
    }

    @Test
    void persistentSessionKeepsItsSubscriptionAndGetsWhatCameWhileAway() throws Exception {
        start();
        String uri = "tcp://127.0.0.1:" + port;
        // clean=false asks for a persistent session. This first time there is nothing to resume,
        // so sessionPresent is false.
        MqttClient away = connect(uri, "away", "meter", "pw", false, null);
        assertFalse(sessionPresent);
        away.subscribe("site/#", 1);
        // A normal DISCONNECT keeps this non-clean session and its site/# subscription.
        away.disconnect();
        MqttClient pub = connect("pub");
        // The QoS 1 message is held for the absent session "away".
        pub.publish("site/x", "while away".getBytes(UTF_8), 1, false);
        MqttClient back = connect(uri, "away", "meter", "pw", false, null);
        assertTrue(sessionPresent);
        // The held message is delivered to the new client on reconnect, through the callback set
        // by connect.
        assertEquals("away site/x while away 1", next());
        // A clean session starts over: no subscription is left
        back.disconnect();
        // clean=true discards the session. site/y then reaches nobody within the second, since pub
        // itself has no subscription.
        connect(uri, "away", "meter", "pw", true, null);
        assertFalse(sessionPresent);
        pub.publish("site/y", "gone".getBytes(UTF_8), 1, false);
        assertNull(received.poll(1, TimeUnit.SECONDS));
    }

    /** GET or POST ?action= on /server/token as ChariotServlet hands it to Server. */
    Object rest(String token, String action, Map<String, String> params) throws Exception {
        // The token picks status, clients or retained, or none for a plain action, and params are
        // added to the request's parameters.
        ChariotRequest request = UserStack.request("/server", token, null);
        request.getParameters().putAll(params);
        // With no action the call is a read; otherwise the action parameter chooses the operation.
        if (action == null) {
            return server.read(request).getDataObject();
        }
        request.getParameters().put(ChariotRequest.PARAM_ACTION, action);
        return server.action(request).getDataObject();
    }

    @Test
    void adminWatchesClientsAndRetainedMessagesAndStopsAndStartsTheBrokerOverRest() throws Exception {
        start();
        // Connect and disconnect events are added as "topic clientId", interleaved with the MQTT
        // messages in received.
        app.subscribe(e -> received.add(e.getTopic() + " " + e.getProperty("clientId")), ClientConnectEvent.TOPIC,
                ClientDisconnectEvent.TOPIC);
        MqttClient sub = connect("sub");
        assertEquals("server/client/connect sub", next());
        sub.subscribe("site/#", 1);
        // dev has a will on site/dev/state, inside meter's ACL, which the forced disconnect below
        // publishes.
        connect("tcp://127.0.0.1:" + port, "dev", "meter", "pw", true, "site/dev/state");
        assertEquals("server/client/connect dev", next());

        ServerStatus status = (ServerStatus) rest("status", null, Map.of());
        assertTrue(status.isRunning());
        assertEquals(ServerListenerStatus.RUNNING, status.getNonSecureListenerStatus());
        // Enabled in the shipped settings, but SSL is not set up in SystemService
        assertEquals(ServerListenerStatus.NOT_RUNNING, status.getSecureListenerStatus());
        ClientsStatus listed = (ClientsStatus) rest("clients", null, Map.of());
        // The two active clients are sub and dev.
        assertEquals(2, listed.getActiveClients());
        ClientInfo dev = listed.getClients().stream().filter(c -> c.getClientId().equals("dev")).findFirst().orElseThrow();
        assertEquals("meter", dev.getUsername());
        assertEquals("site/dev/state", dev.getWillTopic());

        sub.publish("site/r", "kept".getBytes(UTF_8), 1, true);
        // sub is subscribed to site/#, so it receives its own retained publish live, and the entry
        // has no retained flag.
        assertEquals("sub site/r kept 1", next());
        // The list holds exactly one entry, site/r, the only message retained so far.
        assertEquals(List.of("site/r"), ((List<Server.RetainedMessage>) rest("retained", null, Map.of())).stream()
                .map(Server.RetainedMessage::getTopic).toList());
        // clear with a topic parameter removes that retained message, leaving the list empty.
        rest("retained", "clear", Map.of("topic", "site/r"));
        assertEquals(List.of(), rest("retained", null, Map.of()));

        // A forced disconnect publishes the will
        rest(null, "disconnect", Map.of("clientId", "dev"));
        // Three entries arrive in no fixed order: dev's lost connection, the will delivered to
        // sub, and the disconnect event. They are therefore compared as a set.
        assertEquals(Set.of("dev lost", "sub site/dev/state offline 1", "server/client/disconnect dev"),
                Set.of(next(), next(), next()));

        // Stopped by the admin, the broker stays stopped when the component starts again
        assertFalse(((ServerStatus) rest(null, "stop", Map.of())).isRunning());
        // While the broker is stopped, a new client cannot connect.
        assertThrows(MqttException.class, () -> connect("late"));
        UserStack.call(server, "deactivate");
        // The new Server activated on the same store reports not running until the start action is
        // called.
        server = activate();
        assertFalse(((ServerStatus) rest("status", null, Map.of())).isRunning());
        assertTrue(((ServerStatus) rest(null, "start", Map.of())).isRunning());
        assertTrue(connect("late").isConnected());
    }

    @Test
    void webSocketClientsExchangeMessagesWithTcpClients() throws Exception {
        start();
        MqttClient tcp = connect("tcp");
        tcp.subscribe("site/#", 1);
        long deadline = System.currentTimeMillis() + 10_000;
        // The WebSocket listener may still be starting, so its status is polled every 50 ms for up
        // to 10 seconds before the ws client connects.
        while (server.getServerStatus().getWebSocketListener() != ServerListenerStatus.RUNNING
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        MqttClient ws = connect("ws://127.0.0.1:" + webSocketPort, "ws", "meter", "pw", true, null);
        ws.subscribe("site/#", 1);
        tcp.publish("site/a", "over tcp".getBytes(UTF_8), 1, false);
        // Both clients receive each message in either order, so the two entries are compared as a
        // set.
        assertEquals(Set.of("tcp site/a over tcp 1", "ws site/a over tcp 1"), Set.of(next(), next()));
        ws.publish("site/b", "over ws".getBytes(UTF_8), 1, false);
        assertEquals(Set.of("tcp site/b over ws 1", "ws site/b over ws 1"), Set.of(next(), next()));
    }
}
