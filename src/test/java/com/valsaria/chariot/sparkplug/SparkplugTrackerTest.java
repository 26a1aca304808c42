/*
 * Tests SparkplugTracker alone, with no broker, by calling the handlers SparkplugManager uses.
 * Each handler takes the node descriptor, the client id, the address and a Date that becomes the
 * recorded time, and payloads are wrapped in a SparkplugPayloadContext with a tracker mode. The
 * tests rely on the EdgeStatus a birth returns being the instance that later deaths and rebirths
 * update. They also cover messages for unknown nodes being dropped, NORMAL mode decoding and
 * throwing on bad bytes while LITE stores them undecoded, and the field filters, paging and
 * removal the endpoints use.
 */
package com.valsaria.chariot.sparkplug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsaria.common.sparkplug.util.CirrusSparkplugUtil;
import com.valsaria.common.util.exception.InvalidArgumentCirrusException;
import com.valsaria.common.util.exception.NotFoundCirrusException;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.SparkplugBPayload.SparkplugBPayloadBuilder;
import org.junit.jupiter.api.Test;

/**
 * SparkplugTracker as SparkplugManager feeds it from NBIRTH/NDEATH/DBIRTH/DDEATH/STATE messages and
 * the edge node's will, and the filters the /sparkplug endpoints query and remove with. (Rebirth
 * requests are counted by SparkplugManager itself, which needs the licensed ServerService.)
 */
class SparkplugTrackerTest {

    /**
     * Every test's node is group G1, edge node E1.
     */
    static final EdgeNodeDescriptor NODE = new EdgeNodeDescriptor("G1", "E1");
    /**
     * The STATE topic is the key that host status is looked up by.
     */
    static final String STATE = "spBv1.0/STATE/host1";
    final SparkplugTracker tracker = new SparkplugTracker();

    /**
     * Encodes one Int64 metric with value 1, uncompressed, and wraps it with the given mode.
     */
    static SparkplugPayloadContext payload(String metric, SparkplugTrackerMode mode) throws Exception {
        return new SparkplugPayloadContext(CirrusSparkplugUtil.encodePayload(new SparkplugBPayloadBuilder(0L)
                .addMetric(new Metric.MetricBuilder(metric, MetricDataType.Int64, 1L).createMetric())
                .createPayload(), false, false), mode);
    }

    static SparkplugPayloadContext payload(String metric) throws Exception {
        return payload(metric, SparkplugTrackerMode.NORMAL);
    }

    /**
     * Node ids are kept in list order, so the assertions check the order of the results too.
     */
    static List<String> ids(List<EdgeStatus> nodes) {
        return nodes.stream().map(EdgeStatus::getEdgeNodeId).collect(Collectors.toList());
    }

