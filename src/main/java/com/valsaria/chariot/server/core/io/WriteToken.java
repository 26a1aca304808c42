package com.valsaria.chariot.server.core.io;

import com.valsaria.chariot.mqtt.control.ControlPacketType;

import java.util.concurrent.CompletableFuture;

/**
 * Represents a token which can be used as a completion callback for a pending write
 */
public class WriteToken extends CompletableFuture<Boolean> {
    private ControlPacketType packetType;

    public WriteToken(ControlPacketType packetType) {
        this.packetType = packetType;
    }

    public ControlPacketType getPacketType() {
        return packetType;
    }
}
