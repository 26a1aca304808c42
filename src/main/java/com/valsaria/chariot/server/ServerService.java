package com.valsaria.chariot.server;

import com.valsaria.chariot.mqtt.model.InternalMessage;
import com.valsaria.chariot.server.model.ServerStatus;

import java.util.List;
import java.util.Map;

/**
 * The MQTT server service for CHARIOT.
 */
public interface ServerService {

	/**
	 * Start the MQTT server.
	 * 
	 * @return The server status.
	 */
	ServerStatus start();
	
	/**
	 * Stop the MQTT server.
	 * 
	 * @return True if the server was successfully stopped or the 
	 * server was not running, false otherwise.
	 */
	boolean stop();
	
	/**
	 * Get the current server status.
	 * 
	 * @return The server status.
	 */
	ServerStatus getServerStatus();

	/**
	 * Sets up one or more CHARIOT server properties.
	 * 
	 * @param props The properties to setup.
	 */
	void setup(Map<String, Object> props);
	
	/**
	 * Register a new listener for this server implementation.
	 * 
	 * @param listener The new listener.
	 */
	void registerListener(IServerListener listener);
	
	/**
	 * Unregister a registered listener.
	 * 
	 * @param listener The registered listener.
	 */
	void unregisterListener(IServerListener listener);

	/**
	 * Get a list of all clients known to the server.
	 * 
	 * @return A List of ClientInfo objects corresponding to the clients known to the server.
	 */
	List<ClientInfo> getClients();

	/**
	 * Gets the current number of active client.
	 * 
	 * @return The number of active clients.
	 */
	int getActiveClientCount();

	/**
	 * Gets the LWT payload associated with the client having the provided client id.
	 * 
	 * @param clientId The client id whose LWT is desired.
	 * @return A byte array representing the LWT payload or null if not LWT.
	 */
	byte[] getLwtPayload(String clientId);

	/**
	 * Disconnects (but does not remove) the client having the provided clientId.
	 * 
	 * @param clientId The client id to disconnect.
	 * @return true if the client was disconnected, false otherwise.
	 */
	boolean disconnectClient(String clientId);

	/**
	 * Removes (and disconnects) the client having the provided clientId.
	 * 
	 * @param clientId The client id to remove.
	 * @return true if the client was disconnected, false otherwise.
	 */
	boolean removeClient(String clientId);
	
	
	/**
	 * Hands a message built inside the server to the publishing path, not one received from a
	 * client.
	 */
	void publishMessage(InternalMessage message);
	
}
