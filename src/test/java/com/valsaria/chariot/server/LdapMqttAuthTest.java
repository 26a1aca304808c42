/*
 * Exercises LDAP-backed MQTT login and topic checks against an in-memory directory, asking the
 * auth manager directly rather than going through a broker. setUp starts the directory with the
 * ou=mqtt branch: dev1, with one publish filter and two subscribe filters, and mute, with a
 * password but no filters. It then registers the MQTT-user services and the LDAP service with the
 * manager under their class names. Tests call configure to switch LDAP on and connects to validate
 * a password, then ask doWriteCheck and doReadCheck about topics. The callback installed in
 * startLdapAuth records credential changes in told.
 */
package com.valsaria.chariot.server;

import static com.valsaria.chariot.testutil.UserStack.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.valsaria.chariot.api.service.IAuthenticationCallback;
import com.valsaria.chariot.mqtt.control.SubscribeReturnCode;
import com.valsaria.chariot.mqtt.control.SubscribeTopicFilter;
import com.valsaria.chariot.server.impl.DefaultAuthenticationService;
import com.valsaria.chariot.server.impl.DefaultAuthorizationService;
import com.valsaria.chariot.server.impl.LdapAuthService;
import com.valsaria.chariot.server.impl.MqttAuthServiceManager;
import com.valsaria.chariot.testutil.TestLdap;
import com.valsaria.chariot.testutil.UserStack;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * /mqttauth/ldap: an admin points LdapAuthService at the directory, and MQTT clients are then
 * authenticated and authorized through MqttAuthServiceManager as Server binds it (the default
 * MQTT-user services beside the LDAP one), from the ACL cache that the service keeps in step with
 * the directory.
 */
class LdapMqttAuthTest {

    /**
     * MQTT is the search base given to the service. DEV1 is the full DN used to modify and delete
     * dev1.
     */
    static final String MQTT = "ou=mqtt," + TestLdap.BASE;
    static final String DEV1 = "uid=dev1," + MQTT;

    @TempDir
    Path dir;
    InMemoryDirectoryServer ldap;
    UserStack app;
    LdapAuthService ldapAuth;
    final MqttAuthServiceManager manager = new MqttAuthServiceManager();
    /**
     * Receives "updated username" and "deleted username" from the service's callback.
     */
    final BlockingQueue<String> told = new LinkedBlockingQueue<>();

    @BeforeEach
    void setUp() throws Exception {
        ldap = TestLdap.start(new String[] { "dn: " + MQTT, "objectClass: organizationalUnit", "ou: mqtt" },
                new String[] { "dn: " + DEV1, "objectClass: cls-mqttCredential", "uid: dev1", "userPassword: pw1",
                        "cls-pubTopicFilter: sensors/dev1/#", "cls-subTopicFilter: cmd/dev1/+",
                        "cls-subTopicFilter: broadcast/#" },
                new String[] { "dn: uid=mute," + MQTT, "objectClass: cls-mqttCredential", "uid: mute",
                        "userPassword: pw2" });
        app = UserStack.asAdmin(dir);
        DefaultAuthenticationService mqttUserAuthn = new DefaultAuthenticationService();
        mqttUserAuthn.bindIMqttUserService(app.mqttUsers);
        manager.registerIAuthenticationService(DefaultAuthenticationService.class.getName(), mqttUserAuthn);
        DefaultAuthorizationService mqttUserAuthz = new DefaultAuthorizationService();
        mqttUserAuthz.bindIMqttUserService(app.mqttUsers);
        manager.registerIAuthorizationService(DefaultAuthorizationService.class.getName(), mqttUserAuthz);
        ldapAuth = startLdapAuth();
    }

    @AfterEach
    void tearDown() throws Exception {
        // The service is deactivated before the store and the directory it uses are closed.
        UserStack.call(ldapAuth, "deactivate");
        app.close();
        ldap.shutDown(true);
    }

    /** LdapAuthService activated as SCR does and bound to the manager as Server binds it. */
    LdapAuthService startLdapAuth() throws Exception {
        LdapAuthService service = new LdapAuthService();
        service.bindIPersistenceService(app.store);
        // Activated with an empty config, so LDAP stays off until configure stores settings.
        UserStack.call(service, "activate", Map.of());
        service.setCallback(new IAuthenticationCallback() {
            public void credentialsUpdated(String username) {
                told.add("updated " + username);
            }

            public void credentialsDeleted(String username) {
                told.add("deleted " + username);
            }
        });
        // The same object is registered for both authentication and authorization.
        manager.registerIAuthenticationService(LdapAuthService.class.getName(), service);
        manager.registerIAuthorizationService(LdapAuthService.class.getName(), service);
        return service;
    }

