/*
 * Drives the user, role, account, MQTT user, permission and session-settings services of a
 * UserStack set up with the admin logged in. Request calls go through the API path; trustedCreate
 * and trustedRead do setup and check stored state. The tests check the resulting records, the
 * effects of user and role events on settings and users, and how passwords are stored and checked.
 * They also check which calls are refused, and with which code, depending on the caller's roles.
 * loginAs changes the session under which the following requests run.
 */
package com.valsaria.chariot.user;

import static com.valsaria.chariot.testutil.UserStack.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsaria.chariot.api.model.Account;
import com.valsaria.chariot.api.model.ChariotRequest;
import com.valsaria.chariot.api.model.MqttUser;
import com.valsaria.chariot.api.model.Response;
import com.valsaria.chariot.api.model.Role;
import com.valsaria.chariot.api.model.SessionSettings;
import com.valsaria.chariot.api.model.User;
import com.valsaria.chariot.api.util.AuthUtils;
import com.valsaria.chariot.common.model.Algorithm;
import com.valsaria.chariot.common.model.EncryptedField;
import com.valsaria.chariot.common.util.CryptoUtils;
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
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * /users, /roles, /accounts, /permissions, /mqttusers and /session/settings as an admin logged in
 * through SecurityService drives them, and the rules they enforce.
 */
class UserManagementTest {

    /**
     * JUnit gives each test a new directory for the stack it builds.
     */
    @TempDir
    Path dir;
    UserStack app;

    @BeforeEach
    void seedAndLogIn() throws Exception {
        app = UserStack.asAdmin(dir);
    }

    @AfterEach
    void close() throws Exception {
        app.close();
    }

    /**
     * Pairs alternating key and value arguments into a mutable map, so map("a", 1, "b", 2) gives
     * {a=1, b=2} and map() an empty map. An odd argument count throws
     * ArrayIndexOutOfBoundsException at the last key, and a non-String key throws
     * ClassCastException.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Fails unless the call throws a CirrusException whose error code equals the expected one.
     */
    private static void refused(CirrusErrorCode code, Executable call) {
        assertEquals(code, assertThrows(CirrusException.class, call).getCirrusErrorCode());
    }

    @Test
    void managesUsersAndTheirSessionSettings() throws Exception {
        // bob is given the admin role, so the listing below holds both admin and bob.
        app.users.create(request("/users", null, map("username", "bob", "password", "pw1", "roles", List.of("admin"))));
        assertEquals(List.of("admin"), ((User) app.users.read(request("/users", "bob", null)).getDataObject()).getRoles());
        // The user/create event gave bob default session settings
        SessionSettings settings = (SessionSettings) app.settings.read(request("/session/settings", "bob", null)).getDataObject();
        // darkmode starts false; the update through the request path is then confirmed with
        // trustedRead.
        assertFalse(settings.getDarkmode());
        app.settings.update(request("/session/settings", "bob", map("darkmode", true)));
        assertTrue(app.settings.trustedRead("bob").getDarkmode());

        // The new password replaces the stored one, which authenticateUser then checks against
        // pw2.
        app.users.update(request("/users", "bob", map("firstName", "Bob", "password", "pw2")));
        User bob = app.users.trustedRead("bob");
        assertEquals("Bob", bob.getFirstName());
        assertTrue(AuthUtils.authenticateUser(bob, "pw2"));
        // An empty password in an update is refused as FORBIDDEN.
        refused(CirrusErrorCode.FORBIDDEN, () -> app.users.update(request("/users", "bob", map("password", ""))));
        Response<?> all = (Response<?>) app.users.read(request("/users", null, null)).getDataObject();
        // The seeded admin and bob.
        assertEquals(2, all.getResults().size());
        ChariotRequest filtered = request("/users", null, null);
        // The filter value bo matches bob but not admin, giving one result.
        filtered.getParameters().putAll(Map.of("filterField", "username", "filterValue", "bo"));
        assertEquals(1, ((Response<?>) app.users.read(filtered).getDataObject()).getResults().size());

        // Deleting bob also removes his session settings.
        app.users.delete(request("/users", "bob", null));
        assertNull(app.users.trustedRead("bob"));
        assertNull(app.settings.trustedRead("bob"));
    }

