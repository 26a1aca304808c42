/*
 * Runs a BridgeClientManager against FarBroker, a fake remote MQTT server on a loopback socket,
 * and checks what crosses the link in each direction. setUp wires the bridge configuration service
 * and the manager to the test's UserStack. It also gives the manager a PublishHandler and a
 * listener manager whose proxy listener records inbound publishes in home, and then starts it.
 * Each test creates a bridge through the create call and reads FarBroker's seen queue in order, so
 * packet order on the wire matters except where next(count) gathers a set. tearDown shuts the
 * bridge down before closing the far socket.
 */
package com.valsaria.chariot.server;

import static com.valsaria.chariot.testutil.UserStack.request;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valsaria.chariot.mqtt.control.ControlPacketTypeFlags;
import com.valsaria.chariot.mqtt.control.Publish;
import com.valsaria.chariot.mqtt.model.InternalMessage;
import com.valsaria.chariot.mqtt.model.MessageContext;
import com.valsaria.chariot.mqtt.model.PublishContext;
import com.valsaria.chariot.server.bridge.BridgeClientManager;
import com.valsaria.chariot.server.bridge.BridgeClientService;
import com.valsaria.chariot.server.core.PublishHandler;
import com.valsaria.chariot.server.impl.DefaultSubscriptionManager;
import com.valsaria.chariot.server.impl.ServerListenerManager;
import com.valsaria.chariot.server.impl.ServerStatsTracker;
import com.valsaria.chariot.testutil.UserStack;
import com.valsaria.common.util.exception.CirrusException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * /bridgeclients: an admin's bridge config reaches BridgeClientManager through the
 * bridgeclient/* events; its BridgeClient connects to the far broker, subscribes there to
 * subTopics (bringing those messages home) and forwards local messages on pubTopics. The far
 * broker is a loopback socket that speaks just enough MQTT 3.1.1 (no mosquitto needed).
 */
class BridgeClientTest {

    @TempDir
    Path dir;
    UserStack app;
    FarBroker far;
    final BridgeClientService bridges = new BridgeClientService();
    final BridgeClientManager manager = new BridgeClientManager();
    final DefaultSubscriptionManager subscriptions = new DefaultSubscriptionManager();
    final BlockingQueue<String> home = new LinkedBlockingQueue<>();

