/*
 * Tests that call SystemStack's SystemService and UploadService directly with ChariotRequest
 * objects instead of going over HTTP. Each test builds a fresh stack in its own temporary folder,
 * and may store system settings in ConfigAdmin before the stack activates. The AfterEach tears the
 * stack down. get reads /system views by path token and unwraps the data object. refused asserts
 * which error code a rejected call carries.
 */
package com.valsaria.chariot.system;

import static com.valsaria.chariot.testutil.SystemStack.multipart;
import static com.valsaria.chariot.testutil.SystemStack.part;
import static com.valsaria.chariot.testutil.UserStack.request;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsaria.chariot.api.model.ChariotRequest;
import com.valsaria.chariot.api.model.ChariotVersion;
import com.valsaria.chariot.api.model.SystemStatus;
import com.valsaria.chariot.api.model.UploadedFile;
import com.valsaria.chariot.testutil.SystemStack;
import com.valsaria.chariot.upload.impl.UploadService.UploadResult;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** /system/* status and the settings SystemService passes on, and /upload for the files it registers. */
class SystemAndUploadTest {

    /**
     * JUnit gives each test a new temporary folder, and the stack puts its upload folder and
     * persistence files under it.
     */
    @TempDir
    Path dir;
    /**
     * Stays null when the SystemStack constructor throws, because the assignment never happens;
     * close checks for that.
     */
    SystemStack stack;

    @AfterEach
    void close() throws Exception {
        if (stack != null) {
            stack.close();
        }
    }

    /**
     * The tokens become the path segments after /system, so no tokens reads the status and
     * "threads" or "tracker" plus a sub-token read the other views. The request has an empty
     * parameter map, no parts and a loopback client address.
     */
    private Object get(String... tokens) throws CirrusException {
        return stack.system.read(new ChariotRequest("/system", tokens, Map.of(), null, List.of(), null, null, "127.0.0.1")).getDataObject();
    }

    /**
     * assertThrows fails the test if call returns normally; otherwise the thrown exception's error
     * code is compared.
     */
    private static void refused(CirrusErrorCode code, Executable call) {
        assertEquals(code, assertThrows(CirrusException.class, call).getCirrusErrorCode());
    }

