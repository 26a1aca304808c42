/*
 * Reports the result of disconnecting one client from one server. The two ids are fixed at
 * construction, while success and message can be set afterwards through the setters or through the
 * chaining with-methods.
 */
package com.valsaria.chariot.client;

/* Class: DisconnectResponse
* Returns API responses for the disconnect endpoint
*/

public class DisconnectResponse {
	private final String clientId;
	private final String serverId;
    
    // Response values
    private boolean success;
    private String message;
    
    /**
     * success starts as false and message as null until a later constructor argument, setter or
     * with-method sets them.
     */
    public DisconnectResponse(String clientId, String serverId) {
        this.clientId = clientId;
        this.serverId = serverId;
    }
    
    public DisconnectResponse(String clientId, String serverId, boolean success) {
        this.clientId = clientId;
        this.serverId = serverId;
        this.success = success;
    }
    
    public DisconnectResponse(String clientId, String serverId, boolean success, String message) {
        this.clientId = clientId;
        this.serverId = serverId;
        this.success = success;
        this.message = message;
    }
    
    public String getClientId() {
        return this.clientId;
    }
    
    public String getServerId() {
        return this.serverId;
    }
    
    public boolean isSuccess() {
        return this.success;
    }
    
    public String getMessage() {
        return this.message;
    }
    
    public void setSuccess(boolean success) {
        this.success = success;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
    
    /**
     * Changes this instance and returns it, so calls can be chained, as in new
     * DisconnectResponse(c, s).withSuccess(true).withMessage(DisconnectMessage.SUCCESS).
     */
    public DisconnectResponse withMessage(String message) {
        this.message = message;
        return this;
    }
    
    public DisconnectResponse withSuccess(boolean success) {
        this.success = success;
        return this;
    }
}
