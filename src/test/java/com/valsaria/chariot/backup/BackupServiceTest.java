/*
 * Tests that an archive exported by BackupService and read back through import restores accounts,
 * roles, users, MQTT users and system settings after they were deleted or changed. They also check
 * that import keeps settings local to the machine and refuses malformed archives. Each test wires
 * a fresh SystemStack and a BridgeClientService into BackupService as the component runtime would,
 * with bind methods first and then activate. Teardown runs in reverse and removes the export, the
 * uploaded copy, and tmp when this run created it.
 */
package com.valsaria.chariot.backup;

import static com.valsaria.chariot.testutil.SystemStack.SYSTEM_PID;
import static com.valsaria.chariot.testutil.SystemStack.multipart;
import static com.valsaria.chariot.testutil.SystemStack.part;
import static com.valsaria.chariot.testutil.UserStack.call;
import static com.valsaria.chariot.testutil.UserStack.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsaria.chariot.api.model.ChariotRequest;
import com.valsaria.chariot.server.bridge.BridgeClientService;
import com.valsaria.chariot.testutil.SystemStack;
import com.valsaria.chariot.testutil.UserStack;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * /backup export then import on a real H2 store. BackupService works in the relative "tmp" (fixed
 * in code), which the program's layout ships (runtime/tmp, laid out as target/felix/tmp in the
 * program's working directory). A test cannot move the working directory (the repo root), so the
 * test makes tmp there if missing, as the layout has it, and removes what it put there.
 */
class BackupServiceTest {

    /**
     * Relative, so it resolves against the JVM working directory; the export is asserted to sit
     * directly under it.
     */
    private static final Path TMP = Path.of("tmp");
    private static final String UPLOAD_PID = "com.valsaria.chariot.upload";

    @TempDir
    Path dir;
    /**
     * True only when this run created tmp, so close() never deletes a tmp that was already there.
     */
    boolean madeTmp;
    File exported;
    SystemStack stack;
    UserStack app;
    BridgeClientService bridges = new BridgeClientService();
    BackupService backup = new BackupService();

    @BeforeEach
    void wire() throws Exception {
        // Checked before createDirectories, which would otherwise make tmp always exist.
        madeTmp = !Files.isDirectory(TMP);
        Files.createDirectories(TMP);
        // chariotServerName and keyStoreFile are the starting system settings that the restore
        // tests change and compare against.
        stack = new SystemStack(dir, Map.of("chariotServerName", "broker-1", "keyStoreFile", "conf/local.p12"));
        app = stack.app;
        bridges.bindIPersistenceService(app.store);
        bridges.bindIPermissionService(app.permissions);
        bridges.eventAdmin = app.eventAdmin;
        // bridges is activated before it is bound into backup, so backup receives a started
        // service.
        call(bridges, "activate", new HashMap<>());
        backup.bindIAccountService(app.accounts);
        backup.bindIRoleService(app.roles);
        backup.bindIUserService(app.users);
        backup.bindIMqttUserService(app.mqttUsers);
        backup.bindIBridgeClientService(bridges);
        backup.bindIConfigService(stack.config);
        backup.bindIPersistenceService(app.store);
        backup.bindIPermissionService(app.permissions);
        backup.bindISystemService(stack.system);
        backup.bindIAuthSourceManagerService(app.authSources);
        // The cast makes null a single argument to activate rather than the whole argument array.
        call(backup, "activate", (Object) null);
    }

    @AfterEach
    void close() throws Exception {
        // Reverse of wire: backup first, then the bridges it uses, then the stack beneath both.
        call(backup, "deactivate");
        call(bridges, "deactivate");
        stack.close();
        if (exported != null) {
            Files.deleteIfExists(exported.toPath());
        }
        // The uploaded part is named t5-restore.zip (see restore); its copy in tmp must go first,
        // because deleteIfExists fails on a directory that is not empty.
        Files.deleteIfExists(TMP.resolve("t5-restore.zip"));
        if (madeTmp) {
            Files.deleteIfExists(TMP);
        }
    }

    /**
     * Reads kv as key, value, key, value, for example map("a", 1, "b", 2) gives {a=1, b=2}. An odd
     * count throws on the last key, a non-String key throws ClassCastException, and null values
     * are allowed.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Keeping the File in a field lets close() delete it even when a later assertion fails.
     */
    private byte[] export() throws Exception {
        ChariotRequest req = request("/backup", null, null);
        req.getParameters().put("action", "export");
        exported = backup.action(req).getFile();
        return Files.readAllBytes(exported.toPath());
    }