    @Test
    void reportsStatusThreadsAndStatistics() throws Exception {
        stack = new SystemStack(dir, Map.of());
        SystemStatus status = (SystemStatus) get();
        // Without a configured name the server is named after the host
        assertTrue(status.getChariotServerName().startsWith("Chariot-"), status.getChariotServerName());
        assertEquals(ChariotVersion.getCurrentVersion().getChariotVersion(), status.getChariotVersion());
        assertEquals(System.getProperty("java.vm.version"), status.getJvmVersion());
        ThreadStatus threads = (ThreadStatus) get("threads");
        // The thread array and the reported count must agree, so the count is not taken separately
        // from the list.
        assertEquals(threads.getThreads().length, threads.getThreadCount());
        // The statistics thread samples CPU and memory as soon as it starts
        long deadline = System.currentTimeMillis() + 5_000;
        // Polls every 50 ms for at most 5 seconds, about 100 reads; if the deadline passes, the
        // next assertion fails instead of the loop hanging.
        while (((Map<?, ?>) get("tracker", "counts")).get("memory") == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(((Map<?, ?>) get("tracker", "counts")).get("memory") != null);
        // Once a sample exists, the cpu trend must hold at least one point.
        assertTrue(((Object[]) ((Map<?, ?>) get("tracker", "trends")).get("cpu")).length > 0);
        // An unknown top-level token and an unknown tracker sub-token are both refused as invalid
        // arguments.
        refused(CirrusErrorCode.INVALID_ARGUMENT, () -> get("nothing"));
        refused(CirrusErrorCode.INVALID_ARGUMENT, () -> get("tracker", "nothing"));
    }

    @Test
    void settingsReachTheStatusAndFelixHttp() throws Exception {
        // These settings sit in ConfigAdmin before activation, and the following assertions expect
        // SystemService to copy port and https into the org.apache.felix.http configuration.
        stack = new SystemStack(dir, Map.of("chariotServerName", "broker-1", "httpPort", 18080, "httpsEnabled", false));
        assertEquals("broker-1", ((SystemStatus) get()).getChariotServerName());
        Map<String, Object> felix = stack.configAdmin.properties("org.apache.felix.http");
        assertEquals(18080, felix.get("org.osgi.service.http.port"));
        assertEquals(false, felix.get("org.apache.felix.https.enable"));

        // As /setup changes them: through ConfigAdmin, applied when the component is modified
        stack.system.updateSystemConfiguration("broker-2", 18081, null);
        assertEquals("broker-2", ((SystemStatus) get()).getChariotServerName());
        assertEquals(18081, stack.configAdmin.properties("org.apache.felix.http").get("org.osgi.service.http.port"));
        // The null third argument left httpsEnabled at its earlier false in the system PID.
        assertEquals(false, stack.configAdmin.properties(SystemStack.SYSTEM_PID).get("httpsEnabled"));
    }

    @Test
    void uploadsListsAndRemovesARegisteredFile() throws Exception {
        stack = new SystemStack(dir, Map.of());
        byte[] pem = "-----BEGIN CERTIFICATE-----".getBytes(StandardCharsets.UTF_8);
        // One part in field "certificate"; the create call returns one UploadResult per part, and
        // this test reads only the first.
        List<UploadResult> results = (List<UploadResult>) stack.uploads.create(multipart("/upload", null, part("certificate", "server.pem", pem))).getDataObject();
        assertTrue(results.get(0).isUploaded());
        UploadedFile stored = stack.uploads.getUploadedFile("certificate");
        assertEquals("server.pem", stored.getFilename());
        assertArrayEquals(pem, Files.readAllBytes(stored.getFile().toPath()));
        // The file is stored under the field name, not the submitted filename. Canonical forms are
        // compared so that different spellings of the same path still match.
        assertEquals(dir.resolve("file-upload").resolve("certificate").toFile().getCanonicalFile(), stored.getFile().getCanonicalFile());
        List<UploadedFile> listed = (List<UploadedFile>) stack.uploads.read(request("/upload", null, null)).getDataObject();
        assertEquals(List.of("certificate"), listed.stream().map(UploadedFile::getFileId).toList());

        // The parameter map of this request can be changed, so fileId is added after the request
        // is built.
        ChariotRequest delete = request("/upload", null, null);
        delete.getParameters().put("fileId", "certificate");
        stack.uploads.delete(delete);
        // Deleting removes the stored file from disk as well as from the listing.
        assertFalse(stored.getFile().exists());
        assertEquals(List.of(), stack.uploads.read(request("/upload", null, null)).getDataObject());
        // The same request sent again finds nothing to delete and is refused with NOT_FOUND.
        refused(CirrusErrorCode.NOT_FOUND, () -> stack.uploads.delete(delete));
    }

    @Test
    void uploadsOnlyFieldsTheProgramRegistered() throws Exception {
        stack = new SystemStack(dir, Map.of());
        byte[] content = { 1 };
        // A registered field ("privateKey") and an unregistered one ("../evil") go in the same
        // request, so the whole request is refused.
        refused(CirrusErrorCode.INVALID_ARGUMENT, () -> stack.uploads.create(multipart("/upload", null,
                part("privateKey", "key.pem", content), part("../evil", "x", content))));
        // Nothing of a refused request is written
        assertEquals(null, stack.uploads.getUploadedFile("privateKey"));
        // Checks the disk as well as the registry, so a partial write of the valid part would be
        // caught.
        assertFalse(Files.exists(dir.resolve("file-upload").resolve("privateKey")));
    }
}
