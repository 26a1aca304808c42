package com.valsaria.chariot.testutil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * A minimal in-memory ConfigurationAdmin (there is no framework in these tests), with only the
 * calls the components make: getConfiguration, listConfigurations (LDAP filter), and on a
 * Configuration getPid, getProperties (null until the first update, else a copy with service.pid),
 * update and the bundle-location calls. An update is handed on, as SCR does, to the @Modified of
 * the component registered for that PID in {@link #modified}.
 */
public final class TestConfigAdmin {

    /** What SCR does when a component's configuration changes. */
    public interface Modified {
        void apply(Map<String, Object> properties) throws Exception;
    }

    private final Map<String, Hashtable<String, Object>> configs = new HashMap<>();
    public final Map<String, Modified> modified = new HashMap<>();

    /**
     * Any other ConfigurationAdmin call throws UnsupportedOperationException, so a component that
     * starts using one fails at once.
     */
    public final ConfigurationAdmin admin = proxy(ConfigurationAdmin.class, (p, m, a) -> switch (m.getName()) {
        case "getConfiguration" -> configuration((String) a[0]);
        case "listConfigurations" -> list((String) a[0]);
        default -> throw new UnsupportedOperationException(m.getName());
    });

    /**
     * Each call builds a new proxy. They hash alike by pid, but equals is identity, so two
     * Configurations for one pid are unequal.
     */
    private Configuration configuration(String pid) {
        return proxy(Configuration.class, (p, m, a) -> switch (m.getName()) {
            case "getPid", "toString" -> pid;
            case "getProperties" -> properties(pid);
            case "update" -> {
                Dictionary<String, ?> dictionary = (Dictionary<String, ?>) a[0];
                Map<String, Object> props = new HashMap<>();
                // The Dictionary is copied into a Map so that Configuration.update takes the same
                // store-and-notify path as a direct update call.
                Collections.list(dictionary.keys()).forEach(k -> props.put(k, dictionary.get(k)));
                update(pid, props);
                yield null;
            }
            // The change count stays 0 however often the configuration is updated.
            case "getChangeCount" -> 0L;
            case "setBundleLocation", "getBundleLocation" -> null;
            case "hashCode" -> pid.hashCode();
            case "equals" -> p == a[0];
            default -> throw new UnsupportedOperationException(m.getName());
        });
    }

    /** The stored properties of pid (a copy, with service.pid), or null if it was never updated. */
    public synchronized Hashtable<String, Object> properties(String pid) {
        Hashtable<String, Object> props = configs.get(pid);
        return props == null ? null : new Hashtable<>(props);
    }

    /** As Configuration.update: replaces the properties of pid, then calls its component's @Modified. */
    public void update(String pid, Map<String, ?> properties) throws Exception {
        // Hashtable rejects null keys and values, so a property map holding a null throws
        // NullPointerException here.
        Hashtable<String, Object> props = new Hashtable<>(properties);
        props.put("service.pid", pid);
        // Only the store is locked. @Modified runs outside the lock, so component code never runs
        // while other threads' reads are blocked.
        synchronized (this) {
            configs.put(pid, props);
        }
        if (modified.containsKey(pid)) {
            // The component gets its own copy; changing it leaves the stored properties as they
            // are.
            modified.get(pid).apply(new HashMap<>(props));
        }
    }

    private synchronized Configuration[] list(String filter) throws Exception {
        // A null filter matches every stored configuration.
        Filter f = filter == null ? null : FrameworkUtil.createFilter(filter);
        Configuration[] found = configs.entrySet().stream().filter(e -> f == null || f.match(e.getValue()))
                .map(e -> configuration(e.getKey())).toArray(Configuration[]::new);
        // If nothing matches, this returns null rather than an empty array, as
        // ConfigurationAdmin.listConfigurations does.
        return found.length == 0 ? null : found;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        // The proxy implements only the one interface it is given.
        return (T) Proxy.newProxyInstance(TestConfigAdmin.class.getClassLoader(), new Class<?>[] { type }, handler);
    }
}
