/*
 * Keeps an in-memory picture of a Sparkplug network: host applications, edge nodes with their
 * devices, the MQTT client that last birthed each node, and template definitions. Host STATE
 * changes, NBIRTH, NDEATH, DBIRTH, DDEATH, LWT and host-subscription handlers update these maps.
 * Query methods read the maps back as collections, paged Response objects, status counts or stored
 * birth and LWT payloads. Every method that reads or writes the maps holds one shared lock, so a
 * change that spans the client and edge maps stays consistent. Outside LITE mode, births are
 * decoded and their metrics are registered in the HostApplicationMetricMap singleton, and removing
 * an edge node clears them again.
 */
package com.valsaria.chariot.sparkplug;

import com.valsaria.chariot.api.model.Response;
import com.valsaria.chariot.sparkplug.filter.EdgeNodeFilter;
import com.valsaria.chariot.sparkplug.filter.HostFilter;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.common.util.exception.InvalidArgumentCirrusException;
import com.valsaria.common.util.exception.NotFoundCirrusException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

import org.eclipse.tahu.host.model.HostApplicationMetricMap;
import org.eclipse.tahu.message.model.DeviceDescriptor;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkplugTracker {
    
    final static Logger logger = LoggerFactory.getLogger(SparkplugTracker.class);	
    
    /**
     * Maps a client ID to its status, which holds the edge node descriptor it last birthed and the
     * primary host IDs it subscribed for. It is a hash map because it is never listed or paged.
     */
    private final Map<String, ClientStatus> clientMap;
    	/**
    	 * Keyed by edge node descriptor string; each EdgeStatus holds the node's devices and its
    	 * stored birth and LWT payload contexts.
    	 */
    	private final Map<String, EdgeStatus> edgeNodeMap;
    	/**
    	 * Host online and offline messages key entries by STATE topic, while
    	 * handleHostSubscription keys them by the subscription host ID; both kinds of entry share
    	 * this map.
    	 */
    	private final Map<String, HostStatus> hostMap;
    	/**
    	 * Keyed by template nickname; this class only adds and reads entries.
    	 */
    	private final Map<String, TrackableTemplateDefinition> templateDefinitionMap;
    	/**
    	 * A single monitor guards all four maps. Java monitors are reentrant, so a handler that
    	 * holds it can call setDevicesOffline or getResponse, which take it again.
    	 */
    	private final Object lock = new Object();  
    	/**
    	 * Starts in NORMAL; LITE skips payload decoding and metric registration in the birth and
    	 * LWT handlers.
    	 */
    	private SparkplugTrackerMode mode = SparkplugTrackerMode.NORMAL; 
    
    	public SparkplugTracker() {
    		this.clientMap = new ConcurrentHashMap<>();
    		// Skip-list maps keep keys sorted, so listings, filters and page offsets see the same
    		// order on each call while still allowing concurrent reads.
    		this.edgeNodeMap = new ConcurrentSkipListMap<>(); // consistent ordering
    		this.hostMap = new ConcurrentSkipListMap<>(); // consistent ordering
    		this.templateDefinitionMap = new ConcurrentSkipListMap<>(); // consistent ordering
    	}
    
    	protected SparkplugTrackerMode getMode() {
    		return mode;
    	}
    	
    	protected void setMode(SparkplugTrackerMode mode) {
    		this.mode = mode;
    	}
    	
    	/**
    	 * Marks every device of a known edge node offline and gives each the node's death time;
    	 * handleNodeDeath uses it so devices follow their node. An unknown node only produces a
    	 * warning.
    	 */
    	private void setDevicesOffline(EdgeNodeDescriptor edgeNodeDescriptor, Long timestamp) {
    		synchronized(lock) {
    			String descriptorString = edgeNodeDescriptor.getDescriptorString();
    			EdgeStatus edgeStatus = edgeNodeMap.get(descriptorString);
    			if (edgeStatus != null) {
    				edgeStatus.getDevices().forEach(deviceStatus -> {
    					deviceStatus.setOnline(false);
    					deviceStatus.setLastDeathReceived(timestamp);
    					logger.debug("Set Device {}/{} Offline", descriptorString, deviceStatus.getDeviceId());
    				});
    			} else {
    				logger.warn("Received a request from an unknown edge node to set all devices offline");
    			}
    		}
    	}
    	
    	/**
    	 * Only hosts get a timestamp (lastOffline); edge node and device death times are left
    	 * alone, so they still show the last real death message.
    	 */
    	protected void setAllOffline(Long timestamp) {
    		synchronized(lock) {
    			edgeNodeMap.values().forEach(edgeStatus -> {
    				logger.debug("Setting Edge Node {}/{} Offline", edgeStatus.getGroupId(), edgeStatus.getEdgeNodeId());
    				edgeStatus.setOnline(false);
    				edgeStatus.getDevices().forEach(deviceStatus -> {
    					logger.debug("Setting Device {}/{}/{} Offline", edgeStatus.getGroupId(), edgeStatus.getEdgeNodeId(), deviceStatus.getDeviceId());
    					deviceStatus.setOnline(false);
    				});
    			});
    			hostMap.values().forEach(hostStatus -> {
    				logger.debug("Setting Host {} Offline", hostStatus.getHostId());
    				hostStatus.setLastOffline(timestamp);
    				hostStatus.setOnline(false);
    			});
    		}
    	}
    
    	/**
    	 * Creates the host entry the first time a STATE topic is seen and otherwise reuses it.
    	 * Client ID and IP are overwritten with the current values after any change is logged.
    	 */
    	public void handleHostOnline(String stateTopic, String hostId, String clientId, String ipAddress, Date receiveTime) {
    		synchronized(lock) {
    			HostStatus hostStatus = hostMap.containsKey(stateTopic) ? hostMap.get(stateTopic) : new HostStatus(stateTopic, clientId, ipAddress, hostId);
    			if(hostStatus.getClientId() != null && !hostStatus.getClientId().equals(clientId)) {
    				logger.debug("Host {} client ID changed from {} to {}", hostId, hostStatus.getClientId(), clientId);
    			}
    			if(hostStatus.getIpAddress() != null && !hostStatus.getIpAddress().equals(ipAddress)) {
    				logger.debug("Host {} IP address changed from {} to {}", hostId, hostStatus.getIpAddress(), ipAddress);
    			}
    			hostStatus.setClientId(clientId);
    			hostStatus.setIpAddress(ipAddress);
    			hostStatus.setOnline(true);
    			hostStatus.setLastOnline(receiveTime.getTime());
    			logger.debug("Updating Host {} to ONLINE from client {} at {}", hostId, clientId, ipAddress);
    			// This put is needed for a newly created status; for an existing status it stores
    			// the same object again.
    			hostMap.put(stateTopic, hostStatus);
    		}
    	}
    
    	public void handleHostOffline(String stateTopic, String hostId, String clientId, String ipAddress, Date receiveTime) {
    		synchronized(lock) {
    			// An OFFLINE for an unknown STATE topic still creates an entry, so the host
    			// appears as offline rather than missing.
    			HostStatus hostStatus = hostMap.containsKey(stateTopic) ? hostMap.get(stateTopic) : new HostStatus(stateTopic, clientId, ipAddress, hostId);
    			
    			hostStatus.setOnline(false);
    			hostStatus.setLastOffline(receiveTime.getTime());
    			logger.debug("Updating Host {} to OFFLINE from client {} at {}", hostId, clientId, ipAddress);
    			hostMap.put(stateTopic, hostStatus);
    		}
    	}
    
    	/**
    	 * Ties the client to the node, creates the node on its first birth, and marks it online
    	 * with the birth time, IP, payload context and the client's primary host IDs, then returns
    	 * the status. If decoding throws, the client and edge entries already exist, so a
    	 * brand-new node stays registered but offline.
    	 */
    	public EdgeStatus handleNodeBirth(EdgeNodeDescriptor edgeNodeDescriptor, String clientId, String ipAddress,
    			Date receiveTime, SparkplugPayloadContext payloadContext)
    			throws Exception {
    		synchronized(lock) {
    			ClientStatus clientStatus = clientMap.computeIfAbsent(clientId, id -> new ClientStatus(id));
    			
    			clientStatus.setDescriptor(edgeNodeDescriptor);
    			String descriptorString = edgeNodeDescriptor.getDescriptorString();
    			// A new node starts offline with this client and IP; it is marked online further
    			// down.
    			EdgeStatus edgeStatus =	edgeNodeMap.computeIfAbsent(descriptorString, id -> {
    				return new EdgeStatus(clientId, ipAddress, edgeNodeDescriptor.getGroupId(), edgeNodeDescriptor.getEdgeNodeId(), false);
    			});
    			
    			// A different client now owns this node, so the old client's entry is dropped. For
    			// a node created just above, the IDs match and nothing is removed.
    			if(!edgeStatus.getClientId().equals(clientId)) {
    				logger.debug("Edge Node {} client ID changed from {} to {} (client map size: {})", descriptorString, edgeStatus.getClientId(), clientId, clientMap.size());
    				clientMap.remove(edgeStatus.getClientId());
    				edgeStatus.setClientId(clientId);
    			}
    			
    			//Add to metric map
    			if(!SparkplugTrackerMode.LITE.equals(mode)) {
        			// Decoding fills the decompressed payload that the loop reads. Each metric is
        			// registered with the node descriptor passed as both the edge node and the
        			// device descriptor.
        			payloadContext.decode(null);
    				HostApplicationMetricMap hostApplicationMetricMap = HostApplicationMetricMap.getInstance();
    				for (Metric metric : payloadContext.getDecompressedPayload().getMetrics()) {
    					logger.trace("Adding Metric to MetricDataTypeMap: {} :: {} :: {} :: {} :: {}",
    							edgeNodeDescriptor, edgeNodeDescriptor, metric.getName(),
    							metric.getAlias(), metric.getDataType());
    					hostApplicationMetricMap.addMetric(edgeNodeDescriptor, edgeNodeDescriptor,
    							metric.getName(), metric);
    				}
    			}
    			// Set the EdgeStatus Values
    			if(!edgeStatus.getIpAddress().equals(ipAddress)) {
    				logger.debug("Edge Node {} IP address changed from {} to {}", descriptorString, edgeStatus.getIpAddress(), ipAddress);
    				edgeStatus.setIpAddress(ipAddress);
    			}
    			edgeStatus.setLastBirthReceived(receiveTime.getTime());
    			edgeStatus.setOnline(true);
    			edgeStatus.setBirthPayloadContext(payloadContext);
    			// Copies the primary host IDs that an earlier handleHostSubscription stored for
    			// this client.
    			edgeStatus.setPrimaryId(clientStatus.getPrimaryHostId());
    			edgeStatus.setPrimaryIdSub(clientStatus.getPrimaryHostIdSub());
    			logger.debug("Updated Node Birth of {} from client {} at {}", descriptorString, clientId, ipAddress);
    			
    			return edgeStatus;
    		}
    	}
    	
    
    	/**
    	 * A known node gets its death time and is marked offline, and the same time is passed to
    	 * all its devices. A death for an unknown node is only logged.
    	 */
    	public void handleNodeDeath(EdgeNodeDescriptor edgeNodeDescriptor, String clientId, String ipAddress,
    			Date receiveTime) {
    		synchronized(lock) {
    			String descriptorString = edgeNodeDescriptor.getDescriptorString();
    			if (edgeNodeMap.containsKey(descriptorString)) {
    				EdgeStatus edgeStatus = edgeNodeMap.get(descriptorString);
    				edgeStatus.setLastDeathReceived(receiveTime.getTime());
    				edgeStatus.setOnline(false);
    				logger.debug("Updated Node Death of {} from client {} at {}", descriptorString, clientId, ipAddress);
    				
    				setDevicesOffline(edgeNodeDescriptor, receiveTime.getTime());
    			} else {
    				logger.warn("Node Death for unknown Edge Node {} from client {} at {}", descriptorString, clientId,
    						ipAddress);
    			}
    		}
    	}
    
    	/**
    	 * Creates or updates the device through updateDevice and stores its payload context and
    	 * birth time. If the node is unknown, it logs a warning and returns null, so a DBIRTH that
    	 * arrives before its NBIRTH is dropped.
    	 */
    	public EdgeStatus handleDeviceBirth(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, String clientId,
    			String ipAddress, Date receiveTime, SparkplugPayloadContext payloadContext)
    			throws Exception {
    		synchronized(lock) {
		
    			String descriptorString = edgeNodeDescriptor.getDescriptorString();
    			EdgeStatus edgeStatus = edgeNodeMap.get(descriptorString);
    			if (edgeStatus != null) {
    				DeviceStatus deviceStatus = edgeStatus.updateDevice(deviceId, true);
    				if(!SparkplugTrackerMode.LITE.equals(mode)) {
    					payloadContext.decode(null);
    					HostApplicationMetricMap hostApplicationMetricMap = HostApplicationMetricMap.getInstance();
    					// Device metrics are registered under a device descriptor built from the
    					// node's group ID, edge node ID and the device ID, unlike node metrics.
    					DeviceDescriptor deviceDescriptor = new DeviceDescriptor(edgeNodeDescriptor.getGroupId(),
    							edgeNodeDescriptor.getEdgeNodeId(), deviceId);
    					for (Metric metric : payloadContext.getDecompressedPayload().getMetrics()) {
    						logger.trace("Adding Metric to MetricDataTypeMap: {} :: {} :: {} :: {} :: {}",
    								edgeNodeDescriptor, deviceDescriptor, metric.getName(),
    								metric.getAlias(), metric.getDataType());
    						hostApplicationMetricMap.addMetric(edgeNodeDescriptor, deviceDescriptor, metric.getName(), metric);
    					}
    				}
    				deviceStatus.setBirthPayloadContext(payloadContext);
    				deviceStatus.setLastBirthReceived(receiveTime.getTime());
    				logger.debug("Updated Device BIRTH of {} from client {}/{} at {}", descriptorString, deviceId, clientId, ipAddress);
    			} else {
    				logger.warn("Received a DBIRTH from an unknown edge node");
    			}
    			return edgeStatus;
    		}
    	}
    
    	/**
    	 * Works like handleDeviceBirth: updateDevice marks the device offline, then its death time
    	 * is stored. An unknown node is only logged.
    	 */
    	public void handleDeviceDeath(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, String clientId,
    			String ipAddress, Date receiveTime) {
    		synchronized(lock) {
    			
    			String descriptorString = edgeNodeDescriptor.getDescriptorString();
    			EdgeStatus edgeStatus = edgeNodeMap.get(descriptorString);
    			if (edgeStatus != null) {
    				DeviceStatus deviceStatus = edgeStatus.updateDevice(deviceId, false);
    				deviceStatus.setLastDeathReceived(receiveTime.getTime());
    				logger.debug("Updated Device DEATH of {} from client {}/{} at {}", descriptorString, deviceId, clientId, ipAddress);
    			} else {
    				logger.warn("Received a DDEATH from an unknown edge node");
    			}
    		}
    	}
    	
    	/**
    	 * Stores which primary host a client subscribed for and pushes the host ID to that
    	 * client's edge node if the node has birthed. It also adds a placeholder host entry keyed
    	 * by hostIdSub.
    	 */
    	public void handleHostSubscription(String clientId, String hostId, String hostIdSub) {
    		synchronized(lock) {
    			ClientStatus clientStatus = clientMap.computeIfAbsent(clientId, id -> new ClientStatus(id));
    			clientStatus.setPrimaryHostIdSub(hostIdSub);
    			clientStatus.setPrimaryHostId(hostId);
    			// A client that has not sent an NBIRTH has no descriptor yet; handleNodeBirth
    			// copies the IDs onto the node later.
    			if(clientStatus.getDescriptor() != null && edgeNodeMap.containsKey(clientStatus.getDescriptor().getDescriptorString())) {
    				edgeNodeMap.get(clientStatus.getDescriptor().getDescriptorString()).setPrimaryId(hostId);
    			}
    			
    			// An existing entry, which STATE messages may already have filled in, is kept as
    			// it is.
    			if(!hostMap.containsKey(hostIdSub)) {
    				hostMap.put(hostIdSub, new HostStatus(hostIdSub, hostId));
    			}
    		}
    	}
    	
    	public EdgeStatus getEdgeStatus(EdgeNodeDescriptor edgeNodeDescriptor) {
    		synchronized(lock) {
    			return edgeNodeMap.get(edgeNodeDescriptor.getDescriptorString());
    		}
    	}
    	
    	public HostStatus getHostStatus(String id) {
    		synchronized(lock) {
    			return hostMap.get(id);
    		}
    	}
    
    	/**
    	 * Scans hosts linearly and returns the first one, in key order, whose client ID matches. A
    	 * null clientId matches nothing and returns null.
    	 */
    	public HostStatus getHostStatusByClientId(String clientId) {
    		synchronized(lock) {
    			HostStatus hostStatus = null;
    			for(HostStatus status : hostMap.values()) {
    				if(clientId != null && clientId.equals(status.getClientId())) {
    					hostStatus = status;
    					break;
    				}
    			}
    			return hostStatus;
    		}
    	}
    	
    	public TrackableTemplateDefinition getTemplateDefinition(String nickname) {
    		synchronized(lock) {
    			return templateDefinitionMap.get(nickname);
    		}
    	}
    	
    	/**
    	 * Add a new TrackableTemplateDefinition 
    	 * @param nickname
    	 * @param trackableTemplateDefinition
    	 */
    	public void addTemplateDefinition(String nickname, TrackableTemplateDefinition trackableTemplateDefinition) {
    		synchronized(lock) {
    			templateDefinitionMap.put(nickname, trackableTemplateDefinition);
    		}
    	}
    
    	/**
    	 * Returns the live values view. The lock covers only fetching it; callers iterate
    	 * afterwards without the lock and see the concurrent map's weakly consistent view.
    	 */
    	public Collection<HostStatus> getHosts() {
    		synchronized(lock) {
    			return hostMap.values();
    		}
    	}
    
    	public Response<HostStatus> getHostsResponse(int count, int page) {
    		synchronized(lock) {
    			// The copy into a new list matters because getResponse returns a subList view
    			// backed by its argument.
    			return getResponse(new ArrayList<HostStatus>(hostMap.values()), count, page);
    		}
    	}
    	
    
    	public Response<HostStatus> getHostsFilteredResponse(int count, int page, String filterField, String filterValue) throws InvalidArgumentCirrusException {
    		synchronized(lock) {
    			// HostFilter.getHostFilter builds the predicate from the field and value. Matches
    			// are collected in the map's key order before paging.
    			HostFilter filter = HostFilter.getHostFilter(filterField, filterValue);
    			List<HostStatus> hosts = new ArrayList<>();
    			for(HostStatus host : hostMap.values()) {
    				if(filter.apply(host)) {
    					hosts.add(host);
    				}
    			}
    			
    			return getResponse(hosts, count, page);
    		}
    	}
    
    	/**
    	 * The same live-view behaviour applies as in getHosts.
    	 */
    	public Collection<EdgeStatus> getEdgeNodes() {		
    		synchronized(lock) {
    			return edgeNodeMap.values();
    		}
    	}
    
    	public Response<EdgeStatus> getEdgeNodesResponse(int count, int page) {		
    		synchronized(lock) {
    			return getResponse(new ArrayList<EdgeStatus>(edgeNodeMap.values()), count, page);
    		}
    	}
    	
    	public Response<EdgeStatus> getEdgeNodesFilteredResponse(int count, int page, String filterField, String filterValue) throws InvalidArgumentCirrusException {
    		synchronized(lock) {
    			// Filters and pages edge nodes the same way getHostsFilteredResponse does for
    			// hosts.
    			EdgeNodeFilter filter = EdgeNodeFilter.getEdgeNodeFilter(filterField, filterValue);
    			List<EdgeStatus> edgeNodes = new ArrayList<>();
    			for (EdgeStatus edgeNode : edgeNodeMap.values()) {
    				if (filter.apply(edgeNode)) {
    					edgeNodes.add(edgeNode);
    				}
    			}
    			return getResponse(edgeNodes, count, page);
    		}
    	}
    
    	/**
    	 * Here page is a start offset into the list, not a page number. For example, 10 items with
    	 * page 8 and count 5 leave 2 remaining, so items 8 and 9 are returned; page 10 or higher
    	 * gives an empty list. The result is a subList view of the argument, and the Response also
    	 * carries page, count and the full list size. Both page and count must be non-negative,
    	 * because subList rejects negative bounds.
    	 */
    	public <T> Response<T> getResponse(List<T> list, int count, int page) {
    		synchronized(lock) {
    			List<T> results = null;
    			int remainingItems = list.size() - page;
    			if( remainingItems > 0 ) {
    				int maxCount = count;
    				if (count > remainingItems) {
    					maxCount = remainingItems;
    				}
    				results = list.subList(page, maxCount + page);
    			} else {
    				results = list.subList(0, 0);
    			}
    			return new Response<T>(results, page, count, list.size());
    		}
    	}
    
    	/**
    	 * Takes the descriptor string used as the edge map key. It also drops the owning client's
    	 * entry and clears the metric map for the node's descriptor, then returns the removed
    	 * status or null.
    	 */
    	public EdgeStatus removeEdgeNode(String edgeNodeId) {
    		synchronized(lock) {
    			EdgeStatus edgeStatus = edgeNodeMap.remove(edgeNodeId);
    			if (edgeStatus != null) {
    				logger.debug("Removed Edge Node {}", edgeNodeId);
    				ClientStatus clientStatus = clientMap.remove(edgeStatus.getClientId());
    				if (clientStatus != null) {
    					logger.debug("Removed Edge Node client with client ID {}", clientStatus.getClientId());
    				}
    				HostApplicationMetricMap.getInstance().clear(edgeStatus.getDesriptor());
    			} else {
    				logger.warn("Not removing Edge Node {}, not found", edgeNodeId);
    			}
    			return edgeStatus;
    		}
    	}
    	
    	/**
    	 * Removes every edge node the filter accepts, with the same client and metric cleanup as
    	 * removeEdgeNode, and returns how many were removed.
    	 */
    	public Integer removeEdgeNodes(String filterField, String filterValue) throws InvalidArgumentCirrusException {
    		synchronized(lock) {
    			int removed = 0;
    			EdgeNodeFilter filter = EdgeNodeFilter.getEdgeNodeFilter(filterField, filterValue);
    			Iterator<EdgeStatus> iterator = edgeNodeMap.values().iterator();
    			while(iterator.hasNext()) {
    				EdgeStatus edgeNode = iterator.next();
    				if (filter.apply(edgeNode)) {
    					logger.debug("Removing Edge Node {}/{}", edgeNode.getGroupId(), edgeNode.getEdgeNodeId());
    					// Removing through the values iterator deletes the entry from the backing
    					// map.
    					iterator.remove();
    					ClientStatus clientStatus = clientMap.remove(edgeNode.getClientId());
    					if (clientStatus != null) {
    						logger.debug("Removed Edge Node client with client ID {}", clientStatus.getClientId());
    					}
    					HostApplicationMetricMap.getInstance().clear(edgeNode.getDesriptor());
    					removed++;
    				}
    			}
    			return removed;
    		}
    	}
    	
    	/**
    	 * Removes the hosts the filter accepts and returns the count; no other map is touched.
    	 */
    	public Integer removeHosts(String filterField, String filterValue) throws InvalidArgumentCirrusException {
    		synchronized(lock) {
    			int removed = 0;
    			HostFilter filter = HostFilter.getHostFilter(filterField, filterValue);
    			Iterator<HostStatus> iterator = hostMap.values().iterator();
    			while(iterator.hasNext()) {
    				HostStatus host = iterator.next();
    				if (filter.apply(host)) {
    					logger.debug("Removing Host with State Topic {}", host.getStateTopic());
    					iterator.remove();
    					removed++;
    				}
    			}
    			return removed;
    		}
    	}
    
    	/**
    	 * The key is whatever the entry was stored under: a STATE topic or a subscription host ID.
    	 */
    	public HostStatus removeHost(String hostId) {
    		synchronized(lock) {
    			HostStatus hostStatus = hostMap.remove(hostId);
    			if (hostStatus != null) {
    				logger.debug("Removed Host Application with STATE topic '{}'", hostId);
    			} else {
    				logger.warn("Not removing Host Application with STATE topic '{}', not found", hostId);
    			}
    			return hostStatus;
    		}
    	}
    	
    	/**
    	 * Makes one locked pass to count online and total hosts, online edge nodes, total and
    	 * online devices, distinct group IDs and total edge nodes.
    	 */
    	public SparkplugStatus getStatus() {
    		synchronized(lock) {
    			SparkplugStatus status = new SparkplugStatus();
    			hostMap.values().stream()
    					.forEach(h -> {
    						if(h.isOnline()) {
    							status.incHostOnline();
    						}
    					});
    			status.setHostCount(hostMap.size());
    			// The map step counts online nodes and devices as a side effect and passes each
    			// node through unchanged. Grouping by group ID then gives the group count; for
    			// example, nodes in groups A, A and B give 2.
    			status.setGroupCount(edgeNodeMap.values().stream()
    				.map(e -> {
    					if(e.isOnline()) {
    						status.incEdgeNodesOnline();
    					}
    					e.getDevices().stream()
    						.forEach(d -> {
    							status.incDeviceCount();
    							if(d.isOnline()) {
    								status.incDevicesOnline();
    							}
    						});
    					return e;
    				}).collect(Collectors.groupingBy(e -> e.getGroupId())).size());
    			status.setEdgeNodeCount(edgeNodeMap.size());
    			return status;
    		}
    	}
    
    	/**
    	 * Uses getEdgeStatus for the locked lookup, then reads the stored NBIRTH context outside
    	 * the lock. Separate NotFoundCirrusException messages tell a missing node apart from a
    	 * node without a birth payload.
    	 */
    	public SparkplugBPayload getNodeBirth(EdgeNodeDescriptor edgeNodeDescriptor) throws CirrusException {
    		EdgeStatus edgeStatus = getEdgeStatus(edgeNodeDescriptor);
    		if (edgeStatus != null) {
    			SparkplugPayloadContext payloadContext = edgeStatus.getBirthPayloadContext();
    			if (payloadContext != null) {
    				return payloadContext.getDecompressedPayload();
    			} else {
    				throw new NotFoundCirrusException(
    						StringUtils.join("NBIRTH for Edge Node ", edgeNodeDescriptor, " not found"));
    			}
    		} 
    		throw new NotFoundCirrusException(StringUtils.join("Edge Node ", edgeNodeDescriptor, " not found"));
    	}
    
    	/**
    	 * Stores the node's LWT payload context for getNodeLwt. A node that is not tracked is
    	 * ignored without logging, and decoding is skipped in LITE mode, as it is for births.
    	 */
    	public void handleNodeLwt(EdgeNodeDescriptor edgeNodeDescriptor, SparkplugPayloadContext payloadContext) throws Exception {
    		synchronized(lock) {
    			EdgeStatus edgeStatus =	edgeNodeMap.get(edgeNodeDescriptor.getDescriptorString());
    			if (edgeStatus == null) {
    				return;
    			}
    			if(!SparkplugTrackerMode.LITE.equals(mode)) {
    				payloadContext.decode(null);
    			}
    			edgeStatus.setLwtPayloadContext(payloadContext);
    			logger.debug("Updated LWT of {} from client {}", edgeNodeDescriptor.getDescriptorString(), edgeStatus.getClientId());
    		}
    	}
    	
    	/**
    	 * Uses the same lookup and the same split of not-found errors as getNodeBirth, for the
    	 * stored LWT.
    	 */
    	public SparkplugBPayload getNodeLwt(EdgeNodeDescriptor edgeNodeDescriptor) throws CirrusException {
    		EdgeStatus edgeStatus = getEdgeStatus(edgeNodeDescriptor);
    		if (edgeStatus != null) {
    			SparkplugPayloadContext payloadContext = edgeStatus.getLwtPayloadContext();
    			if (payloadContext != null) {
    				return payloadContext.getDecompressedPayload();
    			} else {
    				throw new NotFoundCirrusException(
    						StringUtils.join("LWT for Edge Node ", edgeNodeDescriptor, " not found"));
    			}
    		}
    		throw new NotFoundCirrusException(
    				StringUtils.join("Edge Node ", edgeNodeDescriptor, " not found"));
    	}
    
    	/**
    	 * Throws not-found in three cases: an unknown node, an unknown device, or a device with no
    	 * stored DBIRTH context.
    	 */
    	public SparkplugBPayload getDeviceBirth(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) throws CirrusException {
    		EdgeStatus edgeStatus = getEdgeStatus(edgeNodeDescriptor);
    		if (edgeStatus != null) {
    			DeviceStatus deviceStatus = edgeStatus.getDeviceStatus(deviceId);
    			if (deviceStatus == null) {
    				throw new NotFoundCirrusException(StringUtils.join("Device ", deviceId, " not found"));
    			}
    			SparkplugPayloadContext deviceBirthPayloadContext = deviceStatus.getBirthPayloadContext();
    			if (deviceBirthPayloadContext != null) {
    				return deviceBirthPayloadContext.getDecompressedPayload();
    			}
    			throw new NotFoundCirrusException(StringUtils.join("DBIRTH for Device ", edgeNodeDescriptor, " not found"));
    		} 
    		throw new NotFoundCirrusException(StringUtils.join("Edge Node ", edgeNodeDescriptor, " not found"));
    	}
    	
    }
