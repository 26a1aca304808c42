/*
 * Builds SnowflakeIotBridge by hand over an admin UserStack and a server service activated with
 * its shipped settings. It then drives the bridge through GET and POST /ibsnow. The bridge helper
 * sets the private uploadFolder by reflection, binds the server service, a licence service, the
 * store and a TrialLicense as billing, and activates with the given config; each test deactivates
 * every bridge it makes. send turns a response into [success, enabled, running], so each assertion
 * compares three booleans. Both bridges in a test share app.store, so a second activation sees
 * what the first one stored.
 */
package com.valsaria.chariot.ibsnow;

import static com.valsaria.chariot.testutil.UserStack.request;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valsaria.chariot.api.model.ChariotRequest;
import com.valsaria.chariot.api.model.ChariotResponse;
import com.valsaria.chariot.api.model.license.ILicenseStateChangeListener;
import com.valsaria.chariot.api.model.license.LicenseState;
import com.valsaria.chariot.api.model.license.State;
import com.valsaria.chariot.api.service.ILicenseService;
import com.valsaria.chariot.ibsnow.impl.SnowflakeIotBridge;
import com.valsaria.chariot.ibsnow.impl.SnowflakeIotBridgeServerService;
import com.valsaria.chariot.testutil.TrialLicense;
import com.valsaria.chariot.testutil.UserStack;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * /ibsnow start and stop: SnowflakeIotBridge joined as SCR joins it (the /ibsnowservers service,
 * the licence state, unpaid billing and the store bound, then @Activate with the shipped
 * runtime/load/com.valsaria.chariot.ibsnow.cfg as FileInstall hands it over) runs and stops the
 * Snowflake applications; its upload folder (ibsnow/certs in the working directory) is moved into
 * the test's folder.
 */
class SnowflakeIotBridgeTest {

    @TempDir
    Path dir;
    UserStack app;
    final SnowflakeIotBridgeServerService servers = new SnowflakeIotBridgeServerService();

    @BeforeEach
    void start() throws Exception {
        app = UserStack.asAdmin(dir);
        servers.bindIPersistenceService(app.store);
        servers.bindIPermissionService(app.permissions);
        servers.eventAdmin = app.eventAdmin;
        UserStack.call(servers, "activate", UserStack.cfg("com.valsaria.chariot.ibsnow.server"));
    }

    @AfterEach
    void stop() throws Exception {
        UserStack.call(servers, "deactivate");
        app.close();
    }

    SnowflakeIotBridge bridge(ILicenseService license, Map<String, Object> config) throws Exception {
        SnowflakeIotBridge bridge = new SnowflakeIotBridge();
        // The folder is set by reflection before any bind or activate, so anything activation does
        // with it happens inside the temporary directory.
        Field folder = SnowflakeIotBridge.class.getDeclaredField("uploadFolder");
        folder.setAccessible(true);
        folder.set(bridge, dir.resolve("ibsnow/certs").toFile());
        bridge.bindISnowflakeIotBridgeServerService(servers);
        bridge.bindILicenseService(license);
        bridge.bindIPersistenceService(app.store);
        bridge.bindIStripeService(new TrialLicense());
        UserStack.call(bridge, "activate", config);
        return bridge;
    }

    /** POST /ibsnow?action=action, or GET /ibsnow if action is null: "success" and the status's "enabled" and "running". */
    static List<Boolean> send(SnowflakeIotBridge bridge, String action) throws Exception {
        ChariotResponse response = action == null ? bridge.read(request("/ibsnow", null, null))
                : bridge.action(new ChariotRequest("/ibsnow", null, new HashMap<>(Map.of(ChariotRequest.PARAM_ACTION, action)),
                        null, List.of(), null, null, "127.0.0.1"));
        // Both successful and refused responses carry a SnowflakeIotBridgeStatus, which the
        // [false, false, false] cases depend on.
        SnowflakeIotBridgeStatus status = (SnowflakeIotBridgeStatus) response.getDataObject();
        return List.of(response.isSuccess(), status.isEnabled(), status.isRunning());
    }

    @Test
    void startsAndStopsDuringATrialWithTheShippedSettings() throws Exception {
        Map<String, Object> shipped = UserStack.cfg("com.valsaria.chariot.ibsnow");
        // The shipped settings enable both Snowflake applications and nothing else, and activating
        // with them starts the bridge.
        assertEquals(Map.of("snowflake_application_enabled", true, "snowflake_mqtt_application_enabled", true), shipped);
        SnowflakeIotBridge bridge = bridge(new TrialLicense(), shipped);
        assertEquals(List.of(true, true, true), send(bridge, null)); // started on activation
        // stop keeps enabled true and clears running, and the GET that follows shows the same
        // state.
        assertEquals(List.of(true, true, false), send(bridge, "stop"));
        assertEquals(List.of(true, true, false), send(bridge, null));
        // A server config is added while the bridge is stopped. Its subscriptions value lists two
        // topic filters separated by a comma.
        servers.create(request("/ibsnowservers", null, new HashMap<>(Map.of("name", "local", "url", "tcp://127.0.0.1:1883",
                "subscriptions", "spBv1.0/#, site/#"))));
        assertEquals(List.of(true, true, true), send(bridge, "start"));
        assertEquals(List.of(true, true, true), send(bridge, null));
        assertEquals(List.of(true, true, false), send(bridge, "stop"));
        UserStack.call(bridge, "deactivate");

        // The user's stop is stored: activated again, the bridge waits for start
        bridge = bridge(new TrialLicense(), shipped);
        // The config passed is the same shipped map as before, so enabled being false here comes
        // from what the earlier bridge stored, not from the settings.
        assertEquals(List.of(true, false, false), send(bridge, null));
        assertEquals(List.of(true, true, true), send(bridge, "start"));
        UserStack.call(bridge, "deactivate");
    }

    @Test
    void startIsRefusedWithoutSettingsOrOutsideATrial() throws Exception {
        // With an empty config, start is refused: success is false and the status shows the bridge
        // neither enabled nor running.
        SnowflakeIotBridge unset = bridge(new TrialLicense(), new HashMap<>());
        assertEquals(List.of(false, false, false), send(unset, "start"));
        UserStack.call(unset, "deactivate");

        // Only registerListener is overridden, so the bridge sees an INACTIVE state with no trial
        // running. Billing still comes from the plain TrialLicense that the helper binds.
        ILicenseService noTrial = new TrialLicense() {
            @Override
            public LicenseState registerListener(ILicenseStateChangeListener listener) {
                return new LicenseState(State.INACTIVE, new HashMap<>(), false);
            }
        };
        SnowflakeIotBridge unlicensed = bridge(noTrial, UserStack.cfg("com.valsaria.chariot.ibsnow"));
        // Without a trial, a status read still succeeds but shows the bridge disabled even though
        // the shipped settings enable it, and start is refused.
        assertEquals(List.of(true, false, false), send(unlicensed, null));
        assertEquals(List.of(false, false, false), send(unlicensed, "start"));
        UserStack.call(unlicensed, "deactivate");
    }
}
