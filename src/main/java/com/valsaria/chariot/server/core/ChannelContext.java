/*
 * Immutable snapshot of one accepted connection, holding its id, remote address, an accessor for
 * writing and closing, its connection type and its connect time. The connect time is used to
 * compute how long the client has been connected.
 */
package com.valsaria.chariot.server.core;

import com.valsaria.chariot.common.model.ConnectionType;

import java.net.InetAddress;
import java.util.UUID;

public class ChannelContext {
    private final UUID id;
    private final InetAddress address;
    private final ChannelAccessor accessor;
    /**
     * Compared against System.currentTimeMillis(), so it must be in milliseconds since the epoch.
     */
    private final long connectTimestamp;
    private final ConnectionType type;

    public ChannelContext(UUID id, InetAddress address, ChannelAccessor accessor, long connectTimestamp, ConnectionType type) {
        this.id = id;
        this.address = address;
        this.accessor = accessor;
        this.connectTimestamp = connectTimestamp;
        this.type = type;
    }

    public UUID getId() {
        return id;
    }

    public InetAddress getAddress() {
        return address;
    }

    public ChannelAccessor getAccessor() {
        return accessor;
    }

    /**
     * Get the duration which the client has been connected in milliseconds
     * @return the duration the client has been connected for
     */
    public long getConnectedMs() {
        // For example, a timestamp taken 1500 ms ago gives 1500.
        return System.currentTimeMillis() - this.connectTimestamp;
    }

    public ConnectionType getType() {
        return this.type;
    }
}
