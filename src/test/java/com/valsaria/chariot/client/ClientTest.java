package com.valsaria.chariot.client;

import static com.valsaria.chariot.testutil.UserStack.call;
import static com.valsaria.chariot.testutil.UserStack.request;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsaria.chariot.api.model.ChariotRequest;
import com.valsaria.chariot.api.model.ChariotResponse;
import com.valsaria.chariot.api.service.IChariotWebSocket;
import com.valsaria.chariot.client.impl.Client;
import com.valsaria.chariot.server.impl.Server;
import com.valsaria.chariot.testutil.TestBroker;
import com.valsaria.chariot.testutil.UserStack;
import com.valsaria.common.util.exception.InvalidArgumentCirrusException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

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
 * The UI's built-in MQTT client (/client) as an admin uses it against a running broker
 * (TestBroker, trial licence, MQTT users checked by the default authn/authz services): a profile is
 * created, connected, subscribed and published on, and the message comes back on the
 * /messagestream WebSocket. Client is joined as SCR joins it (store, permissions and EventAdmin
 * bound, then activate); the socket is handed to addSocket as ChariotWebSocketEndpoint does on open.
 */
class ClientTest {

    @TempDir
    Path dir;
    UserStack app;
    Server broker;
    final Client client = new Client();
    final BlockingQueue<String> stream = new LinkedBlockingQueue<>();
    int port;

    @BeforeEach
    void setUp() throws Exception {
        app = UserStack.asAdmin(dir);
        // The broker user the profiles log in as. Both topic lists are ui/#, covering the topics
        // used below.
        app.addMqttUser("ui", "Ui1!pass", List.of("ui/#"), List.of("ui/#"));
        port = TestBroker.freePort();
        broker = TestBroker.start(app, port, null);

        client.bindIPersistenceService(app.store);
        client.bindIPermissionService(app.permissions);
        client.eventAdmin = app.eventAdmin;
        call(client, "activate", new HashMap<>());
        client.addSocket(new IChariotWebSocket() {
            public String getId() {
                return "ws1";
            }

            public void sendMessage(String message) {
                stream.add(message);
            }

            public String getAlias() {
                return "/messagestream";
            }
        });
    }

    @AfterEach
    void tearDown() throws Exception {
        call(client, "deactivate");
        broker.stop();
        app.close();
    }

    /** POST /client?action=action&serverName=server with body. */
    ChariotResponse action(String action, String server, Map<String, Object> body) throws Exception {
        ChariotRequest post = request("/client", null, body);
        post.getParameters().putAll(Map.of("action", action, "serverName", server));
        return client.action(post);
    }

    void profile(String name, String password) throws Exception {
        // The clientId is derived from the profile name, for example "local-client".
        client.create(request("/client/profiles", null, Map.of("name", name, "address", "127.0.0.1", "port", port,
                "clientId", name + "-client", "username", "ui", "password", password)));
    }

    @Test
    void connectsSubscribesPublishesAndTheMessageComesBackOnTheStream() throws Exception {
        profile("local", "Ui1!pass");
        assertTrue(action("connect", "local", null).isSuccess());
        // Subscribing before publishing lets the broker deliver the following publish back to this
        // client.
        assertTrue(action("subscribe", "local", Map.of("topic", "ui/#", "qos", 1)).isSuccess());
        assertTrue(action("publish", "local", Map.of("topic", "ui/greeting", "qos", 1, "retained", false,
                "payload", "hello")).isSuccess());

        // Delivery goes through the broker on another thread, so this waits up to 10 s instead of
        // reading at once.
        String sent = stream.poll(10, TimeUnit.SECONDS);
        assertNotNull(sent);
        JsonNode message = new ObjectMapper().readTree(sent);
        assertEquals("local", message.get("serverId").asText());
        assertEquals("MESSAGE", message.get("messageType").asText());
        assertEquals("ui/greeting", message.get("message").get("topic").asText());
        // The payload arrives as a base64 JSON string, which binaryValue decodes.
        assertEquals("hello", new String(message.get("message").get("payload").binaryValue(), UTF_8));

        // The broker refuses a wrong password: the connect fails and no client is connected
        profile("wrong", "nope");
        assertFalse(action("connect", "wrong", null).isSuccess());
        Map<?, ?> status = (Map<?, ?>) client.read(request("/client/status", null, null)).getDataObject();
        // Two profiles exist and one is connected. List equality compares boxed types, so
        // clientCount must be an Integer and connectedCount a Long.
        assertEquals(List.of(2, 1L), List.of(status.get("clientCount"), status.get("connectedCount")));
        // GET /client/status/{name}: the one connected client, refused for one that is not connected
        assertNotNull(client.read(request("/client/status", "local", null)).getDataObject());
        assertThrows(InvalidArgumentCirrusException.class, () -> client.read(request("/client/status", "wrong", null)));
    }
}
