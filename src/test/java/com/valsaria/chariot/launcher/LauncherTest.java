/*
 * Brings up the services Launcher binds to and then activates a new Launcher twice over the same
 * store, once as a first start and once as a restart, to compare the two. start() wires
 * AlertService, the bridge server service, the bridge and a broker on a free port in that order;
 * each is activated before the next component that takes it is bound. stop() shuts them down in
 * reverse order and removes the working-directory ibsnow folder if the test created it. launch
 * collects root-logger errors, stored takes a snapshot of the seeded records, and roundTrip checks
 * an MQTT login end to end.
 */
package com.valsaria.chariot.launcher;

import static com.valsaria.chariot.testutil.UserStack.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valsaria.chariot.alert.impl.AlertService;
import com.valsaria.chariot.api.model.Role;
import com.valsaria.chariot.ibsnow.impl.SnowflakeIotBridge;
import com.valsaria.chariot.ibsnow.impl.SnowflakeIotBridgeServerService;
import com.valsaria.chariot.launcher.impl.Launcher;
import com.valsaria.chariot.server.impl.Server;
import com.valsaria.chariot.testutil.SystemStack;
import com.valsaria.chariot.testutil.TestBroker;
import com.valsaria.chariot.testutil.TrialLicense;
import com.valsaria.chariot.testutil.UserStack;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/**
 * First start and restart: Launcher seeds the default account, roles, web admin and MQTT admin once.
 * Joined as SCR joins it over UserStack's services and a real H2 store: AlertService, the Snowflake
 * IoT Bridge (licence and billing from TrialLicense) and a running broker (TestBroker, the MQTT
 * users' own authentication and ACLs) bound, @Activate with the defaults (no settings are shipped).
 */
class LauncherTest {

    @TempDir
    Path dir;
    UserStack app;
    Server broker;
    int port;
    final AlertService alerts = new AlertService();
    final SnowflakeIotBridgeServerService ibsnowServers = new SnowflakeIotBridgeServerService();
    final SnowflakeIotBridge ibsnow = new SnowflakeIotBridge();
    // SnowflakeIotBridge keeps its uploads in ibsnow/certs under the working directory
    final File ibsnowFolder = new File("ibsnow");
    /**
     * This field is evaluated when the test instance is constructed, before start() activates the
     * bridge, so stop() only removes folders that this test created.
     */
    boolean ibsnowFolderExisted = ibsnowFolder.exists();

    @BeforeEach
    void start() throws Exception {
        app = new UserStack(dir, Map.of());
        alerts.bindIPermissionService(app.permissions);
        alerts.bindIPersistenceService(app.store);
        // The cast passes a single null argument; a bare null would be taken as the varargs array
        // itself.
        call(alerts, "activate", (Object) null);
        ibsnowServers.bindIPersistenceService(app.store);
        ibsnowServers.bindIPermissionService(app.permissions);
        ibsnowServers.eventAdmin = app.eventAdmin;
        call(ibsnowServers, "activate", UserStack.cfg("com.valsaria.chariot.ibsnow.server"));
        TrialLicense trial = new TrialLicense();
        ibsnow.bindISnowflakeIotBridgeServerService(ibsnowServers);
        ibsnow.bindILicenseService(trial);
        ibsnow.bindIPersistenceService(app.store);
        ibsnow.bindIStripeService(trial);
        // The bridge is activated with an empty config, unlike the shipped settings used in the
        // bridge test.
        call(ibsnow, "activate", new HashMap<>());
        port = TestBroker.freePort();
        // The broker runs over the same UserStack, so the MQTT users that Launcher seeds into
        // app.mqttUsers are the ones it authenticates.
        broker = TestBroker.start(app, port, null);
    }

    @AfterEach
    void stop() throws Exception {
        broker.stop();
        call(ibsnow, "deactivate");
        call(ibsnowServers, "deactivate");
        call(alerts, "deactivate");
        app.close();
        // File.delete removes only empty directories, so certs is deleted first. If either folder
        // still holds files, both calls simply return false.
        if (!ibsnowFolderExisted) {
            new File(ibsnowFolder, "certs").delete();
            ibsnowFolder.delete();
        }
    }

