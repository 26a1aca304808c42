/*
 * Tests ConfigService reading and updating the system settings through a SystemStack whose
 * ConfigAdmin starts with the properties FileInstall would load. They check that numbers sent as
 * strings are converted and that the FileInstall file name survives an update. They also check
 * that the change reaches SystemService and that filtered keys, such as the keystore entries, are
 * hidden from read and export and ignored on update.
 */
package com.valsaria.chariot.config;

import static com.valsaria.chariot.testutil.SystemStack.SYSTEM_PID;
import static com.valsaria.chariot.testutil.UserStack.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valsaria.chariot.api.model.ChariotRequest;
import com.valsaria.chariot.api.model.SystemStatus;
import com.valsaria.chariot.testutil.SystemStack;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /config/system read and changed through ConfigAdmin, with SystemService as the settings' handler. */
class ConfigServiceTest {

    /**
     * Stored as felix.fileinstall.filename in the starting properties, so the test can check that
     * an update keeps it.
     */
    private static final String FILENAME = "file:/opt/chariot/load/com.valsaria.chariot.system.cfg";

    @TempDir
    Path dir;
    SystemStack stack;

    @BeforeEach
    void wire() throws Exception {
        // As FileInstall loads a system .cfg (no keyPassword, so SSL stays off)
        stack = new SystemStack(dir, Map.of("chariotServerName", "broker-1", "httpPort", 8080,
                "keyStoreFile", "conf/keystore.p12", "keyStorePassword", "secret", "felix.fileinstall.filename", FILENAME));
    }

    @AfterEach
    void close() throws Exception {
        stack.close();
    }

    /**
     * The client's view of the system settings, after ConfigService filters them.
     */
    private Map<?, ?> read() throws CirrusException {
        return (Map<?, ?>) stack.config.read(request("/config", "system", null)).getDataObject();
    }

    /**
     * The raw stored properties, unfiltered, so hidden keys can be checked.
     */
    private Map<String, Object> stored() {
        return stack.configAdmin.properties(SYSTEM_PID);
    }

    @Test
    void readsAndChangesSystemSettings() throws Exception {
        // Only two of the five starting keys are visible; the keystore entries and the FileInstall
        // file name are filtered out.
        assertEquals(Map.of("chariotServerName", "broker-1", "httpPort", 8080), read());

        Map<?, ?> answer = (Map<?, ?>) stack.config.update(request("/config", "system",
                Map.of("chariotServerName", "broker-2", "httpPort", "18081"))).getDataObject();
        // httpPort sent as the string "18081" is answered and stored as the integer 18081, so
        // update converts values to the stored type.
        assertEquals(Map.of("chariotServerName", "broker-2", "httpPort", 18081), answer);
        assertEquals(18081, stored().get("httpPort"));
        // The settings stay tied to their file, and SystemService applied them
        assertEquals(FILENAME, stored().get("felix.fileinstall.filename"));
        assertEquals("broker-2", ((SystemStatus) stack.system.read(request("/system", null, null)).getDataObject()).getChariotServerName());
    }

    @Test
    void refusesWrongTypesAndKeepsFilteredSettings() throws Exception {
        // A non-numeric httpPort raises NumberFormatException directly, not a CirrusException, and
        // the read below shows that nothing changed, chariotServerName included.
        assertThrows(NumberFormatException.class,
                () -> stack.config.update(request("/config", "system", Map.of("chariotServerName", "x", "httpPort", "eighty"))));
        assertEquals(Map.of("chariotServerName", "broker-1", "httpPort", 8080), read());

        // Filtered settings are neither shown nor changed nor created by clients
        stack.config.update(request("/config", "system", Map.of("httpPort", 8080, "keyStorePassword", "stolen",
                "keyStoreFile", "/tmp/other.p12", "trustStorePassword", "new")));
        // The filtered keys keep their old values and the new trustStorePassword is not added,
        // even though httpPort in the same request is accepted.
        assertEquals("secret", stored().get("keyStorePassword"));
        assertEquals("conf/keystore.p12", stored().get("keyStoreFile"));
        assertFalse(stored().containsKey("trustStorePassword"));
        // chariotServerName is gone because the update body left it out, so an update replaces the
        // visible settings rather than merging them.
        assertEquals(Map.of("httpPort", 8080), read());

        // An unknown config name is refused with INVALID_ARGUMENT.
        assertEquals(CirrusErrorCode.INVALID_ARGUMENT, assertThrows(CirrusException.class,
                () -> stack.config.read(request("/config", "nothing", null))).getCirrusErrorCode());
        // A request carrying two data objects is refused; update accepts a single one.
        ChariotRequest two = request("/config", "system", Map.of("httpPort", 1));
        two.getDataObjects().add(Map.of("httpPort", 2));
        assertEquals(CirrusErrorCode.INVALID_ARGUMENT, assertThrows(CirrusException.class,
                () -> stack.config.update(two)).getCirrusErrorCode());
    }

    @Test
    void exportLeavesOutFilteredSettings() throws Exception {
        // Export applies the same filter as read, so the keystore password is absent here too.
        Map<?, ?> system = (Map<?, ?>) stack.config.exportConfigs().get(SYSTEM_PID);
        assertEquals("broker-1", system.get("chariotServerName"));
        assertFalse(system.containsKey("keyStorePassword"));
    }
}