    @Test
    void managesRolesAndListsPermissions() throws Exception {
        // carol is created holding operator while the role has only user:read, before the role is
        // updated and later deleted.
        app.roles.create(request("/roles", null, map("name", "operator", "permissions", List.of("user:read"))));
        app.users.trustedCreate("admin", "carol", map("username", "carol", "password", "pw", "roles", List.of("operator")));
        app.roles.update(request("/roles", "operator", map("permissions", List.of("user:read", "mqttuser:read"))));
        Role operator = (Role) app.roles.read(request("/roles", "operator", null)).getDataObject();
        // The update replaces the permission list, and the order given is kept.
        assertEquals(List.of("user:read", "mqttuser:read"), operator.getPermissions());

        @SuppressWarnings("unchecked")
        List<String> permissions = (List<String>) app.permissions.read(request("/permissions", null, null)).getDataObject();
        // The listing holds the *:read wildcard alongside per-resource actions. The list doubles
        // as the failure message, so a miss shows what was returned.
        assertTrue(permissions.containsAll(List.of("*:read", "permission:read", "user:create", "role:delete",
                "account:update", "mqttuser:read", "session:update", "authsource:read")), permissions.toString());

        app.roles.delete(request("/roles", "operator", null));
        assertNull(app.roles.trustedRead("operator"));
        // The role/delete event took the role off its users
        assertEquals(List.of(), app.users.trustedRead("carol").getRoles());
    }

    @Test
    void managesAccountsAndMqttUsers() throws Exception {
        // Accounts are addressed by accountName.
        app.accounts.create(request("/accounts", null, map("accountName", "plant1", "accountDescription", "Plant 1")));
        app.accounts.update(request("/accounts", "plant1", map("accountDescription", "Plant one")));
        Account plant = (Account) app.accounts.read(request("/accounts", "plant1", null)).getDataObject();
        assertEquals("Plant one", plant.getAccountDescription());
        app.accounts.delete(request("/accounts", "plant1", null));
        assertNull(app.accounts.trustedRead("plant1"));

        // The ACL topics use the MQTT wildcards + and #. The update then replaces plant/# with
        // plant/a in the publish list.
        app.mqttUsers.create(request("/mqttusers", null, map("username", "sensor", "password", "pw",
                "acl", map("publishTopics", List.of("plant/#"), "subscribeTopics", List.of("cmd/+")))));
        app.mqttUsers.update(request("/mqttusers", "sensor", map("acl", map("publishTopics", List.of("plant/a"),
                "subscribeTopics", List.of("cmd/+")))));
        MqttUser sensor = (MqttUser) app.mqttUsers.read(request("/mqttusers", "sensor", null)).getDataObject();
        assertEquals(List.of("plant/a"), sensor.getAcl().getPublishTopics());
        assertEquals(List.of("cmd/+"), sensor.getAcl().getSubscribeTopics());
        // MQTT users are checked by the same AuthUtils call as users.
        assertTrue(AuthUtils.authenticateUser(sensor, "pw"));
        app.mqttUsers.delete(request("/mqttusers", "sensor", null));
        assertNull(app.mqttUsers.trustedRead("sensor"));
    }

    @Test
    void passwordsAreStoredAsSaltedSha512AndCheckedByRehashing() throws Exception {
        // Two users with the same password must end up with different stored values.
        app.users.trustedCreate("admin", "u1", map("username", "u1", "password", "same"));
        app.users.trustedCreate("admin", "u2", map("username", "u2", "password", "same"));
        EncryptedField p1 = app.users.trustedRead("u1").getPassword();
        assertEquals(Algorithm.SHA512, p1.getAlgorithm());
        assertEquals(32, p1.getSalt().length);
        assertNotEquals("same", p1.getValue());
        assertNotEquals(p1.getValue(), app.users.trustedRead("u2").getPassword().getValue());
        // Re-deriving with encryptField from the stored salt and the same final argument
        // reproduces the stored value exactly.
        assertEquals(p1.getValue(), CryptoUtils.encryptField("same", Algorithm.SHA512, p1.getSalt(), 210_000).getValue());
        assertTrue(AuthUtils.authenticateUser(app.users.trustedRead("u1"), "same"));
        // The check is case-sensitive: Same fails where same passes.
        assertFalse(AuthUtils.authenticateUser(app.users.trustedRead("u1"), "Same"));
    }

    @Test
    void readWildcardRoleMayReadEverythingButChangeNothing() throws Exception {
        // readonly holds only *:read; ro logs in with it, so the calls that follow run as ro.
        app.roles.trustedCreate("admin", "readonly", map("name", "readonly", "permissions", List.of("*:read")));
        app.users.trustedCreate("admin", "ro", map("username", "ro", "password", "pw", "roles", List.of("readonly")));
        app.loginAs("ro", "pw");

        // ro can list both users and read the admin role.
        assertEquals(2, ((Response<?>) app.users.read(request("/users", null, null)).getDataObject()).getResults().size());
        app.roles.read(request("/roles", "admin", null));
        @SuppressWarnings("unchecked")
        List<String> permissions = (List<String>) app.permissions.read(request("/permissions", null, null)).getDataObject();
        // ro's permission listing includes user:read but not user:create.
        assertTrue(permissions.contains("user:read"));
        assertFalse(permissions.contains("user:create"));
        // Writes on users, accounts and MQTT users are all FORBIDDEN to ro.
        refused(CirrusErrorCode.FORBIDDEN, () -> app.users.create(request("/users", "x", map("password", "pw"))));
        refused(CirrusErrorCode.FORBIDDEN, () -> app.accounts.delete(request("/accounts", "Chariot", null)));
        refused(CirrusErrorCode.FORBIDDEN, () -> app.mqttUsers.update(request("/mqttusers", "m", map())));
    }

