/*
 * Each test gets a new H2 store in its own temporary folder, so every test starts with nothing
 * stored. start() builds an EulaService over that store and activates it through UserStack.call.
 * Calling start() a second time over the same open store acts as a restart, so the second instance
 * reads what the first one wrote. read() returns the response's data object as a map with
 * isAccepted and acceptedOn.
 */
package com.valsaria.chariot.eula;

import static com.valsaria.chariot.testutil.UserStack.call;
import static com.valsaria.chariot.testutil.UserStack.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsaria.chariot.eula.impl.EulaService;
import com.valsaria.chariot.persistence.h2.impl.H2PersistenceService;
import com.valsaria.chariot.testutil.TestPersistence;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /eula: not accepted on a fresh store, accepted once with isAccepted=true, and kept across restarts. */
class EulaServiceTest {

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

    /**
     * Binds the store before activate is invoked, which is the order the component runtime uses.
     * Activation gets an empty property map.
     */
    private EulaService start() throws Exception {
        EulaService eula = new EulaService();
        eula.bindIPersistenceService(store);
        call(eula, "activate", new HashMap<>());
        return eula;
    }

    private static Map<?, ?> read(EulaService eula) throws CirrusException {
        // A null id addresses the resource as a whole; the test at the end shows that passing an
        // id is refused.
        return (Map<?, ?>) eula.read(request("/eula", null, null)).getDataObject();
    }

    @Test
    void isAcceptedOnceAndStaysAcceptedAfterRestart() throws Exception {
        EulaService eula = start();
        assertFalse(eula.isEulaAccepted());
        assertEquals(false, read(eula).get("isAccepted"));
        assertNull(read(eula).get("acceptedOn"));

        // Anything but isAccepted=true leaves it unaccepted
        eula.create(request("/eula", null, Map.of("isAccepted", false)));
        assertFalse(eula.isEulaAccepted());
        Map<?, ?> accepted = (Map<?, ?>) eula.create(request("/eula", null, Map.of("isAccepted", true))).getDataObject();
        assertEquals(true, accepted.get("isAccepted"));
        Object acceptedOn = accepted.get("acceptedOn");
        assertNotNull(acceptedOn);
        // The first instance is deactivated before the second one starts, but the store stays
        // open, so the acceptance written above is still there.
        call(eula, "deactivate");

        EulaService restarted = start();
        assertTrue(restarted.isEulaAccepted());
        // The restarted instance returns the same acceptedOn value as the first one, so the time
        // is stored rather than worked out again on each read.
        assertEquals(acceptedOn, read(restarted).get("acceptedOn"));
        // Acceptance can't be taken back
        restarted.create(request("/eula", null, Map.of("isAccepted", false)));
        assertTrue(restarted.isEulaAccepted());
        // A read with an id such as "x" under /eula fails with INVALID_ARGUMENT.
        assertEquals(CirrusErrorCode.INVALID_ARGUMENT,
                assertThrows(CirrusException.class, () -> restarted.read(request("/eula", "x", null))).getCirrusErrorCode());
    }
}
