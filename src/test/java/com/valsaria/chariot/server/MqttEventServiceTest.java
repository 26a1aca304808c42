package com.valsaria.chariot.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valsaria.chariot.api.event.ClientConnectEvent;
import com.valsaria.chariot.api.event.ClientDisconnectEvent;
import com.valsaria.chariot.api.model.ChariotRequest;
import com.valsaria.chariot.api.model.Response;
import com.valsaria.chariot.server.mqtt.MqttEventService;
import com.valsaria.chariot.server.mqtt.MqttEventService.MqttEvent;
import com.valsaria.chariot.server.mqtt.MqttEventServiceConfiguration;
import com.valsaria.chariot.testutil.UserStack;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;

import java.lang.annotation.Annotation;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * /mqtt/events: MqttEventService stores the client connect and disconnect events that EventAdmin
 * hands its handleEvent (server/client/connect and server/client/disconnect) and lists them to an
 * admin, all or one client's, a page at a time.
 */
class MqttEventServiceTest {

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

    /** The component as SCR activates it, with enabled as its configuration sets it. */
    MqttEventService service(boolean enabled) throws Exception {
        MqttEventService service = new MqttEventService();
        service.bindIPersistenceService(app.store);
        UserStack.call(service, "activate", new MqttEventServiceConfiguration() {
            public boolean enabled() {
                return enabled;
            }

            public Class<? extends Annotation> annotationType() {
                return MqttEventServiceConfiguration.class;
            }
        });
        return service;
    }

    /** GET /mqtt/events?params as the admin. */
    List<MqttEvent> list(MqttEventService service, Map<String, String> params) throws CirrusException {
        ChariotRequest get = new ChariotRequest("/mqtt/events", null, params, null, List.of(), null, null, "127.0.0.1");
        return ((Response<MqttEvent>) service.read(get).getDataObject()).getResults();
    }

    @Test
    void connectsAndDisconnectsAreStoredAndListedByClient() throws Exception {
        MqttEventService events = service(true);
        events.handleEvent(new ClientConnectEvent("sensor-1", "127.0.0.1", "Connected", 1000L));
        events.handleEvent(new ClientConnectEvent("sensor-2", "127.0.0.2", "Connected", 2000L));
        events.handleEvent(new ClientDisconnectEvent("sensor-1", "127.0.0.1", "Keep alive timeout", 3000L));

        List<MqttEvent> all = list(events, Map.of());
        assertEquals(List.of(3000L, 2000L, 1000L), all.stream().map(MqttEvent::getTimestamp).toList()); // newest first
        List<MqttEvent> sensor1 = list(events, Map.of("clientId", "sensor-1"));
        assertEquals(List.of("MQTT_CLIENT_CONNECT", "MQTT_CLIENT_DISCONNECT"),
                sensor1.stream().map(MqttEvent::getEventType).sorted().toList());
        MqttEvent gone = sensor1.stream().filter(e -> e.getTimestamp() == 3000L).findFirst().orElseThrow();
        assertEquals("127.0.0.1", gone.getIpAddress());
        assertEquals("Keep alive timeout", gone.getMessage());

        assertEquals(1, list(events, Map.of("limit", "1")).size());
        assertEquals(1, list(events, Map.of("limit", "2", "offset", "2")).size());
    }

    @Test
    void asShippedTheServiceIsOffAndNeitherStoresNorLists() throws Exception {
        MqttEventService off = service(false);
        off.handleEvent(new ClientConnectEvent("sensor-1", "127.0.0.1", "Connected", 1000L));
        assertEquals(CirrusErrorCode.FORBIDDEN,
                assertThrows(CirrusException.class, () -> list(off, Map.of())).getCirrusErrorCode());
        assertEquals(List.of(), list(service(true), Map.of()));
    }
}
