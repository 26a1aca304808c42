/*
 * Builds a ready-to-use server for embedding from caller-supplied authentication and authorization
 * services. The remaining collaborators are filled in locally: a default subscription manager, an
 * in-memory persistence stub that holds one resource, a bridge manager whose methods do nothing,
 * and a no-op alert service. The caller gets back the configured server as a ServerService.
 */
package com.valsaria.chariot.server.embedded;

import com.valsaria.chariot.api.model.PersistedResource;
import com.valsaria.chariot.api.service.IAuthenticationService;
import com.valsaria.chariot.api.service.IAuthorizationService;
import com.valsaria.chariot.api.service.impl.NoOpAlertService;
import com.valsaria.chariot.api.service.impl.NoOpPersistenceService;
import com.valsaria.chariot.mqtt.model.PublishContext;
import com.valsaria.chariot.server.ServerService;
import com.valsaria.chariot.server.bridge.BridgeClientStatus;
import com.valsaria.chariot.server.core.PublishHandler;
import com.valsaria.chariot.server.impl.DefaultSubscriptionManager;
import com.valsaria.chariot.server.impl.Server;
import com.valsaria.chariot.server.impl.ServerListenerManager;
import com.valsaria.chariot.server.service.IBridgeClientManager;

import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;

public class EmbeddedServer {
	
	/**
	 * Only the two security services come from the caller; each call creates a fresh server with
	 * its own new collaborator instances.
	 */
	public static ServerService create(IAuthenticationService authenticationService, IAuthorizationService authorizationService) {
		Server server = new Server();
		server.bindIAuthenticationService(authenticationService);
		server.bindIAuthorizationService(authorizationService);
		server.bindISubscriptionManager(new DefaultSubscriptionManager());
		server.bindIPersistenceService(new EmbeddedPersistenceService());
		server.bindIBridgeClientManager(new EmbeddedBridgeClientManager());
		server.bindIAlertService(new NoOpAlertService());
		return server;
		
	}
	
    /**
     * Stores at most one resource. Whatever was last created or updated is kept, and it replaces
     * the previous one.
     */
    private static class EmbeddedPersistenceService extends NoOpPersistenceService {
    	private PersistedResource<?> resource;
		public boolean	create( PersistedResource<?> resource ) {
			this.resource = resource;
			return true;
		}
		public boolean	update( PersistedResource<?> resource ) {
			this.resource = resource;
			return true;
		}
		/**
		 * Ignores type and id and returns the single held resource. This is null before any
		 * create/update and after any delete.
		 */
		public PersistedResource<?>	read( String type, Object id ) {
			return resource;
		}
		/**
		 * Clears the held resource whatever type and id are given, and still reports success.
		 */
		public boolean	delete( String type, Object id ) {
			resource = null;
			return true;
		}
    }
    
	/**
	 * Stands in for bridging: publishes and lifecycle calls are accepted and dropped, so the
	 * embedded server never forwards to other brokers.
	 */
	private static class EmbeddedBridgeClientManager implements IBridgeClientManager {
		
		@Override
		public void publish(String topic, int qos, byte[] payload, boolean retained, PublishContext context) {
		}
		
		@Override
		public void setPublishHandler(PublishHandler publishHandler) {
		}
		
		@Override
		public void setSslContext(SSLContext sslContext) {
		}
		
		@Override
		public void startup() {
		}
		
		@Override
		public void shutdown() {
		}
		
		@Override
		public List<BridgeClientStatus> getAllClientStatus() {
			// Returns the shared immutable empty list, so callers must not add to it.
			return Collections.emptyList();
		}
		
		@Override
		public void setServerListenerManager(ServerListenerManager serverListenerManager) {
		}
	}

}
