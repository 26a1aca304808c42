/*
 * Callback that receives a decoded control packet along with its channel context.
 */
package com.valsaria.chariot.server.core;

import com.valsaria.chariot.mqtt.control.ControlPacket;

public interface IPacketHandler {
    public void handlePacket(ChannelContext channelContext, ControlPacket packet);
}
