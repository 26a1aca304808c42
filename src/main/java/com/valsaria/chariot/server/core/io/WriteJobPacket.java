/*
 * Carries one outbound control packet, whether the connection closes after it is written, and a
 * token completed with the write's outcome.
 */
package com.valsaria.chariot.server.core.io;

import com.valsaria.chariot.mqtt.control.ControlPacket;

/**
 * Holds write job packet and its write callback
 */
public class WriteJobPacket {

    private ControlPacket packet;
    private boolean close;
    private WriteToken token;

    /**
     * A null packet gets no token; the write worker treats such an entry as the end of its work
     * or, with close set, as a close request.
     */
    public WriteJobPacket(ControlPacket packet, boolean close) {
        this.packet = packet;
        this.close = close;
        // Ignore callback when packet is null
        this.token = (packet != null) ? new WriteToken(packet.getType()) : null;
    }

    public WriteJobPacket(ControlPacket packet, boolean close, WriteToken token) {
        this.packet = packet;
        this.close = close;
        this.token = token;
    }

    public ControlPacket getPacket() {
        return packet;
    }

    public boolean isClose() {
        return close;
    }

    public WriteToken getToken() {
        return token;
    }

}