    @Test
    void tracksNodesDevicesAndHostsThroughBirthsDeathsAndTheWill() throws Exception {
        tracker.handleHostSubscription("edge1", "host1", STATE);
        tracker.handleHostOnline(STATE, "host1", "host-client", "127.0.0.1", new Date(500));
        // The returned status is kept and checked after later calls, which shows the tracker
        // updates this same object.
        EdgeStatus node = tracker.handleNodeBirth(NODE, "edge1", "127.0.0.1", new Date(1000), payload("Temperature"));
        tracker.handleNodeLwt(NODE, payload("bdSeq"));
        tracker.handleDeviceBirth(NODE, "D1", "edge1", "127.0.0.1", new Date(2000), payload("Pressure"));
        tracker.handleDeviceBirth(NODE, "D2", "edge1", "127.0.0.1", new Date(2000), payload("Flow"));
        // D2's death leaves two known devices but only one online.
        tracker.handleDeviceDeath(NODE, "D2", "edge1", "127.0.0.1", new Date(2500));

        assertTrue(node.isOnline());
        // The node reports host1, the host registered above, as its primary.
        assertEquals("host1", node.getPrimaryId());
        assertEquals("Temperature", tracker.getNodeBirth(NODE).getMetrics().get(0).getName());
        assertEquals("Pressure", tracker.getDeviceBirth(NODE, "D1").getMetrics().get(0).getName());
        assertEquals("bdSeq", tracker.getNodeLwt(NODE).getMetrics().get(0).getName());
        assertTrue(node.getDeviceStatus("D1").isOnline());
        assertFalse(node.getDeviceStatus("D2").isOnline());
        SparkplugStatus status = tracker.getStatus();
        // Hosts 1 and online 1 (host1), groups 1 (G1), nodes 1 and online 1 (E1), devices 2 (D1,
        // D2) and online 1, because D2 died.
        assertEquals(List.of(1, 1, 1, 1, 1, 2, 1), List.of(status.getHostCount(), status.getHostOnline(),
                status.getGroupCount(), status.getEdgeNodeCount(), status.getEdgeNodesOnline(),
                status.getDeviceCount(), status.getDevicesOnline()));

        // The NDEATH (the will the broker publishes for the node) takes the node and its devices offline
        tracker.handleNodeDeath(NODE, "edge1", "127.0.0.1", new Date(3000));
        tracker.handleHostOffline(STATE, "host1", "host-client", "127.0.0.1", new Date(3100));
        assertFalse(node.isOnline());
        // The NDEATH's Date(3000) becomes the node's death time.
        assertEquals(3000L, node.getLastDeathReceived());
        assertFalse(node.getDeviceStatus("D1").isOnline());
        // D1 never sent a DDEATH, yet it takes the node's death time of 3000.
        assertEquals(3000L, node.getDeviceStatus("D1").getLastDeathReceived());
        assertFalse(tracker.getHostStatus(STATE).isOnline());
        // The host's offline time is the Date(3100) passed to handleHostOffline.
        assertEquals(3100L, tracker.getHostStatus(STATE).getLastOffline());

        // A rebirth from another client brings the same node back online under that client
        tracker.handleNodeBirth(NODE, "edge2", "127.0.0.2", new Date(4000), payload("Temperature"));
        assertTrue(node.isOnline());
        assertEquals("edge2", node.getClientId());
        // The earlier NDEATH counts once, and the rebirth leaves that count in place.
        assertEquals(1L, node.getOfflineCount());
    }

    @Test
    void ignoresMessagesForUnknownNodes() throws Exception {
        // A device birth for a node that was never born returns null instead of creating one.
        assertNull(tracker.handleDeviceBirth(NODE, "D1", "edge1", "127.0.0.1", new Date(1), payload("Flow")));
        tracker.handleDeviceDeath(NODE, "D1", "edge1", "127.0.0.1", new Date(2));
        tracker.handleNodeDeath(NODE, "edge1", "127.0.0.1", new Date(3));
        tracker.handleNodeLwt(NODE, payload("bdSeq"));
        // None of the calls above created an entry for the node, and asking for its birth throws
        // NotFound rather than returning null.
        assertNull(tracker.getEdgeStatus(NODE));
        assertThrows(NotFoundCirrusException.class, () -> tracker.getNodeBirth(NODE));
    }

    @Test
    void aMalformedBirthLeavesAKnownNodeAsItWasUnlessInLiteMode() throws Exception {
        byte[] junk = { (byte) 0xFF, 0x01, 0x02 };
        assertThrows(Exception.class, () -> tracker.handleNodeBirth(NODE, "edge1", "127.0.0.1", new Date(500),
                new SparkplugPayloadContext(junk, SparkplugTrackerMode.NORMAL)));
        // The failed first birth still leaves an entry for the node, marked offline.
        assertFalse(tracker.getEdgeStatus(NODE).isOnline());
        EdgeStatus node = tracker.handleNodeBirth(NODE, "edge1", "127.0.0.1", new Date(1000), payload("Temperature"));
        tracker.handleNodeDeath(NODE, "edge1", "127.0.0.1", new Date(2000));
        assertThrows(Exception.class, () -> tracker.handleNodeBirth(NODE, "edge1", "127.0.0.1", new Date(3000),
                new SparkplugPayloadContext(junk, SparkplugTrackerMode.NORMAL)));
        assertFalse(node.isOnline());
        // The failed birth at 3000 changes neither the online flag nor the last birth time, which
        // stays at 1000.
        assertEquals(1000L, node.getLastBirthReceived());

        // LITE mode tracks state only and never decodes
        tracker.setMode(SparkplugTrackerMode.LITE);
        // Both the tracker and the context are in LITE mode for this birth.
        tracker.handleNodeBirth(NODE, "edge1", "127.0.0.1", new Date(4000),
                new SparkplugPayloadContext(junk, SparkplugTrackerMode.LITE));
        assertTrue(node.isOnline());
        // The node goes online, but its birth context stays undecoded.
        assertFalse(node.getBirthPayloadContext().isDecoded());
    }

