/*
 * Sets up the state of a first start without running Launcher. The store holds an admin role with
 * *:* and a Chariot admin user with the password changeme, and an EulaService over the same store
 * is activated with an empty map. SetupService receives the EULA and user services by direct field
 * assignment and is never activated. Each test posts /setup bodies, either directly or through
 * refused. It then checks logins, stored users and isEulaAccepted to see what each request
 * changed.
 */
package com.valsaria.chariot.launcher;

import static com.valsaria.chariot.testutil.UserStack.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsaria.chariot.eula.impl.EulaService;
import com.valsaria.chariot.launcher.impl.SetupService;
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

/**
 * POST /setup on a first start: the default admin the Launcher seeds, the EULA not yet accepted.
 * The SystemService reference is left unbound: setup only calls it, after the response, when a
 * server name or port is given, which these requests don't.
 */
class SetupServiceTest {

    @TempDir
    Path dir;
    UserStack app;
    final EulaService eula = new EulaService();
    final SetupService setup = new SetupService();

    @BeforeEach
    void firstStart() throws Exception {
        app = new UserStack(dir, Map.of());
        app.roles.trustedCreate("ChariotSystem", "admin", map("name", "admin", "permissions", List.of("*:*")));
        app.users.trustedCreate("ChariotSystem", "admin",
                map("accountId", "Chariot", "username", "admin", "password", "changeme", "roles", List.of("admin")));
        eula.bindIPersistenceService(app.store);
        UserStack.call(eula, "activate", Map.of());
        // These are plain field assignments, not bind calls, and these two are the only references
        // that are set.
        setup.eulaService = eula;
        setup.userService = app.users;
    }

    @AfterEach
    void stop() throws Exception {
        app.close();
    }

    /**
     * Same alternating key/value builder as in the other tests. It gives a mutable map, and keys
     * must be Strings.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Passes only if create throws a CirrusException with exactly this code.
     */
    private void refused(CirrusErrorCode code, Map<String, Object> body) {
        CirrusException e = assertThrows(CirrusException.class, () -> setup.create(request("/setup", null, body)));
        assertEquals(code, e.getCirrusErrorCode());
    }

    @Test
    void createsTheNamedAdminAndAcceptsTheEula() throws Exception {
        // Setup has to be reachable while the EULA is still unaccepted, which is the state of this
        // first start.
        assertTrue(setup.isAllowedBeforeEula());
        assertFalse(eula.isEulaAccepted());
        assertTrue(setup.create(request("/setup", null,
                map("eulaAccepted", true, "username", "alice", "password", "Al1ce!pw"))).isSuccess());

        assertTrue(eula.isEulaAccepted());
        assertNotNull(app.login("alice", "Al1ce!pw").get("access_token"));
        assertEquals(List.of("admin"), app.users.trustedRead("alice").getRoles());
        // Naming a different user replaces the default admin: alice gets the admin role and the
        // admin user is gone.
        assertNull(app.users.trustedRead("admin"));
        // The acceptance is stored: an EulaService started again over the same store reads it
        EulaService restarted = new EulaService();
        restarted.bindIPersistenceService(app.store);
        UserStack.call(restarted, "activate", Map.of());
        assertTrue(restarted.isEulaAccepted());

        // Once setup has completed, a second setup is refused with NOT_SUPPORTED and bob is not
        // created.
        refused(CirrusErrorCode.NOT_SUPPORTED, map("eulaAccepted", true, "username", "bob", "password", "B0b!pw"));
        assertNull(app.users.trustedRead("bob"));
    }

    @Test
    void refusesIncompleteSetupsAndLeavesTheEulaOpen() throws Exception {
        // A missing password and a missing eulaAccepted both get INVALID_ARGUMENT. Since alice is
        // absent and the EULA stays open afterwards, neither refused request wrote anything.
        refused(CirrusErrorCode.INVALID_ARGUMENT, map("eulaAccepted", true, "username", "alice"));
        refused(CirrusErrorCode.INVALID_ARGUMENT, map("username", "alice", "password", "Al1ce!pw"));
        assertNull(app.users.trustedRead("alice"));
        assertFalse(eula.isEulaAccepted());
    }

    @Test
    void keepingTheDefaultAdminOnlyChangesItsPassword() throws Exception {
        // Reusing the admin username updates that user instead of adding one, and the new password
        // logs in.
        setup.create(request("/setup", null, map("eulaAccepted", true, "username", "admin", "password", "N3w!pass")));
        assertNotNull(app.login("admin", "N3w!pass").get("access_token"));
        assertTrue(eula.isEulaAccepted());
    }
}
