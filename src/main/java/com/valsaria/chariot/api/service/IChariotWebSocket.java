/*
 * Contract for one open web socket, giving its id and alias and sending it text messages.
 */
package com.valsaria.chariot.api.service;

public interface IChariotWebSocket {

    public String getId();
    public void sendMessage(String message) throws Exception;
    public String getAlias();

}
