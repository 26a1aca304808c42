/*
 * Exercises AlertService on its own through /alerts and /alerttypes requests. Before each test it
 * binds the service to the permission and persistence services of an admin UserStack, activates
 * it, and registers one type, TEST_ALERT1, on path test/alert1 with priority 2 and enabled. Tests
 * then raise alerts through handleAlert and read, update, delete or create them through requests.
 * The socket test also drives addSocket and onMessage and collects what the service sends.
 * Bindings are made before activate, and deactivate runs before the stack is closed.
 */
package com.valsaria.chariot.alert;

import static com.valsaria.chariot.testutil.UserStack.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsaria.chariot.alert.impl.AlertService;
import com.valsaria.chariot.api.model.ChariotAlert;
import com.valsaria.chariot.api.model.ChariotAlertType;
import com.valsaria.chariot.api.model.ChariotRequest;
import com.valsaria.chariot.api.model.Response;
import com.valsaria.chariot.api.service.IChariotWebSocket;
import com.valsaria.chariot.testutil.UserStack;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** /alerts and /alerttypes: alerts raised by the program through IAlertService, read and changed by an admin. */
class AlertServiceTest {

    /**
     * JUnit gives each test a new temporary directory, which UserStack.asAdmin is given.
     */
    @TempDir
    Path dir;
    UserStack app;
    /**
     * JUnit creates a new test instance for each test method by default, so each test starts with
     * its own AlertService and no alerts from an earlier test.
     */
    AlertService alerts = new AlertService();

    @BeforeEach
    void wire() throws Exception {
        app = UserStack.asAdmin(dir);
        alerts.bindIPermissionService(app.permissions);
        alerts.bindIPersistenceService(app.store);
        // activate and deactivate are invoked by name through UserStack.call; activate gets a
        // single null argument here.
        UserStack.call(alerts, "activate", (Object) null);
        // As the Launcher registers its alert types
        alerts.registerAlertType("TEST_ALERT1", "test/alert1", 2, true);
    }

    @AfterEach
    void close() throws Exception {
        UserStack.call(alerts, "deactivate");
        app.close();
    }

    /**
     * Stamps the alert with the current time and passes it straight to handleAlert, the path the
     * program uses, not a request.
     */
    private void raise(String type, String description, int priority) {
        alerts.handleAlert(new ChariotAlert(type, System.currentTimeMillis(), description, priority, 0));
    }

    /**
     * Reads /alerts with the given query parameters, such as acknowledged, cleared, deleted or
     * descriptionFilter. An empty map leaves out deleted alerts but still lists acknowledged and
     * cleared ones.
     */
    private List<ChariotAlert> list(Map<String, String> params) throws CirrusException {
        ChariotRequest req = request("/alerts", null, null);
        req.getParameters().putAll(params);
        return ((Response<ChariotAlert>) alerts.read(req).getDataObject()).getResults();
    }

    /**
     * Passes only if the call throws a CirrusException carrying this code; any other exception
     * type or no exception fails the test.
     */
    private static void refused(CirrusErrorCode code, Executable call) {
        assertEquals(code, assertThrows(CirrusException.class, call).getCirrusErrorCode());
    }

    @Test
    void raisesListsAcknowledgesClearsAndDeletesAlerts() throws Exception {
        raise("TEST_ALERT1", "disk almost full", 3);
        List<ChariotAlert> open = list(Map.of());
        assertEquals(1, open.size());
        ChariotAlert alert = open.get(0);
        assertEquals("disk almost full", alert.getDescription());
        // The priority is the alert type's, not the raiser's
        assertEquals(2, alert.getPriority());
        assertFalse(alert.isAcknowledged());
        assertFalse(alert.isCleared());
        String id = alert.getId().toString();

        // An update takes the alert ID as a string and a body holding only the fields to change.
        alerts.update(request("/alerts", id, Map.of("acknowledged", true)));
        // After acknowledging, the alert drops out of the acknowledged=false listing and shows in
        // the acknowledged=true one.
        assertEquals(List.of(), list(Map.of("acknowledged", "false")));
        assertEquals(1, list(Map.of("acknowledged", "true")).size());
        alerts.update(request("/alerts", id, Map.of("cleared", true)));
        assertTrue(list(Map.of("cleared", "true")).get(0).isCleared());

        // The deleted alert leaves the default listing but is still returned with deleted=true.
        alerts.delete(request("/alerts", id, null));
        assertEquals(List.of(), list(Map.of()));
        assertEquals(1, list(Map.of("deleted", "true")).size());
        // Once deleted, the alert can be neither updated nor deleted again; both calls answer
        // NOT_FOUND.
        refused(CirrusErrorCode.NOT_FOUND, () -> alerts.update(request("/alerts", id, Map.of("acknowledged", false))));
        refused(CirrusErrorCode.NOT_FOUND, () -> alerts.delete(request("/alerts", id, null)));
    }

