/*
 * Tests MqttEventService, which stores MQTT client connect and disconnect events and lists them at
 * /mqtt/events. Each test builds the component with service(), which binds the UserStack
 * persistence store and then calls activate with a configuration proxy. The read side goes through
 * list(), which issues the admin's GET and turns each result into a "clientId eventType ipAddress"
 * string, so whole pages can be compared, order included. The broker test receives its events
 * asynchronously through EventAdmin and polls for them. The other test hands an event straight to
 * handleEvent.
 */
package com.valsaria.chariot.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valsaria.chariot.api.event.ClientConnectEvent;
import com.valsaria.chariot.api.model.ChariotRequest;
import com.valsaria.chariot.api.model.Response;
import com.valsaria.chariot.server.impl.Server;
import com.valsaria.chariot.server.mqtt.MqttEventService;
import com.valsaria.chariot.server.mqtt.MqttEventService.MqttEvent;
import com.valsaria.chariot.server.mqtt.MqttEventServiceConfiguration;
import com.valsaria.chariot.testutil.SystemStack;
import com.valsaria.chariot.testutil.TestBroker;
import com.valsaria.chariot.testutil.UserStack;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * /mqtt/events: the connects and disconnects a real broker (TestBroker, its EventAdmin bound) posts
 * reach MqttEventService as EventAdmin delivers them (its event.topics server/client/connect and
 * server/client/disconnect); activated with the shipped settings, it lists them to an admin, all or
 * one client's, a page at a time.
 */
class MqttEventServiceTest {

    /**
     * JUnit supplies a fresh directory for each test and it is passed to UserStack.asAdmin, so no
     * stored events carry over between tests.
     */
    @TempDir
    Path dir;
    UserStack app;

    @BeforeEach
    void setUp() throws Exception {
        app = UserStack.asAdmin(dir);
    }

    @AfterEach
    void tearDown() throws Exception {
        app.close();
    }

    /** The component as SCR activates it with the configuration given (none: the defaults). */
    MqttEventService service(Map<String, Object> config) throws Exception {
        // References are bound before activate, in the order SCR uses, so the store is in place
        // when activation reads the configuration.
        MqttEventService service = new MqttEventService();
        service.bindIPersistenceService(app.store);
        UserStack.call(service, "activate", SystemStack.configType(MqttEventServiceConfiguration.class, config));
        return service;
    }

    /** GET /mqtt/events?params as the admin, each event as "clientId eventType ipAddress". */
    List<String> list(MqttEventService service, Map<String, String> params) throws CirrusException {
        ChariotRequest get = new ChariotRequest("/mqtt/events", null, params, null, List.of(), null, null, "127.0.0.1");
        // The results keep the order the service returns them in, so the equality checks below
        // also check that order.
        return ((Response<MqttEvent>) service.read(get).getDataObject()).getResults().stream()
                .map(e -> String.join(" ", e.getClientId(), e.getEventType(), e.getIpAddress())).toList();
    }

    @Test
    void brokerConnectsAndDisconnectsAreListedByClient() throws Exception {
        MqttEventService events = service(UserStack.cfg("com.valsaria.chariot.server.mqtt"));
        // The subscription is made before the broker starts, so the first client's connect cannot
        // be posted before the service is listening on both topics.
        app.subscribe(events, "server/client/connect", "server/client/disconnect");
        // The topic lists are empty because these clients only connect and disconnect and never
        // publish or subscribe.
        app.addMqttUser("meter", "Met3r!pw", List.of(), List.of());
        int port = TestBroker.freePort();
        // Passing the stack's EventAdmin is what makes the broker post connect and disconnect
        // events to the subscribed service.
        Server broker = TestBroker.start(app, port, app.eventAdmin);
        try {
            // One client after the other, each event awaited (bounded), so the stored order is known
            long deadline = System.currentTimeMillis() + 10_000;
            for (int i = 1; i <= 2; i++) {
                MqttClient client = TestBroker.connect(port, "sensor-" + i, "meter", "Met3r!pw", true);
                // The stored count must reach 2i-1 after client i connects and 2i after it
                // disconnects: 1 then 2 for sensor-1, and 3 then 4 for sensor-2. A single 10 s
                // deadline covers both clients. On timeout the loops simply stop, and the
                // assertions below then fail.
                while (list(events, Map.of()).size() < 2 * i - 1 && System.currentTimeMillis() < deadline) {
                    Thread.sleep(20);
                }
                // The client disconnects cleanly before close, so the broker reports a disconnect
                // event rather than leaving the session open.
                client.disconnect();
                client.close();
                while (list(events, Map.of()).size() < 2 * i && System.currentTimeMillis() < deadline) {
                    Thread.sleep(20);
                }
            }
        } finally {
            // The broker is stopped in finally, so its port is freed even when a connect throws.
            broker.stop();
        }
        List<String> all = list(events, Map.of());
        // The address is compared exactly as the service stores it, with a leading slash.
        assertEquals(List.of("sensor-2 MQTT_CLIENT_DISCONNECT /127.0.0.1", "sensor-2 MQTT_CLIENT_CONNECT /127.0.0.1",
                "sensor-1 MQTT_CLIENT_DISCONNECT /127.0.0.1", "sensor-1 MQTT_CLIENT_CONNECT /127.0.0.1"), all); // newest first
        // Filtering by clientId keeps only sensor-1's pair, which is positions 2 and 3 of the full
        // list.
        assertEquals(all.subList(2, 4), list(events, Map.of("clientId", "sensor-1")));
        // Paging applies after the client filter: of sensor-2's two events, offset 1 skips its
        // disconnect and limit 1 keeps its connect, which is position 1 overall.
        assertEquals(all.subList(1, 2), list(events, Map.of("clientId", "sensor-2", "limit", "1", "offset", "1")));
        // The offset counts events, not pages: skipping 2 leaves sensor-1's two events.
        assertEquals(all.subList(2, 4), list(events, Map.of("limit", "2", "offset", "2")));
    }

    @Test
    void withoutSettingsTheServiceIsOffAndNeitherStoresNorLists() throws Exception {
        MqttEventService off = service(Map.of());
        // The event is handed over directly, with no EventAdmin involved.
        off.handleEvent(new ClientConnectEvent("sensor-1", "127.0.0.1", "Connected", 1000L));
        assertEquals(CirrusErrorCode.FORBIDDEN,
                assertThrows(CirrusException.class, () -> list(off, Map.of())).getCirrusErrorCode());
        // A second service, configured and sharing the same store, lists nothing, which shows the
        // unconfigured instance did not persist the event.
        assertEquals(List.of(), list(service(UserStack.cfg("com.valsaria.chariot.server.mqtt")), Map.of()));
    }
}
