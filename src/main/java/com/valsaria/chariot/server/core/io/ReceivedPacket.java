/*
 * Pairs a received MQTT control packet with the channel context it arrived on, so both travel as
 * one value; there are no setters, so neither reference changes after construction.
 */
package com.valsaria.chariot.server.core.io;

import com.valsaria.chariot.mqtt.control.ControlPacket;
import com.valsaria.chariot.server.core.ChannelContext;

/**
 * Holds MQTT Control Packet and its associated context
 */
public class ReceivedPacket {

    private ControlPacket packet;

    private ChannelContext channelContext;

    public ReceivedPacket(ControlPacket packet, ChannelContext channelContext) {
        this.packet = packet;
        this.channelContext = channelContext;
    }

    public ControlPacket getPacket() {
        return packet;
    }

    public ChannelContext getChannelContext() {
        return channelContext;
    }

}