    private void restore(byte[] zip) throws Exception {
        // Sends the bytes as one multipart part named t5-restore.zip with file name backup.zip.
        backup.action(multipart("/backup", "import", part("t5-restore.zip", "backup.zip", zip)));
    }

    /**
     * A null entry gives a valid zip with no entries; content is then never read, so it may be
     * null.
     */
    private static byte[] zip(String entry, String content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            if (entry != null) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(content.getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    @Test
    void restoreGivesBackWhatWasBackedUp() throws Exception {
        app.accounts.create(request("/accounts", null, map("accountName", "plant1", "accountDescription", "Plant 1")));
        app.roles.create(request("/roles", null, map("name", "operator", "permissions", List.of("user:read"))));
        app.users.create(request("/users", null, map("username", "bob", "password", "pw1", "roles", List.of("operator"))));
        app.mqttUsers.create(request("/mqttusers", null, map("username", "sensor", "password", "pw2",
                "acl", map("publishTopics", List.of("plant/#"), "subscribeTopics", List.of("cmd/+")))));
        byte[] zip = export();
        assertEquals(TMP, exported.toPath().getParent());
        assertTrue(Files.isDirectory(Path.of("runtime").resolve(TMP)), "the program's layout has no tmp/");

        // Every backed-up item is deleted or changed before restore, so each later assertion
        // passes only if import brought it back.
        app.users.trustedDelete("admin", "bob");
        app.roles.trustedDelete("admin", "operator");
        app.mqttUsers.trustedDelete("admin", "sensor");
        app.accounts.trustedDelete("admin", "plant1");
        stack.config.update(request("/config", "system", map("chariotServerName", "changed")));
        restore(zip);

        assertEquals("Plant 1", app.accounts.trustedRead("plant1").getAccountDescription());
        assertEquals(List.of("user:read"), app.roles.trustedRead("operator").getPermissions());
        assertEquals(List.of("operator"), app.users.trustedRead("bob").getRoles());
        assertEquals(List.of("plant/#"), app.mqttUsers.trustedRead("sensor").getAcl().getPublishTopics());
        // Both the stored setting and the running SystemService status are checked, so the restore
        // must reach ConfigAdmin and also be applied.
        assertEquals("broker-1", stack.configAdmin.properties(SYSTEM_PID).get("chariotServerName"));
        assertEquals("broker-1", stack.system.getStatus().getChariotServerName());
        // Login with the original password shows that the user's credential was restored, not only
        // its fields.
        assertTrue(app.login("bob", "pw1").containsKey("access_token"));
    }

    @Test
    void restoreKeepsLocalKeystoreAndFilteredSettings() throws Exception {
        stack.configAdmin.update(UPLOAD_PID, map("uploadFolderName", "file-upload"));
        byte[] zip = export();
        // These changes come after the export; the assertions below expect only chariotServerName
        // to be put back, while keyStoreFile and uploadFolderName keep the values set here.
        stack.configAdmin.update(SYSTEM_PID, map("chariotServerName", "broker-2", "keyStoreFile", "conf/new.p12"));
        stack.configAdmin.update(UPLOAD_PID, map("uploadFolderName", "elsewhere"));
        restore(zip);
        assertEquals("broker-1", stack.configAdmin.properties(SYSTEM_PID).get("chariotServerName"));
        assertEquals("conf/new.p12", stack.configAdmin.properties(SYSTEM_PID).get("keyStoreFile"));
        assertEquals("elsewhere", stack.configAdmin.properties(UPLOAD_PID).get("uploadFolderName"));
    }

    @Test
    void refusesBadBackupFiles() throws Exception {
        // One archive has no entries, and the other's only entry name starts with ../ and so
        // points outside the folder it is extracted into.
        for (byte[] bad : List.of(zip(null, null), zip("../chariot.bck", "{}"))) {
            assertEquals(CirrusErrorCode.INVALID_ARGUMENT, assertThrows(CirrusException.class, () -> restore(bad)).getCirrusErrorCode());
        }
        // A valid archive sent twice in one request is still refused, so a second file part alone
        // makes the import invalid.
        byte[] ok = zip("chariot.bck", "{\"user\":[]}");
        assertEquals(CirrusErrorCode.INVALID_ARGUMENT, assertThrows(CirrusException.class, () -> backup.action(multipart("/backup", "import",
                part("t5-restore.zip", "a.zip", ok), part("t5-restore.zip", "b.zip", ok)))).getCirrusErrorCode());
    }
}
