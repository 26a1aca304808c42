/*
 * An end-to-end test: a JDK keytool run makes a key pair, the pair is uploaded, SSL setup runs,
 * and a Paho client then has to complete a TLS round trip. The steps must come in order. Setup is
 * refused until privateKey and certificate are uploaded, and the broker starts with only a secure
 * listener before any key store exists, so only the setup's post-commit action brings that
 * listener up. The AfterEach stops the broker, closes the stack, and puts back the JVM default
 * SSLContext captured before anything else ran.
 */
package com.valsaria.chariot.system;

import static com.valsaria.chariot.testutil.SystemStack.multipart;
import static com.valsaria.chariot.testutil.SystemStack.part;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsaria.chariot.api.model.ChariotRequest;
import com.valsaria.chariot.server.embedded.EmbeddedServer;
import com.valsaria.chariot.server.impl.DefaultAuthenticationService;
import com.valsaria.chariot.server.impl.DefaultAuthorizationService;
import com.valsaria.chariot.server.impl.Server;
import com.valsaria.chariot.server.model.ServerListenerStatus;
import com.valsaria.chariot.testutil.SystemStack;
import com.valsaria.chariot.testutil.TestBroker;
import com.valsaria.chariot.testutil.TrialLicense;
import com.valsaria.chariot.testutil.UserStack;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MQTT over TLS as a new user sets it up: SystemStack's SystemService with the shipped system
 * settings (its key store moved into the test's folder), POST /upload of privateKey and
 * certificate, POST /system/ssl?action=setup and its post-commit action as ChariotServlet runs it.
 * The broker is made as a library caller makes it (EmbeddedServer.create, MQTT users checked by the
 * default services), with that SystemService bound through Server.bindISystemService and the
 * running trial handed in; a Paho client trusting only the uploaded certificate then publishes and
 * subscribes on its TLS listener.
 */
class TlsSetupTest {

    /**
     * Holds the keytool output, the rebased key store file and the upload folder.
     */
    @TempDir
    Path dir;
    SystemStack stack;
    Server server;
    /**
     * Captured first in the test so close can restore it even if a later step fails.
     */
    SSLContext jvmDefault;

    @AfterEach
    void close() throws Exception {
        // The broker stops before the stack whose users and SystemService it was bound to; each is
        // null if the test failed before making it.
        if (server != null) {
            server.stop();
        }
        if (stack != null) {
            stack.close();
        }
        if (jvmDefault != null) {
            SSLContext.setDefault(jvmDefault); // SystemService sets its context as the JVM's default
        }
    }

    /**
     * Encodes DER as PEM with 64-character lines. For example, 800 DER bytes give 1068 base64
     * characters, which is 16 full lines plus one line of 44. US_ASCII is enough because headers
     * and base64 are plain ASCII.
     */
    private static byte[] pem(String type, byte[] der) {
        String base64 = Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der);
        return ("-----BEGIN " + type + "-----\n" + base64 + "\n-----END " + type + "-----\n").getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    void uploadedKeyAndCertificateServeMqttOverTls() throws Exception {
        jvmDefault = SSLContext.getDefault();
        // The key and a self-signed certificate for 127.0.0.1, made by the JDK's keytool
        Path made = dir.resolve("made.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "server", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", made.toString(),
                "-storepass", "made-pw").inheritIO().start();
        // && makes exitValue run only after the process has finished; a timeout or a non-zero exit
        // fails with the message.
        assertTrue(keytool.waitFor(60, TimeUnit.SECONDS) && keytool.exitValue() == 0, "keytool failed");
        KeyStore madeStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(made)) {
            madeStore.load(in, "made-pw".toCharArray());
        }
        // The same certificate is uploaded and is also the client's only trust anchor.
        Certificate certificate = madeStore.getCertificate("server");

        // The shipped system settings name a relative keyStoreFile; it is resolved against dir so
        // the test never writes into the working directory.
        Map<String, Object> settings = UserStack.cfg(SystemStack.SYSTEM_PID);
        Path keyStoreFile = dir.resolve((String) settings.get("keyStoreFile"));
        Files.createDirectories(keyStoreFile.getParent()); // in the program, H2 has made data/ by then
        settings.put("keyStoreFile", keyStoreFile.toString());
        stack = new SystemStack(dir, settings);
        // The parameters are in a mutable HashMap; this request is sent twice, once before upload
        // and once after.
        ChariotRequest setup = new ChariotRequest("/system", new String[] { "ssl" },
                new HashMap<>(Map.of(ChariotRequest.PARAM_ACTION, "setup")), null, List.of(), null, null, "127.0.0.1");
        // With nothing uploaded yet, setup is refused with NOT_FOUND.
        assertEquals(CirrusErrorCode.NOT_FOUND, assertThrows(CirrusException.class, () -> stack.system.action(setup)).getCirrusErrorCode());

        // The user "meter" gets "tls/#" in both ACL lists, so the client can publish and subscribe
        // on tls/temp.
        stack.app.addMqttUser("meter", "pw", List.of("tls/#"), List.of("tls/#"));
        DefaultAuthenticationService authn = new DefaultAuthenticationService();
        authn.bindIMqttUserService(stack.app.mqttUsers);
        DefaultAuthorizationService authz = new DefaultAuthorizationService();
        authz.bindIMqttUserService(stack.app.mqttUsers);
        // Wired as TestBroker.start does it for a UserStack, but set up by hand so the plain
        // listener and WebSocket are off and only the secure port is on.
        server = (Server) EmbeddedServer.create(authn, authz);
        server.bindILicenseService(new TrialLicense());
        // The SystemService is bound before setup and start so the broker can draw its TLS
        // material from it after the restart.
        server.bindISystemService(stack.system);
        int tlsPort = TestBroker.freePort();
        server.setup(Map.of("bindAddress", "127.0.0.1", "enableNonSecure", false, "webSocketEnable", false,
                "enableSecure", true, "securePort", tlsPort));
        // Starts with no key store yet; the secure listener is checked only after the post-commit
        // action below.
        server.start();

        stack.uploads.create(multipart("/upload", null,
                part("privateKey", "server.key", pem("PRIVATE KEY", madeStore.getKey("server", "made-pw".toCharArray()).getEncoded())),
                part("certificate", "server.pem", pem("CERTIFICATE", certificate.getEncoded()))));
        // The setup answers once the key store is written; the broker restarts in its post-commit action
        stack.system.action(setup).getPostCommitAction().run();
        // The post-commit action's restart has brought the secure listener to RUNNING.
        assertEquals(ServerListenerStatus.RUNNING, server.getServerStatus().getSecureListenerStatus());
        assertTrue(((SslStatus) stack.system.read(new ChariotRequest("/system", new String[] { "ssl" }, Map.of(), null,
                List.of(), null, null, "127.0.0.1")).getDataObject()).isSslSetup());
        // After setup the uploaded privateKey is no longer registered.
        assertNull(stack.uploads.getUploadedFile("privateKey"));

        KeyStore trust = KeyStore.getInstance("PKCS12");
        // load(null, null) initialises an empty key store, which setCertificateEntry needs before
        // use.
        trust.load(null, null);
        trust.setCertificateEntry("uploaded", certificate);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trust);
        // No key managers are given, so the client presents no certificate and only authenticates
        // with the MQTT user and password.
        SSLContext tls = SSLContext.getInstance("TLSv1.2");
        tls.init(null, trustManagers.getTrustManagers(), null);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("meter");
        options.setPassword("pw".toCharArray());
        options.setSocketFactory(tls.getSocketFactory());
        MqttClient client = new MqttClient("ssl://127.0.0.1:" + tlsPort, "tls-client", new MemoryPersistence());
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        try {
            client.connect(options);
            // The callback runs on Paho's thread; the queue hands each message over to the test
            // thread.
            client.subscribe("tls/#", 1, (topic, message) -> received.add(topic + " " + new String(message.getPayload(), StandardCharsets.UTF_8)));
            client.publish("tls/temp", "21.5".getBytes(StandardCharsets.UTF_8), 1, false);
            // poll waits up to 10 seconds and returns null on timeout, which then fails the
            // equality.
            assertEquals("tls/temp 21.5", received.poll(10, TimeUnit.SECONDS));
            client.disconnect();
        } finally {
            // In finally, so the client is released even when connect or an assertion fails.
            client.close();
        }
    }
}