    @BeforeEach
    void setUp() throws Exception {
        far = new FarBroker();
        app = UserStack.asAdmin(dir);
        bridges.bindIPersistenceService(app.store);
        bridges.bindIPermissionService(app.permissions);
        bridges.eventAdmin = app.eventAdmin;
        // UserStack.call runs the named lifecycle method. The configuration service gets an empty
        // config map, while the manager's activate takes a single null argument.
        UserStack.call(bridges, "activate", Map.of());
        manager.bindIBridgeClientService(bridges);
        manager.bindISubscriptionManager(subscriptions);
        UserStack.call(manager, "activate", (Object) null);
        // Bridge configs reach the manager only through these event topics, so this subscription
        // has to be in place before any addBridge call.
        app.subscribe(manager, "bridgeclient/create", "bridgeclient/update", "bridgeclient/delete");
        // What Server does at start: the broker's publish path and listeners, then startup
        manager.setPublishHandler(new PublishHandler(null, null, null, subscriptions, manager, new ServerStatsTracker()));
        ServerListenerManager listeners = new ServerListenerManager();
        // A dynamic proxy stands in for IServerListener. Every method returns null except getId,
        // which answers "test".
        listeners.addListener((IServerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IServerListener.class }, (p, m, a) -> {
                    // Only the five-argument notifyInboundPublish is recorded, as "topic payload
                    // from clientId": argument 0 is the ClientInfo, 1 the topic and 3 the payload
                    // bytes, so a message brought home shows the bridge's clientId.
                    if (m.getName().equals("notifyInboundPublish") && a.length == 5) {
                        home.add(a[1] + " " + new String((byte[]) a[3], UTF_8) + " from " + ((ClientInfo) a[0]).getClientId());
                    }
                    return m.getName().equals("getId") ? "test" : null;
                }));
        manager.setServerListenerManager(listeners);
        manager.startup();
    }

    @AfterEach
    void tearDown() throws Exception {
        // The bridge is stopped and deactivated first, so its link is closed from the client side
        // before the far server socket goes away.
        manager.shutdown();
        UserStack.call(manager, "deactivate");
        far.close();
        app.close();
    }

    void addBridge(Map<String, Object> config) throws CirrusException {
        // The config is copied into a HashMap, so the service receives a modifiable map rather
        // than the immutable Map.of one.
        bridges.create(request("/bridgeclients", null, new HashMap<>(config)));
    }

    void publishLocally(String topic, String payload) {
        // Each call is a QoS 0, non-retained publish. The PublishContext names the sender
        // local-client, which is distinct from the bridge's clientId bridge-1.
        manager.publish(topic, 0, payload.getBytes(UTF_8), false, new PublishContext("LOCAL_PUB", "local-client"));
    }

    @Test
    void bridgeSubscribesFarSideToSubTopicsAndForwardsOnlyPubTopics() throws Exception {
        // subTopics is a comma list with an optional :qos suffix. Here in/# is subscribed at 1,
        // and cmd/+, which has no suffix, at 2, as the SUB entries expected below show.
        addBridge(Map.of("name", "far", "address", "127.0.0.1", "port", far.port(), "clientId", "bridge-1",
                "subTopics", "in/#:1,cmd/+", "pubTopics", "out/#,in/#"));
        assertEquals("CONNECT", far.next());
        // next(2) gathers the entries into a set, so the two SUBSCRIBE filters may arrive in
        // either order.
        assertEquals(Set.of("SUB in/# 1", "SUB cmd/+ 2"), far.next(2));

        // elsewhere/a matches neither out/# nor in/#, so nothing is sent for it and the next entry
        // seen must be out/a.
        publishLocally("elsewhere/a", "no");
        publishLocally("out/a", "yes");
        assertEquals("PUB out/a yes", far.next());

        far.send("in/x", "hello");
        // The far side's message comes home through notifyInboundPublish, tagged with the bridge's
        // clientId bridge-1.
        assertEquals("in/x hello from bridge-1", home.poll(10, TimeUnit.SECONDS));
        // in/# is also a pubTopic, yet what came from this bridge is not sent back to it
        publishLocally("out/b", "next");
        // Had in/x been echoed back to the far side, this next() would return PUB in/x hello
        // instead of out/b.
        assertEquals("PUB out/b next", far.next());
    }

    @Test
    void bridgeWithoutHostGoesToLocalhostAndOneWithoutNameIsRefused() throws Exception {
        // A config without a name makes create throw CirrusException, and no CONNECT reaches the
        // far side for it.
        assertThrows(CirrusException.class, () -> addBridge(Map.of("address", "127.0.0.1", "port", far.port())));
        // (subTopics given: left out, the bridge SUBSCRIBEs to an empty topic filter; reported)
        addBridge(Map.of("name", "nohost", "port", far.port(), "subTopics", "in/#", "pubTopics", "out/#"));
        assertEquals("CONNECT", far.next());
        assertEquals("SUB in/# 2", far.next());
        publishLocally("out/a", "yes");
        assertEquals("PUB out/a yes", far.next());
    }

    @Test
    void bridgeReconnectsAfterTheFarSideDropsAndFollowsUpdatesAndDelete() throws Exception {
        // Both messages are retained before the bridge exists. On every connect the bridge sends
        // out/kept, while elsewhere/kept matches no pubTopic and is never seen by the far side.
        retain("out/kept", "r1");
        retain("elsewhere/kept", "r2");
        addBridge(Map.of("name", "far", "address", "127.0.0.1", "port", far.port(), "clientId", "bridge-1",
                "subTopics", "in/#", "pubTopics", "out/#"));
        assertEquals("CONNECT", far.next());
        assertEquals(Set.of("SUB in/# 2", "PUB out/kept r1"), far.next(2));

        // Closing the accepted socket makes the serve loop's read fail, and the acceptor waits for
        // the next connection. The bridge's reconnect then shows as a second CONNECT followed by
        // the same SUB and retained PUB.
        far.drop();
        assertEquals("CONNECT", far.next());
        assertEquals(Set.of("SUB in/# 2", "PUB out/kept r1"), far.next(2));

        // An update restarts the link: a DISCONNECT on the old one, then a fresh CONNECT that
        // subscribes to cmd/# at QoS 0, as its :0 suffix asks.
        bridges.update(request("/bridgeclients", "far", Map.of("subTopics", "cmd/#:0")));
        assertEquals("DISCONNECT", far.next());
        assertEquals("CONNECT", far.next());
        assertEquals(Set.of("SUB cmd/# 0", "PUB out/kept r1"), far.next(2));

        // Delete ends with a DISCONNECT, and the test expects nothing after it.
        bridges.delete(request("/bridgeclients", "far", null));
        assertEquals("DISCONNECT", far.next());
    }

    void retain(String topic, String payload) throws Exception {
        // The message goes straight into the subscription manager's retained store, not through
        // manager.publish.
        subscriptions.updateRetainedMessage(new InternalMessage(
                new Publish(new ControlPacketTypeFlags(false, true, 0), topic, payload.getBytes(UTF_8), 0),
                new MessageContext("RETAINED_PUB", "local-client")));
    }

    /** The far MQTT server: CONNACKs, SUBACKs, answers pings, and notes what it is sent. */
    static class FarBroker implements AutoCloseable {
        /**
         * Port 0 lets the OS pick a free port, with a backlog of 5, bound to loopback only. port()
         * reports the port that was chosen.
         */
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        /**
         * Holds only the most recently accepted socket, and write, send and drop all act on it. It
         * is volatile because the acceptor thread sets it while test threads read it.
         */
        volatile Socket link;

        FarBroker() throws IOException {
            Thread acceptor = new Thread(this::serve, "far-broker");
            // A daemon thread, so an accept that is still blocked never keeps the JVM alive after
            // the tests.
            acceptor.setDaemon(true);
            acceptor.start();
        }

        int port() {
            return server.getLocalPort();
        }

        String next() throws InterruptedException {
            // Returns null after 10 seconds with nothing seen, and that null then fails the
            // assertEquals comparing it.
            return seen.poll(10, TimeUnit.SECONDS);
        }

        Set<String> next(int count) throws InterruptedException {
            Set<String> got = new HashSet<>();
            for (int i = 0; i < count; i++) {
                // Equal entries collapse in the set, so two identical packets would give one
                // element and fail a two-element comparison.
                got.add(next());
            }
            return got;
        }

        void serve() {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    link = socket;
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    while (true) {
                        // The fixed header byte. The packet type is its high nibble.
                        int header = in.readUnsignedByte();
                        int length = 0;
                        // The remaining length is MQTT's variable-length integer: 7 bits per byte,
                        // low group first, continuing while the top bit is set. b starts at 128 to
                        // force the first read. For example, the bytes 0xC1 0x02 give 65 | 2<<7 =
                        // 321.
                        for (int shift = 0, b = 128; b > 127; shift += 7) {
                            b = in.readUnsignedByte();
                            length |= (b & 127) << shift;
                        }
                        byte[] body = new byte[length];
                        in.readFully(body);
                        // In MQTT 3.1.1, 1 is CONNECT, 3 PUBLISH, 8 SUBSCRIBE, 12 PINGREQ and 14
                        // DISCONNECT. Any other packet is read in full and ignored.
                        switch (header >> 4) {
                        case 1 -> {
                            seen.add("CONNECT");
                            // A CONNACK with flags 0 and return code 0, which accepts every
                            // connect.
                            write(0x20, 0, 0);
                        }
                        case 3 -> { // the bridge publishes at QoS 0 here: topic, then payload
                            // The topic has a two-byte big-endian length. A QoS 0 publish has no
                            // packet id, so everything after the topic is payload.
                            int n = (body[0] & 255) << 8 | body[1] & 255;
                            seen.add("PUB " + new String(body, 2, n, UTF_8) + " " + new String(body, 2 + n, length - 2 - n, UTF_8));
                        }
                        case 8 -> {
                            // The SUBACK echoes the two-byte packet id, then grants one QoS per
                            // filter, exactly the QoS that was requested.
                            List<Integer> suback = new ArrayList<>(List.of(body[0] & 255, body[1] & 255));
                            for (int i = 2; i < length;) {
                                int n = (body[i] & 255) << 8 | body[i + 1] & 255;
                                // Each entry is a length-prefixed filter followed by one QoS byte,
                                // so i moves on by 2 + n + 1.
                                seen.add("SUB " + new String(body, i + 2, n, UTF_8) + " " + body[i + 2 + n]);
                                suback.add((int) body[i + 2 + n]);
                                i += 3 + n;
                            }
                            write(0x90, suback.stream().mapToInt(Integer::intValue).toArray());
                        }
                        // PINGREQ is answered with a PINGRESP.
                        case 12 -> write(0xD0);
                        // DISCONNECT is only noted. When the client then closes the socket, the
                        // failing read sends serve back to accept.
                        case 14 -> seen.add("DISCONNECT");
                        default -> {
                        }
                        }
                    }
                } catch (IOException e) {
                    // the link closed; take the next connection
                }
            }
        }

        synchronized void write(int type, int... body) throws IOException {
            // Only a one-byte remaining length is written, so a body must stay under 128 bytes.
            // The method is synchronized so a SUBACK and a test's send cannot interleave on the
            // stream.
            byte[] packet = new byte[body.length + 2];
            packet[0] = (byte) type;
            packet[1] = (byte) body.length;
            for (int i = 0; i < body.length; i++) {
                packet[i + 2] = (byte) body[i];
            }
            link.getOutputStream().write(packet);
        }

        /** A QoS 0 PUBLISH from the far side. */
        synchronized void send(String topic, String payload) throws IOException {
            byte[] t = topic.getBytes(UTF_8);
            byte[] p = payload.getBytes(UTF_8);
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            // 0x30 is a QoS 0, non-retained PUBLISH. The remaining length takes a single byte, so
            // 2 plus the topic and payload lengths must stay below 128.
            packet.write(new byte[] { 0x30, (byte) (2 + t.length + p.length), 0, (byte) t.length });
            packet.write(t);
            packet.write(p);
            link.getOutputStream().write(packet.toByteArray());
        }

        void drop() throws IOException {
            // The serve loop's read then fails, and FarBroker waits for the bridge to reconnect.
            link.close();
        }

        @Override
        public void close() throws IOException {
            // Once the server socket is closed, serve leaves its loop after the current link ends.
            server.close();
        }
    }
}
