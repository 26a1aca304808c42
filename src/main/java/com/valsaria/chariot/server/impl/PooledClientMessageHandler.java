/*
 * Delivers a client session's queued messages in order on a thread pool, using either the
 * session's inbound queue or its outbound queue, as picked by the handler's type. addMessage and
 * checkClient put messages on the queue and start a ClientPublishJob only when the session is
 * active and no job is already marked as running, so each session has at most one job chain per
 * handler. Each job sends or drops the head message, tracks QoS handshake packets in the session's
 * in-flight store, resends unacknowledged ones after a delay, and then either schedules the next
 * job or clears the queued flag. All queue and flag access locks on the session object, which the
 * write callbacks also lock.
 */
package com.valsaria.chariot.server.impl;

import com.valsaria.chariot.mqtt.control.ControlPacket;
import com.valsaria.chariot.mqtt.control.ControlPacketType;
import com.valsaria.chariot.mqtt.control.PubControlPacket;
import com.valsaria.chariot.mqtt.control.Publish;
import com.valsaria.chariot.mqtt.model.InFlightType;
import com.valsaria.chariot.mqtt.model.InternalMessage;
import com.valsaria.chariot.mqtt.util.ControlPacketUtils;
import com.valsaria.chariot.server.core.DisconnectReason;
import com.valsaria.chariot.server.core.OutboundQueueOverflowException;
import com.valsaria.chariot.server.service.IClientMessageHandler;
import com.valsaria.chariot.server.service.IClientSession;
import com.valsaria.chariot.server.service.IClientSessionManager;
import com.valsaria.chariot.server.service.ISubscriptionManager;
import com.valsaria.chariot.server.util.ClientSessionUtils;
import com.valsaria.common.util.ThreadUtils;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PooledClientMessageHandler implements IClientMessageHandler {
    
    static final Logger logger = LoggerFactory.getLogger(PooledClientMessageHandler.class);
	
	/**
	 * Milliseconds that must pass after a handshake message was marked sent before it is sent
	 * again with the DUP flag.
	 */
	private static final long REPUBLISH_DELAY = 500L; 
	
	/**
	 * Selects the inbound or outbound variant in every queue helper below; any value other than
	 * INBOUND uses the outbound methods.
	 */
	private InFlightType type;
	private ExecutorService executor;
	private IClientSessionManager clientSessionManager;
	private ISubscriptionManager subscriptionManager;
	private ServerListenerManager serverListenerManager;
	
	public PooledClientMessageHandler(InFlightType type, int numOfThreads, 
			IClientSessionManager clientSessionManager, ISubscriptionManager subscriptionManager, 
			ServerListenerManager serverListenerManager) {
		
		this.type = type;
		this.executor = ThreadUtils.getNamedThreadPoolExecutor(numOfThreads, type.name() + "ClientMessageHandler");
		this.clientSessionManager = clientSessionManager;
		this.subscriptionManager = subscriptionManager;
		this.serverListenerManager = serverListenerManager;
	}
	
	public void shutdown() {
		ThreadUtils.shutdownExecutorNow(executor);
	}
	
	public InFlightType getType() {
		return type;
	}
	
	private void addQueuedMessage(IClientSession session, InternalMessage message) {
		if (InFlightType.INBOUND.equals(getType())) {
			session.addInboundMessage(message);
		}
		else {
			session.addOutboundMessage(message);
		}
	}
	
	private boolean hasMessages(IClientSession session) {
		return InFlightType.INBOUND.equals(getType()) ? 
				session.hasInboundMessages() : session.hasOutboundMessages(); 
	}
	
	private boolean isQueued(IClientSession session) {
		return InFlightType.INBOUND.equals(getType()) ? 
				session.isInboundQueued() : session.isOutboundQueued(); 
	}

	private int getQueueCount(IClientSession session) {
		return InFlightType.INBOUND.equals(getType()) ? 
				session.getInboundMessagesCount() : session.getOutboundMessagesCount(); 
	}

	private void setQueued(IClientSession session, boolean queued) {
		if (InFlightType.INBOUND.equals(getType())) {
			session.setInboundQueued(queued);
		}
		else {
			session.setOutboundQueued(queued);
		}
	}

	@Override
	public void checkClient(IClientSession session) {
		// Locking on the session makes reading and setting the queued flag one step with respect
		// to addMessage and the jobs, so two jobs cannot both be started for one session.
		synchronized (session) {
			
			boolean isActive = clientSessionManager.hasActiveClientSession(session.getClientId());
			boolean isQueued = isQueued(session);
			boolean hasMessages = hasMessages(session);
			
			logger.trace("[{}][{}] Is Active:    {}", getType(), session.getClientId(), isActive);
			logger.trace("[{}][{}] Is Queued:    {}", getType(), session.getClientId(), isQueued);
			logger.trace("[{}][{}] Has Messages: {}", getType(), session.getClientId(), hasMessages);
			
			// The queued flag is set before the job is submitted; it stays true until a job finds
			// nothing more to do or stops inside the resend delay.
			if (isActive && !isQueued && hasMessages) {
				setQueued(session, true);
				logger.debug("[{}] Queuing next message to be sent to {}", getType(), session.getClientId());
				executor.execute(new ClientPublishJob(session, "CHECK_CLIENT"));
			}
		}
	}

	@Override
	public void updateMessage(IClientSession session, InternalMessage message) {
	}

	@Override
	public void addMessage(IClientSession session, InternalMessage message) {
		synchronized (session) {
			
			boolean isActive = clientSessionManager.hasActiveClientSession(session.getClientId());
			// A message without a packet gets a null type, which never equals PUBLISH, so it is
			// always queued.
			ControlPacketType type = message.getPacket() != null ? message.getPacket().getType() : null;
			
			// A QoS 0 publish for an inactive client is dropped instead of queued; QoS 1 and 2
			// publishes and other packet types are kept so checkClient can start delivery once the
			// client is active.
			if (!isActive && 
					ControlPacketType.PUBLISH.equals(type) && message.getQos() == 0) {
				
				if (logger.isTraceEnabled()) {
					logger.trace("[{}] Ignoring {} (topic: {}) message to queue of {} to be sent to inactive {}", 
							getType(), type, message.getTopic(), getQueueCount(session), session.getClientId());
				}
				return;
			}
			
			addQueuedMessage(session, message);
		
			// For an inactive client the message only waits in the queue; for an active one with a
			// job already running, the running chain will reach it through checkQueue.
			if (isActive && !isQueued(session)) {
				setQueued(session, true);
				logger.debug("[{}] Queuing {} message to be sent to {}", getType(), type, session.getClientId());
				executor.execute(new ClientPublishJob(session, "ADD"));
			}
			else if (logger.isTraceEnabled()) {
				logger.trace("[{}] Added {} (topic: {}) message to queue of {} to be sent to {}", 
						getType(), type, message.getTopic(), getQueueCount(session), session.getClientId());
			}
		}
	}
	
	/**
	 * Handles one message from the head of the queue per run and then continues the chain through
	 * checkQueue, or stops after clearing the queued flag.
	 */
	class ClientPublishJob implements Runnable {
		
		final Logger logger = LoggerFactory.getLogger(ClientPublishJob.class);
		
		private IClientSession session;
		private String clientId;
		private String jobSource;
		
		public ClientPublishJob(IClientSession session, String jobSource) {
			this.session = session;
			this.jobSource = jobSource;
			// The client ID is read once here and used for every check in this job, including the
			// active-session lookup.
			this.clientId = session.getClientId();
		}

		@Override
		public void run() {
			synchronized (session) {
				
				// Get the next client message from memory			
				InternalMessage message = peekNextMessage();
				// An empty queue goes through checkQueue, which clears the queued flag.
				if (message == null) {
					// If no message, get out early.
					checkQueue();
					return;
				}
				
				ControlPacket packet = message.getPacket();
				ControlPacketType type = packet.getType();				
				int qos = packet.getFlags().getQos();
				// A message already complete is dropped from the queue and from the in-flight
				// store without being written.
				if (message.isComplete()) {
					logger.debug("[{}] Not sending COMPLETE {} to {} with QoS {} :: {}", 
							getType(), type, clientId, qos, message.hashCode()); 
					removeNextMessage();
					discardInFlightMessage(session, message);
					checkQueue();
					return;
				}

				// Make sure session is active before trying to send to it. 
				if (!clientSessionManager.hasActiveClientSession(clientId)) {
					logger.warn("[{}] No active client session found for {} [{}], [{}], [{}]", 
							getType(), clientId, session.getSessionId(), jobSource, message.debugInfo());
					return;
				}
				
				// In-flight messages go through the QoS handshake path; other messages are written
				// once and removed from the queue.
				if (message.isInFlight()) {
					// Create duplicate flag if necessary
					if (message.isSent()) {		
						// Check window time
						if (System.currentTimeMillis() - message.getSentTimestamp() >= REPUBLISH_DELAY) {
							logger.trace("[{}] Re-sending SENT {} to {} with QoS {}", getType(), type, clientId, qos);
							// If delay is over, continue with send logic
							packet.setDup(true);
						}
						else {
							// Otherwise, stop here until the delay has passed.
							logger.trace("[{}] Not sending SENT {} to {} with QoS {}", getType(), type, clientId, qos);
							setQueued(session, false);
							return;
						}
					}

					String isDup = packet.getFlags().isDup() ? " (dup)" : "";
					
					// If its not end of handshake, store message. If it is, it should already be stored.
					if (!isEndOfHandshake(type)) {
						int id = ControlPacketUtils.getPacketIdentifier(message.getPacket());
						session.storeInFlightMessage(message.getInFlightType(), id, message);
					}

					logger.debug("[{}] Attempting to send {}{} to {} with QoS {}", getType(), type, isDup, clientId, qos);

					try {
						// The write completes later, and its callback runs on the same executor
						// and locks the session, so its body waits until this run releases the
						// lock. Meanwhile the job goes on to mark the message sent and call
						// checkQueue, so a following job may peek this same message and stop
						// inside the resend window.
						ClientSessionUtils.writeControlPacket(packet, session, false)
							.handleAsync((s,t) -> {
								
								synchronized (session) {
								  // Write result, false if none was given
								  boolean success = s != null ? s.booleanValue() : false;
									  
								  // Log any write failure
								  if (t != null) {
									  logger.error("[{}] Write failed for {}{} to {} with QoS {}", getType(), type, isDup, clientId, qos, t);
								  }
	
								  if (success) {
	
									  logger.trace("[{}] Successfully sent {}{} to {} with QoS {}", getType(), type, isDup, clientId, qos);
	
									  // Notify listeners
									  if (ControlPacketType.PUBLISH.equals(type)) {
										  onPublish((Publish)packet);
									  }
	
									  // Remove QoS message
									  int id;
									  // Only PubControlPacket carries a packet identifier; any
									  // other packet uses -1 for the in-flight lookup.
									  if (PubControlPacket.class.isAssignableFrom(packet.getClass())) {
										  id = ((PubControlPacket)packet).getPacketIdentifier();
									  } else {
										  id = -1;
									  }
	
									  // A handshake-ending packet is the last step, so its
									  // in-flight entry is discarded and it leaves the queue. Any
									  // other in-flight message stays at the head of the queue
									  // until it becomes complete.
									  if (isEndOfHandshake(type)) {
										  // In end of handshake, we don't want to remove in-flight message until now.
										  InternalMessage discarded = session.discardInFlightMessage(message.getInFlightType(), id);
										  if(discarded == null)
										{
										  logger.debug("Failed to discard in-flight Message upon processing {}", message.debugInfo());
										  logger.trace(" -> [{}] for {}{} to {} with QoS {} :: {}", 
													  getType(), type, isDup, clientId, qos, message.hashCode(), t);
										}
										  removeNextMessage();
										  
										  checkQueue();
									  } 
									  else {
										  if (message.isComplete()) {
											  checkQueue();
										  }
										  else {
											  // The message is not complete and stays queued;
											  // clearing the flag lets a later checkClient or
											  // addMessage start a new job for it.
											  setQueued(session, false);
										  }
									  }
								  }
								  else {
	
									  logger.warn("[{}] Failed to publish message to session {} with client ID {}", 
											  getType(), session.getSessionId(), clientId);
	
									  // A failed write ends the session as lost; the message is
									  // not removed and the queued flag is not cleared here.
									  endClientSession(session, DisconnectReason.CONNECTION_LOST);
								  }
								  return s;
							  } 
						   }, executor
						);
					} catch (OutboundQueueOverflowException e) {
						
						logger.error("[{}] Error sending {} to {}: {}", getType(), type, clientId, e.getMessage());
						endClientSession(session, DisconnectReason.FORCED_INTERNAL);
						
						return;
					}
					
					// Mark sent if its not COMPLETE
					if (!message.isComplete()) {
						message.markSent(System.currentTimeMillis());
					}
				}
				else {
					logger.debug("[{}] Attempting to send {} to {}", getType(), type, clientId);
					
					try {
						// Write the packet out to the client
						ClientSessionUtils.writeControlPacket(packet, session, false);
					} catch (OutboundQueueOverflowException e) {

						logger.error("[{}] Error sending {} to {}: {}", getType(), type, clientId, e.getMessage());
						endClientSession(session, DisconnectReason.FORCED_INTERNAL);

						return;
					}
					
					if (ControlPacketType.PUBLISH.equals(type)) {
						onPublish((Publish)packet);
					}
							  
					logger.trace("[{}] Removing next outbound message of type {} for {}", getType(), type, clientId);
					removeNextMessage();
				}

				checkQueue();
			}
		}
		
		/**
		 * A clean session also loses all of its subscriptions from the subscription manager, using
		 * the client ID this job captured.
		 */
		private void endClientSession(IClientSession session, DisconnectReason reason) {
			logger.warn("[{}] Ending client session {} with reason {}", 
					getType(), session.getSessionId(), reason);
			clientSessionManager.endClientSession(session.getSessionId(), 
					reason, false);
			if (session.isClean()) {
				logger.debug("[{}] Removing all in memory subscriptions (due to clean session)", getType());
				subscriptionManager.removeAll(clientId, session.getSubscriptions());
			}
		}
		
		private boolean isEndOfHandshake(ControlPacketType type) {
			// PUBACK ends a QoS 1 flow and PUBCOMP ends a QoS 2 flow in MQTT.
			return ControlPacketType.PUBCOMP.equals(type) || ControlPacketType.PUBACK.equals(type);
		}
		
		
		private InternalMessage peekNextMessage() {
			return InFlightType.INBOUND.equals(getType()) ?
					session.peekNextInboundMessage() : session.peekNextOutboundMessage();
		}
				
		private void removeNextMessage() {
			if (InFlightType.INBOUND.equals(getType())) {
				session.removeNextInboundMessage();
			}
			else {
				session.removeNextOutboundMessage();
			}
		}
		
		/**
		 * Records the payload size of a written publish and notifies the server listeners.
		 */
		private void onPublish(Publish packet) {
			// Record the passage of messages through here. 
			int messageByteCount = packet.getPayload().length;
			// The payload length is added to the session's byte counter, and the new total is
			// logged.
			long totalBytesRx = session.incBytesRx(messageByteCount);
			logger.trace("[{}] Publishing message with a payload size of {} bytes to {}", getType(), messageByteCount, clientId);
			logger.debug("[{}] Total byte count received for {} is {}", getType(), clientId, totalBytesRx);
	
			serverListenerManager.notifyOutboundPublish(session, packet);

		}
		
		/**
		 * The packet is cast to PubControlPacket to get its identifier; a message whose in-flight
		 * type is neither INBOUND nor OUTBOUND is left alone.
		 */
		private void discardInFlightMessage(IClientSession session, InternalMessage message) {
			if (InFlightType.INBOUND.equals(message.getInFlightType())) {
				session.discardInFlightMessage(InFlightType.INBOUND, ((PubControlPacket)message.getPacket()).getPacketIdentifier());
			}
			else if (InFlightType.OUTBOUND.equals(message.getInFlightType())) {
				session.discardInFlightMessage(InFlightType.OUTBOUND, ((PubControlPacket)message.getPacket()).getPacketIdentifier());
			}
		}
		
		/**
		 * The job keeps the queued flag true while it schedules a successor, so no other job can
		 * start in between; the lock is reentrant, so calls from inside run are fine.
		 */
		private void checkQueue() {
			synchronized (session) {
				// Forget it if there are no more messages
				if (hasMessages(session)) {
					// If there are messages, add a new job.
					logger.debug("[{}] Client {} has more queued messages, adding another", getType(), clientId);
					executor.execute(new ClientPublishJob(session, "CHECK_QUEUE"));
				}
				else {
					// If there are none left, finish.
					setQueued(session, false);
					logger.debug("[{}] No more queued messages for {}", getType(), clientId);
				}
			}
		}
	}

}
