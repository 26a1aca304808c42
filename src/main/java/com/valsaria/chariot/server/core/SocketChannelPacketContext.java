/*
 * Packet context that also keeps the selection key, from which the socket channel is read on
 * demand.
 */
package com.valsaria.chariot.server.core;

import com.valsaria.chariot.server.core.io.PacketContext;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class SocketChannelPacketContext extends PacketContext
{
    private SelectionKey key;
    
    public SocketChannelPacketContext(SelectionKey key)
    {
        // The key's attachment must be a ConnectionAttachment, or this cast throws.
        super((ConnectionAttachment)key.attachment());
        this.key = key;
    }
    
    public SocketChannelPacketContext(SelectionKey key, ConnectionAttachment attachment)
    {
        super(attachment);
        this.key = key;
    }
    
    public SocketChannel getChannel()
    {
        // Assumes the key was registered for a SocketChannel.
        return (SocketChannel)key.channel();
    }
    
    public SelectionKey getKey()
    {
        return key;
    }
}
