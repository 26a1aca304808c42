/*
 * Contract for a service that lists the web socket aliases it serves, tracks sockets as they are
 * added and removed, and receives text messages by socket id.
 */
package com.valsaria.chariot.api.service;

import java.util.List;

public interface IChariotWebSocketHandler {

    public List<String> getWebSocketAliases();
    public void addSocket(IChariotWebSocket socket);
    public void removeSocket(IChariotWebSocket socket);
    public void onMessage(String socketId, String message);

}