    @Test
    void setAllOfflineTakesEverythingOffline() throws Exception {
        EdgeStatus node = tracker.handleNodeBirth(NODE, "edge1", "127.0.0.1", new Date(1000), payload("Temperature"));
        tracker.handleDeviceBirth(NODE, "D1", "edge1", "127.0.0.1", new Date(1000), payload("Flow"));
        tracker.handleHostOnline(STATE, "host1", "host-client", "127.0.0.1", new Date(1000));
        // The 5000 passed in becomes the offline time recorded for the host.
        tracker.setAllOffline(5000L);
        assertFalse(node.isOnline());
        assertFalse(node.getDeviceStatus("D1").isOnline());
        assertFalse(tracker.getHostStatus(STATE).isOnline());
        assertEquals(5000L, tracker.getHostStatus(STATE).getLastOffline());
    }

    @Test
    void filtersPagesAndRemovesByField() throws Exception {
        tracker.handleNodeBirth(new EdgeNodeDescriptor("plantA", "press1"), "c-press1", "127.0.0.1", new Date(1), payload("m"));
        tracker.handleNodeBirth(new EdgeNodeDescriptor("plantA", "oven1"), "c-oven1", "127.0.0.2", new Date(1), payload("m"));
        tracker.handleNodeBirth(new EdgeNodeDescriptor("plantB", "press2"), "c-press2", "127.0.0.3", new Date(1), payload("m"));
        tracker.handleHostOnline(STATE, "host1", "host-client", "127.0.0.1", new Date(1));
        tracker.handleHostSubscription("c-oven1", "host2", "spBv1.0/STATE/host2"); // placeholder: no client ID yet

        // Matching is by substring, and plantA comes back as oven1 then press1, not in the order
        // the nodes were born.
        assertEquals(List.of("oven1", "press1"), ids(tracker.getEdgeNodesFilteredResponse(10, 0, "groupId", "plantA").getResults()));
        assertEquals(List.of("press1", "press2"), ids(tracker.getEdgeNodesFilteredResponse(10, 0, "edgeNodeId", "press").getResults()));
        // "oven" matches the client id c-oven1, and ".3" matches the address 127.0.0.3.
        assertEquals(List.of("oven1"), ids(tracker.getEdgeNodesFilteredResponse(10, 0, "clientId", "oven").getResults()));
        assertEquals(List.of("press2"), ids(tracker.getEdgeNodesFilteredResponse(10, 0, "ipAddress", ".3").getResults()));
        // The page is an item offset
        assertEquals(List.of("press1"), ids(tracker.getEdgeNodesFilteredResponse(1, 1, "groupId", "plantA").getResults()));
        // deviceId is not a field nodes can be filtered by, so an InvalidArgument error is thrown
        // instead of an empty page.
        assertThrows(InvalidArgumentCirrusException.class, () -> tracker.getEdgeNodesFilteredResponse(10, 0, "deviceId", "x"));

        // Hosts without the field never match
        assertEquals(1, tracker.getHostsFilteredResponse(10, 0, "clientId", "").getResults().size());
        // Both state topics contain "STATE", so both hosts match, host2 included.
        assertEquals(2, tracker.getHostsFilteredResponse(10, 0, "stateTopic", "STATE").getResults().size());
        assertThrows(InvalidArgumentCirrusException.class, () -> tracker.getHostsFilteredResponse(10, 0, "groupId", "x"));

        // The count of removed nodes is returned: press1 and oven1 go, leaving press2.
        assertEquals(2, tracker.removeEdgeNodes("groupId", "plantA"));
        assertEquals(List.of("press2"), ids(List.copyOf(tracker.getEdgeNodes())));
        // Removing by hostId drops the host2 placeholder and leaves host1.
        assertEquals(1, tracker.removeHosts("hostId", "host2"));
        assertEquals(1, tracker.getHosts().size());
    }
}
