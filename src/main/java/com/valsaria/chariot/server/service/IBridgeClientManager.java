/*
 * Declares the contract for managing bridge clients. An implementation is given a publish handler,
 * an SSL context and the server listener manager, and it is started and stopped through startup
 * and shutdown. It forwards publishes with topic, QoS, payload, retain flag and context, and it
 * reports per-client status as BridgeClientStatus entries of the kind ServerStatus holds.
 */
package com.valsaria.chariot.server.service;

import com.valsaria.chariot.mqtt.model.PublishContext;
import com.valsaria.chariot.server.bridge.BridgeClientStatus;
import com.valsaria.chariot.server.core.PublishHandler;
import com.valsaria.chariot.server.impl.ServerListenerManager;

import java.util.List;

import javax.net.ssl.SSLContext;

/**
 * Interface for the Bridge Client, starting and connecting to brokers.
 */
public interface IBridgeClientManager {
    public void publish(String topic, int qos, byte[] payload, boolean retain,
            PublishContext ctx);

    public void setPublishHandler(PublishHandler publishHandler);

    public void setSslContext(SSLContext sslContext);

    public void setServerListenerManager(
            ServerListenerManager listener);

    public void startup();

    public void shutdown();
    
    public List<BridgeClientStatus> getAllClientStatus();
}
