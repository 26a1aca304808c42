/*
 * Accepts Jetty WebSocket upgrades for one alias and wraps each connection in a ChariotWebSocket
 * that must authenticate before its text frames reach the shared handler. configure sets the idle
 * timeout and registers the servlet as its own creator, so createWebSocket runs for every upgrade,
 * strips permessage-deflate from the offered extensions and builds a socket with a fresh UUID.
 * After onConnect, the first text frame is parsed as an AuthTicket and checked by the security
 * service with the socket as its session callback; on success the socket is added to the handler
 * and later frames are forwarded by id. Close events and UI session stop or expiry remove the
 * socket from the handler.
 */
package com.valsaria.chariot.http.servlet;

import com.valsaria.chariot.api.service.IChariotWebSocket;
import com.valsaria.chariot.api.service.IChariotWebSocketHandler;
import com.valsaria.chariot.api.service.ISecurityService;
import com.valsaria.chariot.api.service.ISecuritySessionCallback;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.api.RemoteEndpoint;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.api.extensions.ExtensionConfig;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChariotWebSocketServlet extends WebSocketServlet implements WebSocketCreator {
    final static Logger logger = LoggerFactory.getLogger(ChariotWebSocketServlet.class);
    private static final long serialVersionUID = -3687248317855076905L;
    
    // Long enough that we pretty much never idle timeout.
    private static final long IDLE_TIMEOUT_SECONDS = 7200L;
    /**
     * Upper bound on how long sendMessage blocks waiting for one frame to be written before
     * treating the write as failed.
     */
    private static final long WRITE_TIMEOUT_SECONDS = 10L;
    
    private ISecurityService securityService;
    private IChariotWebSocketHandler webSocketHandler;
    private String alias;
    
    public ChariotWebSocketServlet(String alias, IChariotWebSocketHandler webSocketHandler, ISecurityService securityService) {
        this.alias = alias;
        this.webSocketHandler = webSocketHandler;
        this.securityService = securityService;
    }
    
    @Override
    public void configure(WebSocketServletFactory factory) {
        // The policy takes milliseconds, so 7200 seconds becomes 7,200,000 ms, which is two hours
        // of silence before Jetty drops the connection.
        factory.getPolicy().setIdleTimeout(IDLE_TIMEOUT_SECONDS * 1000);
        factory.setCreator(this);
    }

    @Override
    public Object createWebSocket(ServletUpgradeRequest request, ServletUpgradeResponse response) {
        String remoteAddress = request.getRemoteAddress();
        // The random id is the key passed to handler.onMessage, so the handler can tell
        // connections apart even when they share an address and alias.
        String id = UUID.randomUUID().toString();
        logger.debug("Creating ChariotWebSocket for {}, {}, {}", id, remoteAddress, alias);
        
        // Make sure to negotiate out the permessage-deflate extension
        List<ExtensionConfig> negotiated = new ArrayList<>();
        // Every offered extension except permessage-deflate is kept in the client's order; if the
        // client offered only deflate, or nothing, the response gets an empty list and the
        // connection runs uncompressed.
        for(ExtensionConfig config : request.getExtensions()) {
            logger.debug(" -> Found Ext: {}", config.getName());
            if( !config.getName().equals("permessage-deflate") ) {
                negotiated.add(config);
            }
        }
        response.setExtensions(negotiated);
        
        // Each connection gets its own instance, but all of them share this servlet's handler,
        // security service and alias.
        return new ChariotWebSocket(id, this.webSocketHandler, remoteAddress, this.securityService, this.alias);
    }

    
    @WebSocket
    public static class ChariotWebSocket implements IChariotWebSocket, ISecuritySessionCallback {

        final static Logger logger = LoggerFactory.getLogger(ChariotWebSocket.class);  
        
        /**
         * Session and remote stay null until onConnect runs, which is why onText and sendMessage
         * check the session first.
         */
        private Session session;
        private RemoteEndpoint remote;
        private String id;
        private String remoteAddress;
        private IChariotWebSocketHandler handler;
        private String alias;
        private ISecurityService securityService;
        /**
         * Decides how a text frame is treated: while false it is read as a login ticket, and once
         * set it stays true for the life of the socket.
         */
        private boolean authenticated = false;
        /**
         * Used only to turn the first frame into an AuthTicket.
         */
        private final ObjectMapper mapper;
        
        public ChariotWebSocket(String id, IChariotWebSocketHandler handler, String remoteAddress, ISecurityService securityService, String alias) {
            this.id = id;
            this.handler = handler;
            this.remoteAddress = remoteAddress;
            this.mapper = new ObjectMapper();
            this.securityService = securityService;
            this.alias = alias;
        }
        
        /**
         * @return the remote address end point.
         */
        public RemoteEndpoint getRemote() {
            return this.remote;
        }

        public String getAlias() {
            return this.alias;
        }

        @OnWebSocketClose
        public void onClose(int statusCode, String reason) {
            logger.debug("WebSocket channel with ID {} has been closed", id);
            // Runs whether or not the socket ever authenticated, so removeSocket can be called for
            // a socket that addSocket never saw.
            this.handler.removeSocket(this);
        }

        @OnWebSocketConnect
        public void onConnect(final Session session) {
            this.session = session;
            this.remote = this.session.getRemote();
        }

        @OnWebSocketMessage
        public void onText(final String message) {
            if( this.session == null ) {
                return;
            }
            if( ! this.authenticated ) {
                // Try to process the auth ticket
                try {
                    // Jackson fills ticket and username through the setters, and an unknown JSON
                    // field is rejected by default. Bad JSON, or any exception thrown by
                    // validateTicket, lands in the catch below. Passing this registers the socket
                    // for the sessionStopped and sessionExpired callbacks.
                    AuthTicket ticket = this.mapper.readValue(message, new TypeReference<AuthTicket>() { });
                    this.securityService.validateTicket(ticket.getTicket(), ticket.getUsername(), this.remoteAddress, this);
                } catch (Exception e) {
                    // TODO Write some kind of error back?
                    logger.warn("Failed to authenticate Web Socket connection, closing", e);
                    // 1008 is the WebSocket policy-violation close code. Returning here leaves
                    // authenticated false, so the handler never sees this socket.
                    this.session.close(1008, "Unauthorized");
                    return;  
                }
                logger.debug("Successfully authenticated WebSocket connection");
                // The flag is set before addSocket, so a frame arriving after this point goes to
                // onMessage rather than being read as another ticket.
                this.authenticated = true;
                
                // TODO: Not only after sending a ready message so the client can wait for us to be ready to process
                this.handler.addSocket(this);
                return;
            }
            logger.debug("Received message from WebSocket connection: {}", message);
            // Once authenticated, the raw frame text is passed on unparsed, tagged with this
            // socket's id.
            this.handler.onMessage(this.id, message);
        }
        
        @OnWebSocketError
        public void onError(Session session, Throwable cause) {
            // The full stack trace is logged only at debug level; otherwise only the cause's
            // message is kept, to keep the warn log short.
            if( logger.isDebugEnabled() ) {
                 logger.debug("WebSocket session with ID [{}] has encountered an error", this.id, cause);
            }
            else {
                logger.warn("WebSocket session with ID [{}] has encountered an error: {}", this.id, cause.getMessage());
            }
        }
        
        @Override
        public String getId() {
            return this.id;
        }

        @Override
        public void sendMessage(String message) throws Exception {
            try {
                // TODO: Allow retry?
                if( this.session == null ) {
                    logger.warn("Null session for {}::{}", this.id, this.remoteAddress);
                    return;
                }
                logger.debug("Sending message to {}::{}", this.id, this.remoteAddress);
                Future<Void> future = this.remote.sendStringByFuture(message);
                // Blocks the caller for up to WRITE_TIMEOUT_SECONDS. A timeout or a send error
                // throws here and is handled by the catch below.
                future.get(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            }
            catch( Exception ex ) {
                logger.error("Error sending message to WebSocket with ID {}", id, ex);
                // A failed write closes an open session with 1011, the server-error code, and then
                // rethrows so the caller also learns of the failure.
                if( this.session.isOpen() ) {
                    logger.warn("Closeing WebSocket session with ID {}", this.id);
                    this.session.close(1011, "Write failed");
                }
                // TODO: Counter?
                throw ex;
            }
        }

		@Override
		public void sessionStopped(String sessionId) {
			logger.debug("Chariot UI Session {} Stopped, closing WebSocket session with ID {}", sessionId, this.id);
			// Removal happens here and again in onClose, so the handler stops sending to this
			// socket before the close completes.
			this.handler.removeSocket(this);
			if( this.session != null ) {
				// TODO: Maybe we don't want to close on logout, rather wait for a new ticket?
				this.session.close();
			}
		}

		@Override
		public void sessionExpired(String sessionId) {
			logger.debug("Chariot UI Session {} Expired, closing WebSocket session with ID {}", sessionId, this.id);
			// Same teardown as sessionStopped: the handler forgets the socket, then the connection
			// is closed if it ever connected.
			this.handler.removeSocket(this);
			if( this.session != null ) {
				// TODO: Maybe we don't want to close on logout, rather wait for a new ticket?
				this.session.close();
			}
		}
    }
    
    /**
     * The JSON shape expected in the first frame, with ticket and username fields. Jackson needs
     * the no-argument constructor and the setters to build it.
     */
    public static class AuthTicket {
        private String ticket;
        private String username;
        
        public AuthTicket() {
            
        }
        
        public AuthTicket(String ticket, String username) {
            this.ticket = ticket;
            this.username = username;
        }
        
        public String getTicket() {
            return this.ticket;
        }
        
        public String getUsername() {
            return this.username;
        }
        
        public void setTicket(String ticket) {
            this.ticket = ticket;
        }
        
        public void setUsername(String username) {
            this.username = username;
        }
    }
}
