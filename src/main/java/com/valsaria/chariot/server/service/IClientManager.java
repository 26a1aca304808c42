/*
 * Declares the callbacks through which one client's connection progress is reported. They cover
 * connect completion with a return code, connect failure with a cause, and disconnection by cause
 * or by reason. They also cover each control packet received and each one written, received
 * publishes, and subscribe and unsubscribe acknowledgements. getClientState exposes the resulting
 * state.
 */
package com.valsaria.chariot.server.service;

import com.valsaria.chariot.mqtt.control.ConnectReturnCode;
import com.valsaria.chariot.mqtt.control.ControlPacket;
import com.valsaria.chariot.mqtt.control.Publish;
import com.valsaria.chariot.mqtt.control.Suback;
import com.valsaria.chariot.mqtt.control.Unsuback;
import com.valsaria.chariot.server.client.ClientState;
import com.valsaria.chariot.server.core.DisconnectReason;

/**
 * Interface definition for managing a client.
 */
public interface IClientManager {

    public void disconnect(Throwable cause);

    public void disconnect(DisconnectReason reason);

    public void connectComplete(ConnectReturnCode returnCode);

    public void connectFailed(Throwable cause);

    public void writeComplete(ControlPacket controlPacket);

    public void packetReceived(ControlPacket controlPacket);

    public void publishReceived(Publish publish);

    public void subscribeComplete(Suback suback);

    public void unsubscribeComplete(Unsuback unsuback);

    public ClientState getClientState();

}
