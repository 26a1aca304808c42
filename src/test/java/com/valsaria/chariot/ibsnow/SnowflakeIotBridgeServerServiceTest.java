/*
 * Tests SnowflakeIotBridgeServerService on top of UserStack's store and permission service. The
 * caller is a logged-in admin whose role grants *:*. Before each test the service is bound, given
 * an event admin and activated with the shipped com.valsaria.chariot.ibsnow.server settings; after
 * each test it is deactivated before the stack closes. One test takes a single config through
 * create, read, update and delete and checks the stored list with getConfigs along the way. The
 * other test checks which error code a missing, taken or blank name gets.
 */
package com.valsaria.chariot.ibsnow;

import static com.valsaria.chariot.testutil.UserStack.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsaria.chariot.api.model.SnowflakeIotBridgeServerConfig;
import com.valsaria.chariot.ibsnow.impl.SnowflakeIotBridgeServerService;
import com.valsaria.chariot.testutil.UserStack;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /ibsnowservers as an admin drives it, the service activated with the shipped settings. */
class SnowflakeIotBridgeServerServiceTest {

    @TempDir
    Path dir;
    UserStack app;
    final SnowflakeIotBridgeServerService servers = new SnowflakeIotBridgeServerService();

    @BeforeEach
    void start() throws Exception {
        app = new UserStack(dir, Map.of());
        // The role is created before the user because the user's roles list names it. Both are
        // created with trustedCreate under the ChariotSystem caller.
        app.roles.trustedCreate("ChariotSystem", "admin", map("name", "admin", "permissions", List.of("*:*")));
        app.users.trustedCreate("ChariotSystem", "admin",
                map("username", "admin", "password", "Adm1n!", "roles", List.of("admin")));
        app.loginAs("admin", "Adm1n!");
        servers.bindIPersistenceService(app.store);
        servers.bindIPermissionService(app.permissions);
        // eventAdmin is a field that is assigned directly rather than bound, and it is taken from
        // the role service's instance.
        servers.eventAdmin = app.roles.eventAdmin;
        UserStack.call(servers, "activate", UserStack.cfg("com.valsaria.chariot.ibsnow.server"));
    }

    @AfterEach
    void stop() throws Exception {
        UserStack.call(servers, "deactivate");
        app.close();
    }

    /**
     * Builds a mutable HashMap from alternating key/value arguments, so map("name", "a",
     * "keepAlive", 60) gives {name=a, keepAlive=60}. Unlike Map.of it accepts null values. Keys
     * must be Strings, and an odd argument count throws ArrayIndexOutOfBoundsException at the last
     * key.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    void managesServers() throws Exception {
        @SuppressWarnings("unchecked")
        List<String> permissions = (List<String>) app.permissions.read(request("/permissions", null, null)).getDataObject();
        assertTrue(permissions.contains("ibsnow:create"), permissions.toString());

        servers.create(request("/ibsnowservers", null, map("name", "snow1", "url", "tcp://127.0.0.1:1883",
                "username", "bridge", "password", "s3cret", "subscriptions", "spBv1.0/#", "keepAlive", 60)));
        SnowflakeIotBridgeServerConfig snow1 = (SnowflakeIotBridgeServerConfig) servers
                .read(request("/ibsnowservers", "snow1", null)).getDataObject();
        assertEquals("snow1", snow1.getId());
        assertEquals("tcp://127.0.0.1:1883", snow1.getUrl());
        // keepAlive is sent as the Integer 60 and read back as the same number through the typed
        // config.
        assertEquals(60, snow1.getKeepAlive());

        // The update body holds only url. The subscriptions check below shows that fields left out
        // keep their stored values.
        servers.update(request("/ibsnowservers", "snow1", map("url", "ssl://127.0.0.1:8883")));
        List<SnowflakeIotBridgeServerConfig> configs = servers.getConfigs();
        assertEquals(1, configs.size());
        assertEquals("ssl://127.0.0.1:8883", configs.get(0).getUrl());
        assertEquals("spBv1.0/#", configs.get(0).getSubscriptions());

        servers.delete(request("/ibsnowservers", "snow1", null));
        // After a delete, trustedRead returns null rather than throwing, and getConfigs is empty.
        assertNull(servers.trustedRead("snow1"));
        assertEquals(List.of(), servers.getConfigs());
    }

    @Test
    void refusesServersWithoutAUsableName() throws Exception {
        // snow1 is created first so that the duplicate case in the loop has an existing name to
        // clash with.
        servers.create(request("/ibsnowservers", null, map("name", "snow1")));
        // A missing name is refused by the new-resource check that also refuses a taken one
        for (Map<String, Object> body : List.of(map("url", "tcp://127.0.0.1:1883"), map("name", "snow1"))) {
            CirrusException e = assertThrows(CirrusException.class, () -> servers.create(request("/ibsnowservers", null, body)));
            assertEquals(CirrusErrorCode.ALREADY_EXISTS, e.getCirrusErrorCode());
        }
        CirrusException blank = assertThrows(CirrusException.class,
                () -> servers.create(request("/ibsnowservers", null, map("name", "   "))));
        // A name made only of spaces gets MISSING_FIELDS rather than ALREADY_EXISTS, so a blank
        // name is caught by a different check than a missing one.
        assertEquals(CirrusErrorCode.MISSING_FIELDS, blank.getCirrusErrorCode());
        // Only the first snow1 is stored, so none of the three refused creates added an entry.
        assertEquals(1, servers.getConfigs().size());
    }
}
