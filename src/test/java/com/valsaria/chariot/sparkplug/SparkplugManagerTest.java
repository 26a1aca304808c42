/*
 * Runs SparkplugManager against a real broker. A Paho client acts as an edge node: it connects
 * with an NDEATH will, publishes NBIRTH and DBIRTH, then drops its connection so that the broker
 * publishes the will. setUp activates the alert service and then the manager, binding every
 * reference first. tearDown undoes this in reverse order. State is read back through the manager's
 * read endpoint. Because broker delivery is asynchronous, the test polls with await until the
 * expected online flags appear.
 */
package com.valsaria.chariot.sparkplug;

import static com.valsaria.chariot.testutil.UserStack.call;
import static com.valsaria.chariot.testutil.UserStack.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsaria.chariot.alert.impl.AlertService;
import com.valsaria.chariot.api.model.ChariotRequest;
import com.valsaria.chariot.server.impl.Server;
import com.valsaria.chariot.testutil.SystemStack;
import com.valsaria.chariot.testutil.TestBroker;
import com.valsaria.chariot.testutil.UserStack;
import com.valsaria.common.sparkplug.util.CirrusSparkplugUtil;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.SparkplugBPayload.SparkplugBPayloadBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An edge node's NBIRTH, DBIRTH and will (NDEATH) seen by SparkplugManager and read by an admin at
 * /sparkplug/*. The manager is joined as SCR joins it: MQTT user, alert and permission services and
 * the running broker (TestBroker, trial licence) bound, which takes it as an IServerListener, then
 * activated with the shipped com.valsaria.chariot.sparkplug.cfg. The node is a Paho client.
 */
class SparkplugManagerTest {

    @TempDir
    Path dir;
    UserStack app;
    Server broker;
    /**
     * JUnit creates a new test instance for each method, so these final components are fresh in
     * every test.
     */
    final AlertService alerts = new AlertService();
    final SparkplugManager manager = new SparkplugManager();
    int port;

    @BeforeEach
    void setUp() throws Exception {
        app = UserStack.asAdmin(dir);
        // Both topic lists cover spBv1.0/#, so the edge user may publish its births and have its
        // will published under the Sparkplug namespace.
        app.addMqttUser("edge", "Edge1!pw", List.of("spBv1.0/#"), List.of("spBv1.0/#"));
        port = TestBroker.freePort();
        // No EventAdmin is passed, so the manager hears the broker only through its own binding as
        // a server listener.
        broker = TestBroker.start(app, port, null);

        alerts.bindIPermissionService(app.permissions);
        alerts.bindIPersistenceService(app.store);
        // The cast passes null as the single activate argument instead of as the varargs array
        // itself.
        call(alerts, "activate", (Object) null);
        manager.bindIMqttUserService(app.mqttUsers);
        manager.bindIAlertService(alerts);
        manager.bindIPermissionService(app.permissions);
        // The broker is bound before activate, so the manager is attached when it activates.
        manager.bindServerService(broker);
        call(manager, "activate", SystemStack.configType(SparkplugManagerConfiguration.class,
                UserStack.cfg("com.valsaria.chariot.sparkplug")));
    }

    @AfterEach
    void tearDown() throws Exception {
        // Teardown runs in reverse order: the manager is unbound and deactivated before the broker
        // stops, and the alert service goes after the manager.
        manager.unbindServerService(broker);
        call(manager, "deactivate");
        broker.stop();
        call(alerts, "deactivate");
        app.close();
    }

    /**
     * Builds a payload with the given sequence number and one Int64 metric. The last encode
     * argument is false, which leaves it uncompressed.
     */
    static byte[] payload(long seq, String metric, long value) throws Exception {
        SparkplugBPayload payload = new SparkplugBPayloadBuilder(seq)
                .addMetric(new Metric.MetricBuilder(metric, MetricDataType.Int64, value).createMetric()).createPayload();
        return CirrusSparkplugUtil.encodePayload(payload, false, false);
    }

    /** GET /sparkplug/{resource}?params as the admin. */
    Object read(String resource, Map<String, String> params) throws Exception {
        ChariotRequest get = request("/sparkplug", resource, null);
        // The query parameters are added to the map of the request that request() built.
        get.getParameters().putAll(params);
        return manager.read(get).getDataObject();
    }

    EdgeStatus node() throws Exception {
        Collection<?> edges = (Collection<?>) read("edges", Map.of());
        // Only one node is ever born in this test, so the first entry is that node. The method
        // returns null until the NBIRTH has been processed.
        return edges.isEmpty() ? null : (EdgeStatus) edges.iterator().next();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each 50 ms sleep. Once 10 s have passed without it
        // holding, the assertion fails with "timed out".
        for (long deadline = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
        }
    }

    /**
     * Returns true only when the node exists, its online flag equals node, and device D1 exists
     * with its online flag equal to device. Checked exceptions are rethrown unchecked because a
     * BooleanSupplier cannot throw them.
     */
    boolean online(boolean node, boolean device) {
        try {
            EdgeStatus edge = node();
            return edge != null && edge.isOnline() == node && edge.getDeviceStatus("D1") != null
                    && edge.getDeviceStatus("D1").isOnline() == device;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void birthsShowTheNodeAndDeviceOnlineAndTheWillTakesThemOffline() throws Exception {
        MqttClient edge = new MqttClient("tcp://127.0.0.1:" + port, "edge-client", new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("edge");
        options.setPassword("Edge1!pw".toCharArray());
        // The will carries bdSeq 7 at QoS 0 and is not retained. It must be set before connect,
        // since the broker takes it at connection time.
        options.setWill("spBv1.0/G1/NDEATH/E1", payload(0, "bdSeq", 7), 0, false);
        edge.connect(options);
        // The NBIRTH carries the same bdSeq 7 as the will.
        edge.publish("spBv1.0/G1/NBIRTH/E1", payload(0, "bdSeq", 7), 0, false);
        // This uses sequence number 1, following the NBIRTH's 0, for device D1 under G1/E1.
        edge.publish("spBv1.0/G1/DBIRTH/E1/D1", payload(1, "Pressure", 3), 0, false);

        // publish returns before the broker has delivered the message to the manager, so the state
        // is polled for.
        await(() -> online(true, true));
        EdgeStatus node = node();
        assertEquals("edge-client", node.getClientId());
        assertEquals("127.0.0.1", node.getIpAddress());
        Map<String, String> d1 = Map.of("groupId", "G1", "edgeNodeId", "E1", "deviceId", "D1");
        assertEquals("Pressure", ((SparkplugBPayload) read("dbirth", d1)).getMetrics().get(0).getName());
        // The node's will, as the broker held it at the NBIRTH
        assertEquals(7L, ((SparkplugBPayload) read("lwt", d1)).getMetrics().get(0).getValue());
        SparkplugStatus status = (SparkplugStatus) read("status", Map.of());
        // The counts are edge nodes, nodes online, devices and devices online: one node E1 and one
        // device D1, both online.
        assertEquals(List.of(1, 1, 1, 1), List.of(status.getEdgeNodeCount(), status.getEdgeNodesOnline(),
                status.getDeviceCount(), status.getDevicesOnline()));

        // The connection drops without a DISCONNECT: the broker publishes the will
        edge.disconnectForcibly(0, 1000, false);
        edge.close();
        // The will alone must take both E1 and D1 offline, since no DDEATH is ever sent.
        await(() -> online(false, false));
    }
}
