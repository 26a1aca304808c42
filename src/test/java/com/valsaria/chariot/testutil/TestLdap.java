package com.valsaria.chariot.testutil;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;

/**
 * A real LDAP directory in memory on 127.0.0.1 (free port): base dc=example,dc=com, system account
 * cn=admin,dc=example,dc=com / "secret", schema checking off so any object class or attribute
 * (e.g. the cls-* MQTT ACL attributes) can be stored. Stop it with shutDown(true).
 */
public final class TestLdap {

    public static final String BASE = "dc=example,dc=com";
    public static final String ADMIN = "cn=admin," + BASE;
    public static final String ADMIN_PASSWORD = "secret";

    private TestLdap() {
    }

    /** Starts the directory; each entry is one LDIF record given as its lines. */
    public static InMemoryDirectoryServer start(String[]... entries) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        config.addAdditionalBindCredentials(ADMIN, ADMIN_PASSWORD);
        // A null schema turns off schema checking, so entries with any object class or attribute
        // are accepted.
        config.setSchema(null);
        config.setListenerConfigs(
                InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        // The base entry goes in first, because LDAP refuses an entry whose parent does not exist
        // yet.
        server.add("dn: " + BASE, "objectClass: domain", "dc: example");
        for (String[] entry : entries) {
            server.add(entry);
        }
        // Listening starts only after every entry is added, so no client ever sees a partly filled
        // directory.
        server.startListening();
        return server;
    }
}