    @Test
    void priorityMustBeOneToThree() throws Exception {
        raise("TEST_ALERT1", "a", 1);
        String id = list(Map.of()).get(0).getId().toString();
        // Alert priority 4 and type priority 0 both fall outside one to three. The unchanged
        // priority 2 afterwards shows that neither refused update was partly applied.
        refused(CirrusErrorCode.INVALID_ARGUMENT, () -> alerts.update(request("/alerts", id, Map.of("priority", 4))));
        refused(CirrusErrorCode.INVALID_ARGUMENT, () -> alerts.update(request("/alerttypes", "TEST_ALERT1", Map.of("priority", 0))));
        assertEquals(2, list(Map.of()).get(0).getPriority());

        // An alert's own priority can still be changed within range, from 2 to 3 here.
        alerts.update(request("/alerts", id, Map.of("priority", 3)));
        assertEquals(3, list(Map.of()).get(0).getPriority());
        // A new type priority applies to alerts raised after the change
        alerts.update(request("/alerttypes", "TEST_ALERT1", Map.of("priority", 1)));
        raise("TEST_ALERT1", "b", 3);
        // descriptionFilter picks alert b out of the two raised. It carries the new type priority
        // 1 although it was raised with 3.
        assertEquals(1, list(Map.of("descriptionFilter", "b")).get(0).getPriority());
    }

    @Test
    void unknownOrDisabledTypesRaiseNothing() throws Exception {
        // Updating an unregistered type is NOT_FOUND. Raising one throws nothing and stores
        // nothing, as the empty listing shows.
        refused(CirrusErrorCode.NOT_FOUND, () -> alerts.update(request("/alerttypes", "NO_SUCH_TYPE", Map.of("enabled", true))));
        raise("NO_SUCH_TYPE", "x", 1);
        assertEquals(List.of(), list(Map.of()));

        // Disabling the type stops new alerts of it from being stored, while the type itself stays
        // listed with enabled false.
        alerts.update(request("/alerttypes", "TEST_ALERT1", Map.of("enabled", false)));
        raise("TEST_ALERT1", "y", 1);
        assertEquals(List.of(), list(Map.of()));
        List<ChariotAlertType> types = ((Response<ChariotAlertType>) alerts.read(request("/alerttypes", null, null)).getDataObject()).getResults();
        assertEquals(1, types.size());
        assertFalse(types.get(0).isEnabled());
        // Alerts are raised by the program only, never created over the API
        refused(CirrusErrorCode.NOT_SUPPORTED, () -> alerts.create(request("/alerts", null, new HashMap<>(Map.of("type", "TEST_ALERT1")))));
    }

    @Test
    void aSocketSubscribedWithAWildcardGetsLiveAlerts() throws Exception {
        List<String> sent = new ArrayList<>();
        // This socket records every message it is sent, so the test can count and inspect what the
        // service pushes.
        alerts.addSocket(new IChariotWebSocket() {
            public String getId() {
                return "s1";
            }

            public void sendMessage(String message) {
                sent.add(message);
            }

            public String getAlias() {
                return "alertstream";
            }
        });
        alerts.onMessage("s1", "{\"subscriptions\":[\"test/*\"]}");
        raise("TEST_ALERT1", "disk almost full", 3);
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).contains("disk almost full"));

        // A flush sends the stored alerts, but not a deleted one
        alerts.delete(request("/alerts", list(Map.of()).get(0).getId().toString(), null));
        raise("TEST_ALERT1", "fan stopped", 3);
        // The raise above also pushes a live message to the existing subscription, so the list is
        // cleared first. Afterwards only the flush is counted, and it sends the one stored alert
        // the delete left.
        sent.clear();
        alerts.onMessage("s1", "{\"subscriptions\":[\"*\"],\"flushExisting\":true}");
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).contains("fan stopped"));
    }
}
