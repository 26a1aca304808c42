/*
 * Tests LicenseService when no licence file exists under the working directory. Activation is
 * invoked through UserStack.call, so its failure arrives as an InvocationTargetException whose
 * cause holds the message. The same instance is then used anyway. A listener registered afterwards
 * gets the current state back from registerListener and is told of later changes. Three /license
 * actions then start the trial timer, start it again and stop it.
 */
package com.valsaria.chariot.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsaria.chariot.api.model.ChariotRequest;
import com.valsaria.chariot.api.model.license.ILicenseStateChangeListener;
import com.valsaria.chariot.api.model.license.LicenseState;
import com.valsaria.chariot.api.model.license.State;
import com.valsaria.chariot.api.model.license.UsageMeterInfo;
import com.valsaria.chariot.license.impl.LicenseService;
import com.valsaria.chariot.testutil.SystemStack;
import com.valsaria.chariot.testutil.TrialLicense;
import com.valsaria.chariot.testutil.UserStack;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * LicenseService without conf/license.enc: its activation fails (the licence check stays in force),
 * and behind that check its /license request handler's trial actions tell the registered listeners
 * that a trial runs (start-trial-timer) and that it stopped (stop-trial-timer). References bound
 * as SCR binds them (store, permissions, billing answering unpaid), the admin logged in.
 */
class LicenseServiceTest {

    @TempDir
    Path dir;
    UserStack app;

    @BeforeEach
    void open() throws Exception {
        app = UserStack.asAdmin(dir);
    }

    @AfterEach
    void close() throws Exception {
        app.close();
    }

    @Test
    void trialActionsTellListenersWhileActivationFailsWithoutTheLicenceSettings() throws Exception {
        // Checks the premise first, because the path is resolved against the working directory and
        // a file left there would make this a different case.
        assertFalse(new File("conf/license.enc").exists());
        LicenseService license = new LicenseService();
        license.bindIPersistenceService(app.store);
        license.bindIPermissionService(app.permissions);
        license.bindIStripeService(new TrialLicense());
        // call invokes activate by reflection, which is why the failure inside activate surfaces
        // wrapped in InvocationTargetException.
        InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> UserStack.call(license,
                "activate", SystemStack.configType(LicenseServiceConfiguration.class, Map.of())));
        assertEquals("Missing License configuration file", e.getCause().getMessage());

        List<LicenseState> told = new CopyOnWriteArrayList<>();
        // The state returned at registration is not added to told; told holds only notifications
        // that arrive later.
        LicenseState first = license.registerListener(new ILicenseStateChangeListener() {
            public void licenseStateChanged(LicenseState state) {
                told.add(state);
            }

            public String getListenerId() {
                return "mqtt-server";
            }

            public boolean requiresSupport() {
                return true;
            }

            public UsageMeterInfo getMeterInfo() {
                return null;
            }
        });
        assertFalse(first.isTrialRunning());

        license.action(action("start-trial-timer"));
        license.action(action("start-trial-timer")); // already running: listeners are not told again
        license.action(action("stop-trial-timer"));
        // Two notifications come from the three actions: one from the first start and one from the
        // stop.
        assertEquals(2, told.size());
        assertTrue(told.get(0).isTrialRunning());
        assertFalse(told.get(1).isTrialRunning());
        // After the stop, the state reported is INACTIVE.
        assertEquals(State.INACTIVE, told.get(1).getState());
    }

    /**
     * Puts the action into the request's parameter map under PARAM_ACTION, which relies on that
     * map accepting put.
     */
    private static ChariotRequest action(String action) {
        ChariotRequest request = UserStack.request("/license", null, null);
        request.getParameters().put(ChariotRequest.PARAM_ACTION, action);
        return request;
    }
}