    /** A new Launcher joined and activated; returns the errors logged (by any component) meanwhile. */
    private List<String> launch() {
        // The appender is attached to the root logger so errors from any component are caught. It
        // is detached after activate so each launch gets its own list.
        Logger root = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        ListAppender<ILoggingEvent> logged = new ListAppender<>();
        logged.start();
        root.addAppender(logged);
        Launcher launcher = new Launcher();
        launcher.bindIAccountService(app.accounts);
        launcher.bindIRoleService(app.roles);
        launcher.bindISessionSettingsService(app.settings);
        launcher.bindIUserService(app.users);
        launcher.bindIMqttUserService(app.mqttUsers);
        launcher.bindServerService(broker);
        launcher.bindIAlertService(alerts);
        launcher.bindISnowflakeIotBridgeService(ibsnow);
        launcher.activate(SystemStack.configType(LauncherConfiguration.class, Map.of()));
        root.detachAppender(logged);
        // Only ERROR events are kept, as formatted messages, so a clean activation gives an empty
        // list.
        return logged.list.stream().filter(e -> e.getLevel() == Level.ERROR).map(e -> e.getFormattedMessage()).toList();
    }

    /** What is stored: account ids, role name -> permissions, web user and MQTT user names. */
    private List<Object> stored() throws Exception {
        // TreeMap keeps roles sorted by name, which keeps failure output stable. Comparing it with
        // Map.of does not depend on order.
        Map<String, List<String>> roles = new TreeMap<>();
        for (Role role : app.roles.trustedRead().getResults()) {
            roles.put(role.getName(), role.getPermissions());
        }
        // The four parts are in a fixed order: account ids, role permissions, web user ids and
        // MQTT user ids. This matches the seeded list in the test.
        return List.of(app.accounts.trustedRead().getResults().stream().map(a -> a.getId()).toList(), roles,
                app.users.trustedRead().getResults().stream().map(u -> u.getId()).toList(),
                app.mqttUsers.trustedRead().getResults().stream().map(u -> u.getId()).toList());
    }

    /** The MQTT user connects to the broker and gets back what it publishes on a topic it subscribed to. */
    private void roundTrip(String username, String password) throws Exception {
        // The client id is "c-" plus the username, so each user connects under its own id.
        MqttClient client = TestBroker.connect(port, "c-" + username, username, password, true);
        try {
            BlockingQueue<String> got = new LinkedBlockingQueue<>();
            // The client subscribes before it publishes, with QoS 1 on both, so the broker already
            // holds the subscription when site/a arrives. The callback records only the topic.
            client.subscribe("site/#", 1, (topic, message) -> got.add(topic));
            client.publish("site/a", "on".getBytes(), 1, false);
            // poll waits up to five seconds and returns null on timeout, which makes the assertion
            // fail.
            assertEquals("site/a", got.poll(5, TimeUnit.SECONDS));
        } finally {
            client.disconnect();
            client.close();
        }
    }

    @Test
    void seedsOnFirstStartOnlyAndKeepsWhatWasChangedAfterARestart() throws Exception {
        // The first launch on an empty store logs no errors and leaves one account, two roles, one
        // web admin and one MQTT admin.
        assertEquals(List.of(), launch());
        List<Object> seeded = List.of(List.of("Chariot"), Map.of("admin", List.of("*:*"), "readonly", List.of("*:read")),
                List.of("admin"), List.of("admin"));
        assertEquals(seeded, stored());
        // The seeded web password is password and the seeded MQTT password is changeme.
        assertNotNull(app.login("admin", "password").get("access_token"));
        roundTrip("admin", "changeme");

        // The admin changes both passwords (as /setup and /mqttusers do); then the program restarts
        app.users.trustedUpdate("ChariotSystem", "admin", new HashMap<>(Map.of("password", "N3w!pass")));
        app.mqttUsers.trustedUpdate("ChariotSystem", "admin", new HashMap<>(Map.of("password", "Mq77!pw")));
        // The second launch over the same store leaves stored() equal to seeded again, so nothing
        // was duplicated. The changed passwords still work and the seeded web password is refused,
        // so nothing was reset.
        assertEquals(List.of(), launch());
        assertEquals(seeded, stored());
        assertNotNull(app.login("admin", "N3w!pass").get("access_token"));
        assertEquals(CirrusErrorCode.NOT_AUTHORIZED,
                assertThrows(CirrusException.class, () -> app.login("admin", "password")).getCirrusErrorCode());
        roundTrip("admin", "Mq77!pw");
    }
}