    @Test
    void usersReachThemselvesButGrantNothingTheyDoNotHold() throws Exception {
        // dan's role grants role:* and user:read, while eve has no roles at all.
        app.roles.trustedCreate("admin", "roles", map("name", "roles", "permissions", List.of("role:*", "user:read")));
        app.users.trustedCreate("admin", "dan", map("username", "dan", "password", "pw", "roles", List.of("roles")));
        app.users.trustedCreate("admin", "eve", map("username", "eve", "password", "pw"));
        app.loginAs("eve", "pw");
        // With no roles, eve can read and update her own user but can neither read admin nor give
        // herself the admin role.
        assertEquals("eve", ((User) app.users.read(request("/users", "eve", null)).getDataObject()).getUsername());
        app.users.update(request("/users", "eve", map("firstName", "Eve")));
        refused(CirrusErrorCode.FORBIDDEN, () -> app.users.read(request("/users", "admin", null)));
        refused(CirrusErrorCode.FORBIDDEN, () -> app.users.update(request("/users", "eve", map("roles", List.of("admin")))));

        app.loginAs("dan", "pw");
        // dan may create a role only from permissions he holds, so user:read passes. Both *:* and
        // adding user:create to viewer are FORBIDDEN.
        app.roles.create(request("/roles", "viewer", map("permissions", List.of("user:read"))));
        refused(CirrusErrorCode.FORBIDDEN, () -> app.roles.create(request("/roles", "super", map("permissions", List.of("*:*")))));
        refused(CirrusErrorCode.FORBIDDEN, () -> app.roles.update(request("/roles", "viewer", map("permissions", List.of("user:create")))));
    }

    @Test
    void adminRoleAndLastAdminAreProtected() throws Exception {
        // The admin role can be neither deleted nor emptied, and the only admin cannot drop the
        // role.
        refused(CirrusErrorCode.FORBIDDEN, () -> app.roles.delete(request("/roles", "admin", null)));
        refused(CirrusErrorCode.FORBIDDEN, () -> app.roles.update(request("/roles", "admin", map("permissions", List.of()))));
        refused(CirrusErrorCode.FORBIDDEN, () -> app.users.update(request("/users", "admin", map("roles", List.of()))));
        app.users.trustedCreate("admin", "admin2", map("username", "admin2", "password", "pw", "roles", List.of("admin")));
        // Not the last admin any more, but still the caller's own session
        refused(CirrusErrorCode.FORBIDDEN, () -> app.users.delete(request("/users", "admin", null)));
        // admin2 is not the caller, so deleting it is allowed.
        app.users.delete(request("/users", "admin2", null));
    }

    @Test
    void createRefusesDuplicateIncompleteAndInvalidData() throws Exception {
        // A duplicate username is ALREADY_EXISTS, a missing password is MISSING_FIELDS, and an
        // unknown role ghost is INVALID_ARGUMENT.
        refused(CirrusErrorCode.ALREADY_EXISTS, () -> app.users.create(request("/users", null, map("username", "admin", "password", "x"))));
        refused(CirrusErrorCode.MISSING_FIELDS, () -> app.users.create(request("/users", null, map("username", "nopw"))));
        refused(CirrusErrorCode.INVALID_ARGUMENT, () -> app.users.create(request("/users", "u", map("password", "p", "roles", List.of("ghost")))));
        // A role ID containing a space is INVALID_ARGUMENT.
        refused(CirrusErrorCode.INVALID_ARGUMENT, () -> app.roles.create(request("/roles", "a b", map("permissions", List.of("user:read")))));
        // A batch with one invalid ID creates none of its resources
        ChariotRequest batch = request("/roles", null, map("name", "ok", "permissions", List.of("user:read")));
        // The invalid body joins the batch after the valid ok role, through getDataObjects.
        batch.getDataObjects().add(map("name", "a b", "permissions", List.of("user:read")));
        refused(CirrusErrorCode.INVALID_ARGUMENT, () -> app.roles.create(batch));
        assertNull(app.roles.trustedRead("ok"));
        // In a/#/b the # is not the last level, which MQTT topic filters do not allow, so it is
        // refused as INVALID_ARGUMENT.
        refused(CirrusErrorCode.INVALID_ARGUMENT, () -> app.mqttUsers.create(request("/mqttusers", "m", map("password", "p",
                "acl", map("publishTopics", List.of("a/#/b"), "subscribeTopics", List.of())))));
        // Reading an account that was never created is NOT_FOUND.
        refused(CirrusErrorCode.NOT_FOUND, () -> app.accounts.read(request("/accounts", "ghost", null)));
    }
}
