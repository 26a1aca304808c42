/*
 * Tests the LDAP auth source path against an in-memory directory started for each test, holding
 * one person, carol, in an operators group. Each test builds an admin UserStack and adds a role
 * named operator that holds only authsource:read. It then posts source bodies to
 * /authsource/configs and checks listings, logins and the roles they grant. Logins switch the
 * stack's session, so carolGetsIn logs the admin back in before returning, whatever the outcome.
 * Teardown closes the stack before shutting the directory down.
 */
package com.valsaria.chariot.security;

import static com.valsaria.chariot.testutil.UserStack.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.valsaria.chariot.api.model.Response;
import com.valsaria.chariot.api.model.User;
import com.valsaria.chariot.common.util.LdapUtils.LdapGroup;
import com.valsaria.chariot.common.util.LdapUtils.LdapUser;
import com.valsaria.chariot.testutil.TestLdap;
import com.valsaria.chariot.testutil.UserStack;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;

import java.net.InetAddress;
import java.net.ServerSocket;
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
 * /authsource: an admin adds an LDAP auth source through AuthSourceManagerService, the
 * authsource/* events reach SecurityService, and directory users log in through its
 * LdapAuthenticatingRealm with the roles their groups map to.
 */
class LdapAuthSourceTest {

    /**
     * The people subtree, used as userSearchBase in every source body and as the parent of every
     * person's DN.
     */
    static final String PEOPLE = "ou=people," + TestLdap.BASE;
    /**
     * The groups subtree, used as groupSearchBase.
     */
    static final String GROUPS = "ou=groups," + TestLdap.BASE;

    @TempDir
    Path dir;
    InMemoryDirectoryServer ldap;
    UserStack app;

    @BeforeEach
    void setUp() throws Exception {
        // Each array lists the attribute lines of one entry: the two organizational units, carol
        // with password C4rol!, and the operators group whose member attribute names carol's DN.
        ldap = TestLdap.start(
                new String[] { "dn: " + PEOPLE, "objectClass: organizationalUnit", "ou: people" },
                new String[] { "dn: uid=carol," + PEOPLE, "objectClass: inetOrgPerson", "uid: carol", "cn: Carol Jones",
                        "sn: Jones", "userPassword: C4rol!" },
                new String[] { "dn: " + GROUPS, "objectClass: organizationalUnit", "ou: groups" },
                new String[] { "dn: cn=operators," + GROUPS, "objectClass: groupOfNames", "cn: operators",
                        "member: uid=carol," + PEOPLE });
        app = UserStack.asAdmin(dir);
        // Created before any source maps operators=operator onto it. Since it holds only
        // authsource:read, the first test can show that the mapped role grants exactly that.
        app.roles.trustedCreate("ChariotSystem", "operator",
                new HashMap<>(Map.of("name", "operator", "permissions", List.of("authsource:read"))));
    }

    @AfterEach
    void tearDown() throws Exception {
        app.close();
        ldap.shutDown(true);
    }

    /** The body an admin POSTs to /authsource/configs for the directory on the given port. */
    static Map<String, Object> source(int port) {
        // Copied into a HashMap so tests can add keys or override sourceType and
        // groupToRoleMapping. The port goes in as a string.
        Map<String, Object> body = new HashMap<>(Map.of("name", "corp", "sourceType", "ldap", "enabled", true,
                "host", "127.0.0.1", "port", String.valueOf(port), "sysUsername", TestLdap.ADMIN, "sysPassword",
                TestLdap.ADMIN_PASSWORD, "userSearchBase", PEOPLE, "groupSearchBase", GROUPS));
        // Maps the directory group operators onto the operator role, in group=role form.
        body.put("groupToRoleMapping", "operators=operator");
        return body;
    }

    static void refused(CirrusErrorCode code, Executable call) {
        assertEquals(code, assertThrows(CirrusException.class, call).getCirrusErrorCode());
    }

    /** Tries carol's login, then logs the admin back in; true if carol got a token. */
    boolean carolGetsIn() throws Exception {
        // A refused login must carry NOT_AUTHORIZED, so any other error fails the test instead of
        // counting as a refusal.
        try {
            return app.login("carol", "C4rol!").get("access_token") != null;
        } catch (CirrusException e) {
            assertEquals(CirrusErrorCode.NOT_AUTHORIZED, e.getCirrusErrorCode());
            return false;
        } finally {
            app.loginAs("admin", "Adm1n!");
        }
    }

    @Test
    void adminAddsLdapSourceAndDirectoryUserLogsInWithTheRoleOfHisGroup() throws Exception {
        // Once created, the source's users and groups can be listed by its name, corp, under
        // /authsource/users and /authsource/roles.
        app.authSources.create(request("/authsource/configs", null, source(ldap.getListenPort())));

        Response<?> users = (Response<?>) app.authSources.read(request("/authsource/users", "corp", null)).getDataObject();
        // carol's group list comes from the groupOfNames entry that names her as a member.
        LdapUser listed = (LdapUser) users.getResults().get(0);
        assertEquals("carol", listed.getUsername());
        assertEquals(List.of("operators"), listed.getGroups());
        Response<?> groups = (Response<?>) app.authSources.read(request("/authsource/roles", "corp", null)).getDataObject();
        assertEquals("operators", ((LdapGroup) groups.getResults().get(0)).getName());

        // A wrong directory password is NOT_AUTHORIZED.
        refused(CirrusErrorCode.NOT_AUTHORIZED, () -> app.login("carol", "wrong"));
        app.loginAs("carol", "C4rol!");
        User me = (User) app.security.read(request("/userinfo", null, null)).getDataObject();
        assertEquals("carol", me.getUsername());
        // A directory login yields a user record with isExternalAuth true.
        assertTrue(me.isExternalAuth());
        // operators=operator grants authsource:read, and nothing more
        assertNotNull(app.authSources.read(request("/authsource", null, null)).getDataObject());
        // Creating a source needs more than the operator role's authsource:read, so carol is
        // FORBIDDEN.
        refused(CirrusErrorCode.FORBIDDEN, () -> app.authSources.create(request("/authsource/configs", null, source(1))));
    }

