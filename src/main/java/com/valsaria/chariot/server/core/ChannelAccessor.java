/*
 * Lets the server act on one client connection without touching its socket: queue a packet
 * together with a close flag, close the connection gracefully or forcibly, mark it connected, or
 * read its pending-write count.
 */
package com.valsaria.chariot.server.core;

import com.valsaria.chariot.mqtt.control.ControlPacket;
import com.valsaria.chariot.server.core.io.WriteToken;

import java.io.IOException;

public interface ChannelAccessor {

    WriteToken write(ControlPacket packet, boolean close) throws OutboundQueueOverflowException;
    void close() throws IOException;
    void forceClose() throws IOException;
    void markConnected();
    Integer getPacketWriteQueueSize();
}
