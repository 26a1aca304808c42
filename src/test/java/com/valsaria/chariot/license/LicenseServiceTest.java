package com.valsaria.chariot.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valsaria.chariot.license.impl.LicenseService;
import com.valsaria.chariot.persistence.h2.impl.H2PersistenceService;
import com.valsaria.chariot.role.impl.PermissionService;
import com.valsaria.chariot.testutil.SystemStack;
import com.valsaria.chariot.testutil.TestPersistence;
import com.valsaria.chariot.testutil.TrialLicense;
import com.valsaria.chariot.testutil.UserStack;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * LicenseService as SCR starts it here (references bound, billing from TrialLicense, @Activate with
 * the defaults): without conf/license.enc its activation fails, so SCR hands out neither its
 * /license/* handler (start-trial-timer, stop-trial-timer) nor the listener registration.
 */
class LicenseServiceTest {

    @TempDir
    Path dir;
    H2PersistenceService store;

    @BeforeEach
    void open() throws Exception {
        store = TestPersistence.open(dir);
    }

    @AfterEach
    void close() throws Exception {
        TestPersistence.close(store);
    }

    @Test
    void activationFailsWithoutTheLicenceSettings() {
        assertFalse(new File("conf/license.enc").exists());
        LicenseService license = new LicenseService();
        license.bindIPersistenceService(store);
        license.bindIPermissionService(new PermissionService());
        license.bindIStripeService(new TrialLicense());
        InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> UserStack.call(license,
                "activate", SystemStack.configType(LicenseServiceConfiguration.class, Map.of())));
        assertEquals("Missing License configuration file", e.getCause().getMessage());
    }
}