    @Test
    void activeDirectoryListingSortsUsersWithoutAFullNameLast() throws Exception {
        // Two Active Directory style entries with their logins in sAMAccountName: dave has a name
        // attribute and erin has none.
        ldap.add("dn: cn=dave," + PEOPLE, "objectClass: user", "sAMAccountName: dave", "name: Dave");
        ldap.add("dn: cn=erin," + PEOPLE, "objectClass: user", "sAMAccountName: erin");
        Map<String, Object> ad = source(ldap.getListenPort());
        // With sourceType ad the listing holds exactly these two entries, so carol, an
        // inetOrgPerson found by uid, is absent from it.
        ad.put("sourceType", "ad");
        app.authSources.create(request("/authsource/configs", null, ad));

        Response<?> users = (Response<?>) app.authSources.read(request("/authsource/users", "corp", null)).getDataObject();
        // dave, who has a name, comes first; erin, without one, comes last.
        assertEquals(List.of("dave", "erin"), users.getResults().stream().map(u -> ((LdapUser) u).getUsername()).toList());
    }

    @Test
    void unreachableDirectoryRefusesItsUsersAndListingButNotBuiltInUsers() throws Exception {
        int closedPort;
        // Binding port 0 picks a free loopback port. The socket closes when the try block ends, so
        // nothing listens on that port when the source is created.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        app.authSources.create(request("/authsource/configs", null, source(closedPort)));

        // Listing users from the unreachable directory fails as INTERNAL_ERROR, carol is refused
        // as NOT_AUTHORIZED, and the built-in admin still logs in.
        refused(CirrusErrorCode.INTERNAL_ERROR, () -> app.authSources.read(request("/authsource/users", "corp", null)));
        assertFalse(carolGetsIn());
        assertNotNull(app.login("admin", "Adm1n!").get("access_token"));
    }

    @Test
    void updatesNeedTheStoredSystemPasswordAndDisableOrDeleteTakeTheRealmAway() throws Exception {
        app.authSources.create(request("/authsource/configs", null, source(ldap.getListenPort())));
        assertTrue(carolGetsIn());

        // A change is refused as INVALID_ARGUMENT when sysPasswordConfirm does not match the
        // stored system password. The source stays enabled, since carol still gets in.
        refused(CirrusErrorCode.INVALID_ARGUMENT, () -> app.authSources
                .update(request("/authsource/configs", "corp", Map.of("enabled", false, "sysPasswordConfirm", "guess"))));
        assertTrue(carolGetsIn());
        app.authSources.update(request("/authsource/configs", "corp",
                Map.of("enabled", false, "sysPasswordConfirm", TestLdap.ADMIN_PASSWORD)));
        // While disabled the source no longer admits carol; enabling it restores her login, and
        // deleting it removes her login again.
        assertFalse(carolGetsIn());
        app.authSources.update(request("/authsource/configs", "corp",
                Map.of("enabled", true, "sysPasswordConfirm", TestLdap.ADMIN_PASSWORD)));
        assertTrue(carolGetsIn());
        app.authSources.delete(request("/authsource/configs", "corp", null));
        assertFalse(carolGetsIn());
    }

    @Test
    void sourcesThatReadCredentialsOrGrantMoreThanTheirCreatorHoldsAreRefused() throws Exception {
        Map<String, Object> leaky = source(ldap.getListenPort());
        // A user list filter that tests the userPassword attribute is refused at creation as
        // INVALID_ARGUMENT.
        leaky.put("userListFilter", "(userPassword=*)");
        refused(CirrusErrorCode.INVALID_ARGUMENT, () -> app.authSources.create(request("/authsource/configs", null, leaky)));

        // sam holds authsource:create and nothing else, so he may create sources in general.
        app.roles.trustedCreate("ChariotSystem", "sourcemaker",
                new HashMap<>(Map.of("name", "sourcemaker", "permissions", List.of("authsource:create"))));
        app.users.trustedCreate("ChariotSystem", "sam",
                new HashMap<>(Map.of("username", "sam", "password", "S4m!", "roles", List.of("sourcemaker"))));
        app.loginAs("sam", "S4m!");
        Map<String, Object> escalating = source(ldap.getListenPort());
        // Mapping the group onto admin would grant more than sam holds, so this creation alone is
        // FORBIDDEN.
        escalating.put("groupToRoleMapping", "operators=admin");
        refused(CirrusErrorCode.FORBIDDEN, () -> app.authSources.create(request("/authsource/configs", null, escalating)));
    }
}
