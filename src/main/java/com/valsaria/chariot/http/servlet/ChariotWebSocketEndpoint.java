/*
 * Handles one WebSocket connection. Once the connection opens, the first text message must be a
 * JSON ticket and username. The security service checks it and keeps this endpoint as the callback
 * for session stop or expiry. After that check passes, the endpoint registers with the handler,
 * and every later message goes to the handler tagged with this endpoint's id. The handler pushes
 * data back through sendMessage, which blocks until the asynchronous send finishes. The socket is
 * removed from the handler on close, session stop or session expiry.
 */
package com.valsaria.chariot.http.servlet;

import com.valsaria.chariot.api.service.IChariotWebSocket;
import com.valsaria.chariot.api.service.IChariotWebSocketHandler;
import com.valsaria.chariot.api.service.ISecurityService;
import com.valsaria.chariot.api.service.ISecuritySessionCallback;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.websocket.CloseReason;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.MessageHandler;
import jakarta.websocket.Session;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChariotWebSocketEndpoint extends Endpoint implements IChariotWebSocket, ISecuritySessionCallback
{
	static final Logger logger = LoggerFactory.getLogger(ChariotWebSocketEndpoint.class);
	
	// 2 hour idle timeout
	private static final long IDLE_TIMEOUT_MS = 1000 * 60 * 60 * 2;
	// Timeout for a single async send operation
	private static final long WRITE_TIMEOUT_MS = 10000;
	
	/**
	 * Null until onOpen runs; onText and sendMessage both check for null before using it.
	 */
	private Session session;
	private final String id;
	private final String alias;
	private final IChariotWebSocketHandler handler;
	private final ISecurityService securityService;
	private final ObjectMapper mapper;
	private volatile String remoteAddress;
	/**
	 * Flips from false to true once, after the ticket passes validation. It decides whether
	 * incoming text is treated as a ticket or as an application message.
	 */
	private volatile boolean authenticated = false;
	
	public ChariotWebSocketEndpoint(String id, IChariotWebSocketHandler handler, ISecurityService securityService, String alias)
	{
		this.id = id;
		this.handler = handler;
		this.securityService = securityService;
		this.alias = alias;
		this.mapper = new ObjectMapper(); 
	}
	
	@Override
	public void onOpen(Session session, EndpointConfig config)
	{
		this.session = session;
		// Falls back to "unknown" when the session has no "remoteAddress" user property. This
		// value is what ticket validation receives and what the send logs show.
		this.remoteAddress = session.getUserProperties().getOrDefault("remoteAddress", "unknown").toString();
		// 1000 * 60 * 60 * 2 = 7,200,000 ms (two hours), which fits in an int before it is widened
		// to long.
		session.setMaxIdleTimeout(IDLE_TIMEOUT_MS);
		logger.debug("Creating ChariotWebSocket for {}, {}, {}", this.id, this.remoteAddress, this.alias);
		// Without this registration onText is never called, so the connection could never
		// authenticate.
		session.addMessageHandler(String.class, (MessageHandler.Whole<String>) message -> this.onText(message));
	}
	
	@Override
    public void onClose(Session session, CloseReason closeReason)
    {
		logger.debug("WebSocket channel with ID {} has been closed", this.id);
		handler.removeSocket(this);
    }

	@Override
	public void onError(Session session, Throwable cause)
	{
		if(logger.isDebugEnabled())
		{
			logger.debug("WebSocket session with ID [{}] has encountered an error", this.id, cause);
		}
		else
		{
			logger.warn("WebSocket session with ID [{}] has encountered an error: {}", this.id, cause.getMessage());	
		}
	}
	
	public void onText(String message)
	{
		if(session == null)
		{
			return;
		}
		if(!this.authenticated)
		{	
			try
			{
				// Expects JSON such as {"ticket":"...","username":"..."}, filled in through
				// AuthTicket's setters. Malformed JSON and an exception from validateTicket are
				// handled the same way: the socket closes with VIOLATED_POLICY (1008).
				AuthTicket ticket = mapper.readValue(message, new TypeReference<AuthTicket>(){});
				securityService.validateTicket(ticket.getTicket(), ticket.getUsername(), remoteAddress, this);
			}
			catch (Exception e)
			{
				logger.warn("Failed to authenticate Web Socket connection, closing", e);
				// Close connection
				closeSession(CloseReason.CloseCodes.VIOLATED_POLICY, "Unauthorized");
				return;
			}
			logger.debug("Successfully authenticated WebSocket connection");
			// Set only after validateTicket returns normally. addSocket comes after it, so the
			// handler only ever holds authenticated sockets.
			authenticated = true;
			handler.addSocket(this);
			return;
		}
		logger.debug("Received message from WebSocket connection: {}", message);
		// The handler receives the id, not the endpoint, so it matches the message to this socket
		// through the id it got from addSocket.
		handler.onMessage(id, message);
	};
	
	@Override
	public String getId()
	{
		return id;
	}
	
	@Override
	public String getAlias()
	{
		return alias;
	}

	@Override
	public void sendMessage(String message) throws Exception
	{
		if(session == null)
		{
			logger.warn("Null session for {}::{}", id, remoteAddress);
			return;
		}
		logger.debug("Sending message to {}::{}", id, remoteAddress);
		try 
		{
			// The latch turns the asynchronous send into a blocking call bounded by
			// WRITE_TIMEOUT_MS. The one-element array passes the callback's failure back to the
			// waiting thread.
			CountDownLatch latch = new CountDownLatch(1);
			Exception[] sendError = new Exception[1];
			session.getAsyncRemote().sendText(message, result ->
			{
				if (!result.isOK())
				{
					sendError[0] = result.getException() != null
							? new IOException("WebSocket send failed", result.getException())
							: new IOException("WebSocket send failed");
				}
				latch.countDown();
			});
			// On timeout an IOException is thrown, even though the send may still finish later.
			if (!latch.await(WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS))
			{
				throw new IOException("WebSocket send timed out for session " + this.id);
			}
			if (sendError[0] != null)
			{
				throw sendError[0];
			}
		} 
		catch (Exception e)
		{
			logger.error("Error sending message to WebSocket with ID {}", this.id, e);
			// Closes only a session that is still open, then rethrows so the caller sees the
			// failure too.
			if (session.isOpen())
			{
				logger.warn("Closing WebSocket session with ID {}", this.id);
				closeSession(CloseReason.CloseCodes.UNEXPECTED_CONDITION, "Write failed");
			}
			throw e;
		}
	}
	
	/** 
	 * ISecuritySessionCallback methods
	 */
	
	@Override
	public void sessionStopped(String id)
	{
		logger.debug("Chariot UI Session {} Stopped, closing WebSocket session with ID {}", id, this.id);
		// Removed before closing so the handler stops sending to it. onClose may then call
		// removeSocket again when the close completes.
		handler.removeSocket(this);
		closeSession(CloseReason.CloseCodes.NORMAL_CLOSURE, "Session stopped");
	}

	@Override
	public void sessionExpired(String id)
	{
		logger.debug("Chariot UI Session {} Expired, closing WebSocket session with ID {}", id, this.id);
		handler.removeSocket(this);
		closeSession(CloseReason.CloseCodes.NORMAL_CLOSURE, "Session expired");
	}
	
	private void closeSession(CloseReason.CloseCode code, String reason)
	{
		// Skips null or already-closed sessions. A failed close is only logged, so callers such as
		// the security callbacks continue normally.
		if (session != null && session.isOpen())
		{
			try
			{
				session.close(new CloseReason(code, reason));
			}
			catch (IOException e)
			{
				logger.warn("Error closing WebSocket session with ID {}", this.id, e);
			}
		}
	}
	
	/**
	 * Jackson target for the first message. The no-argument constructor and the setters are what
	 * readValue uses to fill it.
	 */
	public static class AuthTicket
	{
		private String ticket;
		private String username;
		
		public AuthTicket() {}
		
		public AuthTicket(String ticket, String username)
		{
			this.ticket = ticket;
			this.username = username;
		}
		
		public String getTicket()
		{
			return ticket;
		}
		
		public String getUsername()
		{
			return username;
		}
		
		public void setTicket(String ticket)
		{
			this.ticket = ticket;
		}
		
		public void setUsername(String username)
		{
			this.username = username;
		}
	}
}
