package com.valsaria.chariot.testutil;

import com.valsaria.chariot.account.impl.AccountService;
import com.valsaria.chariot.api.model.ChariotRequest;
import com.valsaria.chariot.api.model.auth.TokenCredentials;
import com.valsaria.chariot.persistence.h2.impl.H2PersistenceService;
import com.valsaria.chariot.role.impl.PermissionService;
import com.valsaria.chariot.role.impl.RoleService;
import com.valsaria.chariot.security.impl.AuthSourceManagerService;
import com.valsaria.chariot.security.impl.SecurityService;
import com.valsaria.chariot.session.impl.SessionSettingsService;
import com.valsaria.chariot.user.impl.MqttUserService;
import com.valsaria.chariot.user.impl.UserService;

import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.felix.fileinstall.shaded.util.properties.TypedProperties;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.util.ThreadContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

/**
 * The login and user-management components wired as SCR wires them (references bound, @Activate
 * called with the shipped settings) over a real H2 store, with an EventAdmin that delivers each
 * event at once to the handlers subscribed to its topic (the components' event.topics), plus
 * helpers to build ChariotRequests the way ChariotServlet does and to log in.
 */
public final class UserStack implements AutoCloseable {

    public final H2PersistenceService store;
    public final PermissionService permissions = new PermissionService();
    public final RoleService roles = new RoleService();
    public final AccountService accounts = new AccountService();
    public final UserService users = new UserService();
    public final MqttUserService mqttUsers = new MqttUserService();
    public final SessionSettingsService settings = new SessionSettingsService();
    public final AuthSourceManagerService authSources = new AuthSourceManagerService();
    public final SecurityService security = new SecurityService();
    public final EventAdmin eventAdmin;
    /**
     * Concurrent containers allow subscribe to run while an event is being delivered on another
     * thread.
     */
    private final Map<String, List<EventHandler>> handlers = new ConcurrentHashMap<>();

    public UserStack(Path dir, Map<String, Object> securityConfig) throws Exception {
        // The store is opened first because every component below binds it.
        store = TestPersistence.open(dir);
        // Subscriptions are in place before any component activates, so no event sent during
        // activation or later is missed.
        subscribe(settings, "user/create", "user/delete");
        subscribe(users, "role/delete");
        subscribe(security, "authsource/create", "authsource/update", "authsource/delete");
        // postEvent delivers at once on the calling thread. When a service call returns, the
        // effects of its events are already visible.
        eventAdmin = new EventAdmin() {
            @Override
            public void postEvent(Event event) {
                sendEvent(event);
            }

            @Override
            public void sendEvent(Event event) {
                // Topics must match exactly, with no wildcards. A topic with no subscribers is
                // dropped.
                handlers.getOrDefault(event.getTopic(), List.of()).forEach(h -> h.handleEvent(event));
            }
        };
        // Activation follows the references: roles before users and authSources, which bind it,
        // and security last, after everything it binds.
        roles.bindIPersistenceService(store);
        roles.bindIPermissionService(permissions);
        // The reference is set directly on the field.
        roles.eventAdmin = eventAdmin;
        call(roles, "activate", Map.of());
        accounts.bindIPersistenceService(store);
        accounts.bindIPermissionService(permissions);
        accounts.eventAdmin = eventAdmin;
        call(accounts, "activate", Map.of());
        users.bindIPersistenceService(store);
        users.bindIPermissionService(permissions);
        users.bindIRoleService(roles);
        users.eventAdmin = eventAdmin;
        // Only users and mqttUsers are activated with the shipped settings; the others get an
        // empty map.
        call(users, "activate", cfg("com.valsaria.chariot.user"));
        mqttUsers.bindIPersistenceService(store);
        mqttUsers.bindIPermissionService(permissions);
        mqttUsers.eventAdmin = eventAdmin;
        call(mqttUsers, "activate", cfg("com.valsaria.chariot.mqttuser"));
        settings.bindIPersistenceService(store);
        settings.bindIPermissionService(permissions);
        settings.eventAdmin = eventAdmin;
        call(settings, "activate", Map.of());
        authSources.bindIPersistenceService(store);
        authSources.bindIPermissionService(permissions);
        authSources.bindIRoleService(roles);
        authSources.eventAdmin = eventAdmin;
        call(authSources, "activate", Map.of());
        security.bindIUserService(users);
        security.bindISessionSettingsService(settings);
        security.bindIRoleService(roles);
        security.bindIAuthSourceService(authSources);
        call(security, "activate", securityConfig);
    }