    /** PUT /mqttauth/ldap as the admin sends it. */
    void configure(long aclCheckInterval) throws Exception {
        // The body is a mutable map so that the long aclCheckInterval can be added after building
        // it. The port is sent as a string.
        Map<String, Object> body = new HashMap<>(Map.of("enabled", true, "sourceType", "ldap", "host", "127.0.0.1",
                "port", String.valueOf(ldap.getListenPort()), "sysUsername", TestLdap.ADMIN, "sysPassword",
                TestLdap.ADMIN_PASSWORD, "usernameAttributeName", "uid", "baseDn", MQTT));
        body.put("aclCheckInterval", aclCheckInterval);
        ldapAuth.update(request("/mqttauth/ldap", null, body));
    }

    boolean connects(String username, String password) {
        // The client id is built from the username, and the password is passed as UTF-8 bytes.
        return manager.validate("client-" + username, username, password.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void directoryUsersConnectAndPublishAndSubscribeWithinTheirLdapAcl() throws Exception {
        assertFalse(connects("dev1", "pw1")); // LDAP auth is off until configured
        configure(60_000);

        assertTrue(connects("dev1", "pw1"));
        assertTrue(manager.doWriteCheck("c1", "dev1", "sensors/dev1/temp"));
        assertFalse(manager.doWriteCheck("c1", "dev1", "sensors/dev2/temp"));
        // cmd/dev1/reset matches cmd/dev1/+ and is granted QoS 1. cmd/# is wider than every filter
        // dev1 has, so it fails. broadcast/all matches broadcast/# and gets QoS 2.
        assertEquals(List.of(SubscribeReturnCode.QoS_1, SubscribeReturnCode.Failure, SubscribeReturnCode.QoS_2),
                manager.doReadCheck("c1", "dev1", List.of(new SubscribeTopicFilter("cmd/dev1/reset", 1),
                        new SubscribeTopicFilter("cmd/#", 1), new SubscribeTopicFilter("broadcast/all", 2))));
        // An MQTT user of the program is still held to its own ACL
        app.addMqttUser("meter", "pw", List.of(), List.of("cmd/meter"));
        // meter's own list holds only cmd/meter. cmd/dev1/reset, which is granted to dev1 above,
        // is therefore refused for meter.
        assertEquals(List.of(SubscribeReturnCode.QoS_0, SubscribeReturnCode.Failure), manager.doReadCheck("c3", "meter",
                List.of(new SubscribeTopicFilter("cmd/meter", 0), new SubscribeTopicFilter("cmd/dev1/reset", 0))));

        // The checks are answered from the ACL cached at connect, even with the directory gone
        ldap.shutDown(true);
        assertTrue(manager.doWriteCheck("c1", "dev1", "sensors/dev1/temp"));
    }

    @Test
    void wrongOrMissingPasswordsUnknownUsersAndUsersWithoutAclGetNothing() throws Exception {
        configure(60_000);
        // An empty password is refused too.
        assertFalse(connects("dev1", "wrong"));
        assertFalse(connects("dev1", ""));
        assertFalse(connects("ghost", "pw1"));
        assertFalse(manager.doWriteCheck("c1", "dev1", "sensors/dev1/temp")); // never validated, nothing cached

        assertTrue(connects("mute", "pw2"));
        // mute authenticates but has no cls-pubTopicFilter, so its write check is false.
        assertFalse(manager.doWriteCheck("c2", "mute", "sensors/dev1/temp"));
        // No service decides for a user without an ACL: the broker refuses every filter (PacketHandler)
        assertEquals(List.of(), manager.doReadCheck("c2", "mute", List.of(new SubscribeTopicFilter("broadcast/all", 0))));
    }

    @Test
    void cachedAclFollowsTheDirectoryAtEachCheckInterval() throws Exception {
        // A 100 ms interval lets directory changes show up well within the 10-second polls below.
        configure(100);
        // The monitor takes the stored interval when the component (re)starts
        UserStack.call(ldapAuth, "deactivate");
        ldapAuth = startLdapAuth();
        // dev1 is validated again, this time against the newly started instance, before its ACL is
        // checked.
        assertTrue(connects("dev1", "pw1"));

        // REPLACE swaps dev1's publish filter for alerts/dev1. The next check pass reports the
        // change through credentialsUpdated.
        ldap.modify(DEV1, new Modification(ModificationType.REPLACE, "cls-pubTopicFilter", "alerts/dev1"));
        assertEquals("updated dev1", told.poll(10, TimeUnit.SECONDS));
        assertTrue(manager.doWriteCheck("c1", "dev1", "alerts/dev1"));
        // The cached ACL now holds only the new filter, so the old sensors topic fails.
        assertFalse(manager.doWriteCheck("c1", "dev1", "sensors/dev1/temp"));

        ldap.delete(DEV1);
        // After the entry is deleted, credentialsDeleted fires and even alerts/dev1 is refused.
        assertEquals("deleted dev1", told.poll(10, TimeUnit.SECONDS));
        assertFalse(manager.doWriteCheck("c1", "dev1", "alerts/dev1"));
    }
}
