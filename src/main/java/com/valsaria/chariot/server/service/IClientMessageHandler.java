/*
 * Declares how messages are added or updated for a client session and how a session is checked;
 * each method takes the session first.
 */
package com.valsaria.chariot.server.service;

import com.valsaria.chariot.mqtt.model.InternalMessage;

public interface IClientMessageHandler {

    void addMessage(IClientSession clientSession, InternalMessage message);

    void updateMessage(IClientSession clientSession,
            InternalMessage message);

    void checkClient(IClientSession clientSession);
}