    /** A UserStack with what the Launcher seeds on first start (role admin with *:*, user admin), logged in as admin. */
    public static UserStack asAdmin(Path dir) throws Exception {
        // The security component is activated with no settings.
        UserStack app = new UserStack(dir, Map.of());
        // The body is a mutable copy, since Map.of gives an immutable map and the body is handed
        // to the service.
        app.roles.trustedCreate("ChariotSystem", "admin", new HashMap<>(Map.of("name", "admin", "permissions", List.of("*:*"))));
        app.users.trustedCreate("ChariotSystem", "admin",
                new HashMap<>(Map.of("username", "admin", "password", "Adm1n!", "roles", List.of("admin"))));
        // Later calls on this thread run with admin's *:* permissions.
        app.loginAs("admin", "Adm1n!");
        return app;
    }

    /** An MQTT user with its ACL, stored through MqttUserService as an admin's POST /mqttusers does. */
    public void addMqttUser(String username, String password, List<String> publishTopics, List<String> subscribeTopics)
            throws Exception {
        mqttUsers.trustedCreate("ChariotSystem", username, new HashMap<>(Map.of("username", username, "password",
                password, "acl", Map.of("publishTopics", publishTopics, "subscribeTopics", subscribeTopics))));
    }

    /** Subscribes a handler to eventAdmin's topics, as its component's event.topics property does. */
    public void subscribe(EventHandler handler, String... topics) {
        for (String topic : topics) {
            // Subscribing the same handler twice to a topic means it is called twice for each
            // event.
            handlers.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(handler);
        }
    }

    /**
     * The shipped runtime/load/PID.cfg as ConfigAdmin hands it over, read by FileInstall's own
     * reader: Strings, unless every value in the file is typed (["a","b"] a String[], B"true" a Boolean).
     */
    public static Map<String, Object> cfg(String pid) throws Exception {
        TypedProperties props = new TypedProperties();
        try (Reader in = Files.newBufferedReader(Path.of("runtime/load/" + pid + ".cfg"))) {
            props.load(in);
        }
        Map<String, Object> config = new HashMap<>();
        // Values stay as TypedProperties parsed them: Strings, or typed values where the file
        // types them.
        props.keySet().forEach(k -> config.put(k, props.get(k)));
        return config;
    }

    /** A request as ChariotServlet builds it for servletPath + "/" + id (id may be null). */
    public static ChariotRequest request(String servletPath, String id, Map<String, Object> body) {
        // A non-null id becomes a one-element array. A non-null body becomes a one-element list
        // holding a mutable copy. Null stays null for both.
        return new ChariotRequest(servletPath, id == null ? null : new String[] { id }, new HashMap<>(),
                body == null ? null : new ArrayList<>(List.of(new HashMap<>(body))), List.of(), null, null,
                "127.0.0.1");
    }

    /**
     * POST /login with Basic credentials, ended as ChariotServlet ends every request (cleanup);
     * returns the response body (access_token, token_type, expires_in).
     */
    public Map<?, ?> login(String username, String password) throws Exception {
        // The Basic credential is the Base64 of the UTF-8 bytes of "username:password".
        String basic = Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        ChariotRequest login = new ChariotRequest("/login", null, new HashMap<>(), null, List.of(), "Basic " + basic,
                null, "127.0.0.1");
        try {
            return (Map<?, ?>) security.create(login).getDataObject();
        } finally {
            // Cleanup runs even when the login is refused.
            security.cleanup();
        }
    }

    /** Logs in and binds the session's subject to this thread, as the servlet context does per request. */
    public String loginAs(String username, String password) throws Exception {
        // A response without access_token gives a null token, and authenticating with it is left
        // to SecurityService.
        String token = (String) login(username, password).get("access_token");
        // The subject is bound to this thread only. Calls from other threads run without it.
        security.authenticate(new TokenCredentials(token));
        return token;
    }

    /**
     * Same lookup rules as TestPersistence.call: declared methods only, first match by name and
     * argument count.
     */
    public static void call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                method.invoke(target, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Override
    public void close() throws Exception {
        // Security is deactivated first. Then the global SecurityManager and this thread's Shiro
        // state are cleared, so the next test starts clean. The store closes last, since the
        // components use it until then. The cast requires a DefaultSecurityManager to be
        // installed.
        call(security, "deactivate");
        ((DefaultSecurityManager) SecurityUtils.getSecurityManager()).destroy();
        SecurityUtils.setSecurityManager(null);
        ThreadContext.remove();
        TestPersistence.close(store);
    }
}
