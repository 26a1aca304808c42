/*
 * Starts the broker through its embedded entry point, using MQTT-user authentication and
 * authorization over a temporary store, and drives it with Paho clients on a free loopback port.
 * setUp stores two users before any server starts: ops with the whole topic tree, and meter
 * limited to site/1/#. Each test starts its own server. The shared record listener puts messages
 * into got as "topic payload qosN [retained]", and next reads them in arrival order. tearDown
 * forcibly drops every recorded client, then stops the server and closes the store.
 */
package com.valsaria.chariot.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valsaria.chariot.server.embedded.EmbeddedServer;
import com.valsaria.chariot.server.impl.DefaultAuthenticationService;
import com.valsaria.chariot.server.impl.DefaultAuthorizationService;
import com.valsaria.chariot.server.impl.Server;
import com.valsaria.chariot.testutil.TestBroker;
import com.valsaria.chariot.testutil.UserStack;

import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The broker as a library caller runs it: EmbeddedServer.create with the program's own MQTT-user
 * authentication and authorization (DefaultAuthenticationService and DefaultAuthorizationService
 * bound to MqttUserService over H2), the licence state handed in through
 * Server.bindILicenseService, set up on 127.0.0.1 at a free port and started (TestBroker.start);
 * Paho clients connect, publish and subscribe.
 */
class EmbeddedServerTest {

    @TempDir
    Path dir;
    UserStack app;
    final DefaultAuthenticationService authn = new DefaultAuthenticationService();
    final DefaultAuthorizationService authz = new DefaultAuthorizationService();
    final List<MqttClient> clients = new ArrayList<>();
    final BlockingQueue<String> got = new LinkedBlockingQueue<>();
    /**
     * One listener serves every subscription, so assertions follow the arrival order across
     * topics. For example, a retained QoS 1 message on state/door reads "state/door open qos1
     * retained".
     */
    final IMqttMessageListener record = (topic, m) -> got.add(topic + " " + new String(m.getPayload()) + " qos"
            + m.getQos() + (m.isRetained() ? " retained" : ""));
    int port;
    Server server;

    @BeforeEach
    void setUp() throws Exception {
        app = new UserStack(dir, Map.of());
        authn.bindIMqttUserService(app.mqttUsers);
        authz.bindIMqttUserService(app.mqttUsers);
        // Each password is "pw-" plus the username, which connect rebuilds from the username
        // alone.
        addUser("ops", List.of("#"), List.of("#"));
        addUser("meter", List.of("site/1/#"), List.of("site/1/#"));
        port = TestBroker.freePort();
    }

    @AfterEach
    void tearDown() throws Exception {
        for (MqttClient client : clients) {
            if (client.isConnected()) {
                // Zero timeouts drop the link without waiting, and close then releases the client.
                client.disconnectForcibly(0, 0, false);
            }
            client.close();
        }
        // server stays null in the test that never starts one.
        if (server != null) {
            server.stop();
        }
        app.close();
    }

    private void addUser(String username, List<String> publishTopics, List<String> subscribeTopics) throws Exception {
        app.addMqttUser(username, "pw-" + username, publishTopics, subscribeTopics);
    }

    private MqttClient connect(String clientId, String username) throws Exception {
        MqttClient client = TestBroker.connect(port, clientId, username, "pw-" + username, true);
        clients.add(client);
        return client;
    }

    private String next() throws InterruptedException {
        return got.poll(10, TimeUnit.SECONDS);
    }

    @Test
    void withoutLicenceStateStartRefusesAndNothingListens() throws Exception {
        // The server is created without licence state. setup receives the port and bind address
        // with websockets off, yet start returns a status that is not running, and the socket
        // attempt then fails because nothing listens.
        ServerService bare = EmbeddedServer.create(authn, authz);
        bare.setup(new HashMap<>(Map.of("serverPort", port, "bindAddress", "127.0.0.1", "webSocketEnable", false)));
        assertFalse(bare.start().isRunning());
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
    }

