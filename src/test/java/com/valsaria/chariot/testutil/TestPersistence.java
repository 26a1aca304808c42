package com.valsaria.chariot.testutil;

import com.valsaria.chariot.persistence.h2.impl.H2PersistenceService;
import com.valsaria.chariot.persistence.h2.impl.H2Server;

import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A real H2PersistenceService as SCR sets it up: @Activate with the shipped
 * runtime/load/com.valsaria.chariot.persistence.h2-INSTANCE.cfg, its folder and key store moved
 * to dir/INSTANCE. Pair every open with close (it stops the shared H2 TCP server when the last
 * instance of that name goes).
 */
public final class TestPersistence {

    static {
        // H2Server's TCP server (port 9092, fixed in code) would otherwise listen on every interface.
        System.setProperty("h2.bindAddress", "127.0.0.1");
    }

    private TestPersistence() {
    }

    public static H2PersistenceService open(Path dir) throws Exception {
        return open(dir, "default");
    }

    public static H2PersistenceService open(Path dir, String instance) throws Exception {
        return open(dir, instance, Map.of());
    }

    /** With settings that replace the shipped ones. */
    public static H2PersistenceService open(Path dir, String instance, Map<String, Object> settings) throws Exception {
        Properties cfg = new Properties();
        // The path is relative, so tests must run from the directory that holds runtime/load. A
        // missing instance file throws NoSuchFileException.
        try (Reader in = Files.newBufferedReader(Path.of("runtime/load/com.valsaria.chariot.persistence.h2-" + instance + ".cfg"))) {
            cfg.load(in);
        }
        Map<String, Object> config = new HashMap<>();
        cfg.forEach((key, value) -> config.put((String) key, value));
        // Each instance gets its own subfolder of dir, so two instances never share database
        // files.
        config.put("folder", dir.resolve(instance).toString());
        config.put("keyManagerKeyStoreFile", dir.resolve(instance).resolve("keys.pkcs12").toString());
        // Caller settings go in last, so they override both the shipped values and the moved
        // folder and key store.
        config.putAll(settings);
        // Port 9092 can't be chosen (H2Server and H2's client default); while another process holds
        // it the service starts without a database, so wait (bounded) for the port.
        long deadline = System.currentTimeMillis() + 180_000;
        // Each attempt builds a fresh service. At 200 ms between tries, the 180 s limit allows
        // about 900 attempts.
        while (true) {
            H2PersistenceService service = new H2PersistenceService();
            call(service, "activate", config);
            // H2Server is one shared instance; it is running only if this activation got the port.
            if (H2Server.getInstance().isRunning()) {
                return service;
            }
            // The failed service is deactivated before the next try, so no half-started instances
            // pile up.
            close(service);
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("H2 TCP port 9092 stayed busy");
            }
            Thread.sleep(200);
        }
    }

    public static void close(H2PersistenceService service) throws Exception {
        // Null is accepted, so cleanup code may close a service that never opened.
        if (service != null) {
            call(service, "deactivate");
        }
    }

    /**
     * Only methods declared on the target's own class are searched. The first one with that name
     * and argument count is used. An exception thrown inside arrives wrapped in
     * InvocationTargetException.
     */
    private static void call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                method.invoke(target, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }
}
