/*
 * Runs the H2-backed persistence service against a fresh temporary directory per test, opened and
 * closed through TestPersistence. Roles go through create, read, update, a filtered and limited
 * query, and delete. Edge cases cover missing ids, an unknown type, a duplicate create, and a
 * query field that is not a column. Two tests close the store and reopen it on the same directory:
 * one checks that an encrypted column comes back in plain text after a restart, the other that a
 * failed open leaves stored rows in place.
 */
package com.valsaria.chariot.persistence.h2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsaria.chariot.api.model.BridgeClientConfig;
import com.valsaria.chariot.api.model.PersistedResource;
import com.valsaria.chariot.api.model.ResourceMeta;
import com.valsaria.chariot.api.model.Role;
import com.valsaria.chariot.api.model.persistence.Condition;
import com.valsaria.chariot.api.model.persistence.Operator;
import com.valsaria.chariot.api.model.persistence.QueryRequest;
import com.valsaria.chariot.api.model.persistence.QueryResult;
import com.valsaria.chariot.persistence.h2.impl.H2PersistenceService;
import com.valsaria.chariot.testutil.TestPersistence;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class H2PersistenceServiceTest {

    /**
     * Kept so a test can reopen the store on the same files after closing it.
     */
    Path dir;
    H2PersistenceService store;

    @BeforeEach
    void open(@TempDir Path dir) throws Exception {
        this.dir = dir;
        // A new directory per test means no rows are shared between tests.
        store = TestPersistence.open(dir);
    }

    @AfterEach
    void close() throws Exception {
        // Tests that reopen assign the new instance to store, so this closes the last one opened.
        TestPersistence.close(store);
    }

    private static PersistedResource<String> role(String name, String... permissions) {
        // The id argument is null, yet reads by name succeed, so the stored id comes from the role
        // name.
        return new Role(null, name, List.of(permissions), new ResourceMeta.ResourceMetaBuilder("test").build())
                .toPersistedResource();
    }

    @SuppressWarnings("unchecked")
    private List<String> permissionsOf(String name) {
        // read returns an untyped PersistedResource, hence the cast before converting back to a
        // Role.
        return Role.fromPersistedResource((PersistedResource<String>) store.read(Role.RESOURCE_TYPE, name)).getPermissions();
    }

    @Test
    void createsReadsUpdatesQueriesAndDeletesRoles() {
        // The apostrophe in this id must survive create, update and read unchanged.
        assertTrue(store.create(role("o'ps", "a:b")));
        assertTrue(store.create(role("admin", "*:*")));
        assertTrue(store.create(role("readonly", "*:read")));
        assertTrue(store.create(role("reader", "x:read")));

        // Update replaces the whole permission list; the read-back list keeps the given order.
        assertTrue(store.update(role("o'ps", "a:b", "c:d")));
        assertEquals(List.of("a:b", "c:d"), permissionsOf("o'ps"));

        // ONE_OF keeps admin, readonly and reader; CONTAINS read drops admin; NOT_EQUAL excludes a
        // *:* entry. That leaves readonly and reader.
        QueryResult<?> page = store.query(new QueryRequest.QueryRequestBuilder(Role.RESOURCE_TYPE)
                .condition(new Condition("name", Operator.ONE_OF, List.of("admin", "readonly", "reader")))
                .condition(new Condition("permissions", Operator.CONTAINS, "read"))
                .condition(new Condition("permissions", Operator.NOT_EQUAL, "*:*"))
                .limit(1).build());
        // The total counts every matching row even though limit 1 returns a single result.
        assertEquals(2, page.getTotal());
        assertEquals(List.of("reader"), page.getResults().stream().map(r -> r.getId()).toList());

        assertTrue(store.delete(Role.RESOURCE_TYPE, "reader"));
        assertNull(store.read(Role.RESOURCE_TYPE, "reader"));
        // After deleting reader, o'ps, admin and readonly remain, so the type-wide read returns 3.
        assertEquals(3, store.read(Role.RESOURCE_TYPE).size());
    }

    @Test
    void whatIsNotThereReadsNullAndCannotBeUpdatedOrDeleted() {
        assertNull(store.read(Role.RESOURCE_TYPE, "nobody"));
        // An unknown resource type also reads null instead of failing.
        assertNull(store.read("nosuchtype", "nobody"));
        // Update and delete report false instead of creating or ignoring silently.
        assertFalse(store.update(role("nobody")));
        assertFalse(store.delete(Role.RESOURCE_TYPE, "nobody"));
    }

    @Test
    void creatingAnExistingIdFailsAndKeepsTheStoredResource() {
        assertTrue(store.create(role("admin", "*:*")));
        // The second create with the same id returns false, and the first stored permissions stay.
        assertFalse(store.create(role("admin", "x:y")));
        assertEquals(List.of("*:*"), permissionsOf("admin"));
    }

    @Test
    void queryOnAColumnTheTableDoesNotHaveReturnsNoResults() {
        assertTrue(store.create(role("admin", "*:*")));
        QueryResult<?> result = store.query(new QueryRequest.QueryRequestBuilder(Role.RESOURCE_TYPE)
                .condition(new Condition("1=1 OR name", Operator.EQUALS, "x")).build());
        assertNull(result.getResults());
        assertEquals(0, result.getTotal());
    }

    @Test
    void encryptedColumnIsStoredCipheredAndReadBackAfterRestart() throws Exception {
        // A mutable map is used for the properties; the bridgeclient type is stored in the
        // bridgeclients table read below.
        Map<String, Object> client = new HashMap<>(Map.of("name", "b1", "password", "s3cret"));
        assertTrue(store.create(new PersistedResource<>("b1", "bridgeclient", client)));
        TestPersistence.close(store);
        // Reopening on the same directory shows the ciphered value is still readable through the
        // service after a restart.
        store = TestPersistence.open(dir);

        assertEquals("s3cret", store.read("bridgeclient", "b1").getProperties().get("password"));
        // A direct JDBC connection over H2's TCP mode reads the raw column, bypassing the
        // service's decryption.
        String url = "jdbc:h2:tcp://localhost/" + dir.resolve("default").toRealPath() + "/embedded";
        try (Connection connection = DriverManager.getConnection(url, "sa", "");
                ResultSet row = connection.createStatement().executeQuery("SELECT password FROM bridgeclients")) {
            assertTrue(row.next());
            // The stored text differs from the plain value, so the column is written ciphered.
            assertNotEquals("s3cret", row.getString(1));
        }
        // A stored bridge client without a port loads with the default port
        @SuppressWarnings("unchecked")
        PersistedResource<String> b1 = (PersistedResource<String>) store.read("bridgeclient", "b1");
        assertEquals(1883, BridgeClientConfig.fromPersistedResource(b1).getPort());
    }

    @Test
    void aStartThatCannotOpenTheDatabaseKeepsTheStoredData() throws Exception {
        assertTrue(store.create(role("admin", "*:*")));
        TestPersistence.close(store);
        // Credentials the database does not take: nothing is opened, and nothing is deleted
        store = TestPersistence.open(dir, "default", Map.of("password", "other"));
        // The store opened with other credentials is closed before the normal reopen on the same
        // directory.
        TestPersistence.close(store);
        store = TestPersistence.open(dir);
        // The role created before the failed start is still there.
        assertEquals(List.of("*:*"), permissionsOf("admin"));
    }
}