    @Test
    void usersConnectPublishAndSubscribeAtEachQosWithRetainedMessagesAndWills() throws Exception {
        server = TestBroker.start(authn, authz, port);
        // A wrong password and an unknown user are refused with CONNACK 4
        assertEquals(4, assertThrows(MqttException.class,
                () -> TestBroker.connect(port, "bad", "ops", "wrong", true)).getReasonCode());
        // Both refusals carry reason code 4, so a client cannot tell a wrong password from an
        // unknown user.
        assertEquals(4, assertThrows(MqttException.class,
                () -> TestBroker.connect(port, "bad", "nobody", "pw-ops", true)).getReasonCode());

        MqttClient sub = connect("sub", "ops");
        MqttClient pub = connect("pub", "ops");
        // t/# is subscribed at 2, so each publish arrives at its own QoS. low/# is subscribed at 1
        // and caps delivery there.
        sub.subscribe("t/#", 2, record);
        sub.subscribe("low/#", 1, record);
        for (int qos = 0; qos <= 2; qos++) {
            pub.publish("t/" + qos, ("m" + qos).getBytes(), qos, false);
            // Each step waits for its own delivery before the next publish, so got sees QoS 0, 1
            // and 2 in that order.
            assertEquals("t/" + qos + " m" + qos + " qos" + qos, next());
        }
        // Delivered at the lower of the publish and subscription QoS
        pub.publish("low/x", "down".getBytes(), 2, false);
        assertEquals("low/x down qos1", next());

        // A retained message reaches a client that subscribes later
        pub.publish("state/door", "open".getBytes(), 1, true);
        connect("late", "ops").subscribe("state/#", 1, record);
        assertEquals("state/door open qos1 retained", next());
        // A filter starting with a wildcard gets no retained message on a "$" topic
        pub.publish("$app/gate", "hidden".getBytes(), 1, true);
        pub.publish("app/gate", "shown".getBytes(), 1, true);
        // +/gate starts with a wildcard. Had the retained $app/gate message arrived, it would be
        // read before "shown" and fail the next assertion.
        connect("late2", "ops").subscribe("+/gate", 1, record);
        pub.publish("app/gate", "live".getBytes(), 1, false);
        assertEquals("app/gate shown qos1 retained", next());
        assertEquals("app/gate live qos1", next());

        // The will goes out when a client drops without DISCONNECT
        sub.subscribe("will/#", 1, record);
        // Built by hand because TestBroker.connect takes no will. It is added to clients so
        // tearDown still closes it.
        MqttClient dropped = new MqttClient("tcp://127.0.0.1:" + port, "dropped", new MemoryPersistence());
        clients.add(dropped);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("ops");
        options.setPassword("pw-ops".toCharArray());
        options.setWill("will/dropped", "gone".getBytes(), 1, false);
        dropped.connect(options);
        // The socket closes without a DISCONNECT packet, which is what makes the broker publish
        // the will to sub.
        dropped.disconnectForcibly(0, 0, false);
        assertEquals("will/dropped gone qos1", next());
    }

    @Test
    void subscribeAndPublishOutsideTheAclAreRefused() throws Exception {
        server = TestBroker.start(authn, authz, port);
        MqttClient ops = connect("ops", "ops");
        ops.subscribe("site/#", 1, record);
        MqttClient meter = connect("meter", "meter");
        // SUBACK grants the filter inside the ACL and answers 128 to the one outside it
        assertArrayEquals(new int[] { 1, 128 }, meter.subscribeWithResponse(new String[] { "site/1/#", "site/#" },
                new int[] { 1, 1 }, new IMqttMessageListener[] { (t, m) -> { }, (t, m) -> { } }).getGrantedQos());

        // ops, subscribed to site/# at QoS 1, receives meter's publish that falls inside its ACL.
        meter.publish("site/1/power", "in".getBytes(), 1, false);
        assertEquals("site/1/power in qos1", next());
        // A PUBLISH outside the ACL is not delivered; the broker drops the publisher
        assertThrows(MqttException.class, () -> meter.publish("site/2/power", "out".getBytes(), 1, false));
        // The refused publish leaves meter disconnected, which is checked directly rather than
        // inferred from the exception.
        assertFalse(meter.isConnected());
        ops.publish("site/2/power", "after".getBytes(), 1, false);
        // The next message in got is ops's own "after", so "out" was never delivered.
        assertEquals("site/2/power after qos1", next());
    }
}
