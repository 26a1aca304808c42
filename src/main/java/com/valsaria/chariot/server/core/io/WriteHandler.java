package com.valsaria.chariot.server.core.io;

import com.valsaria.chariot.mqtt.control.ControlPacket;
import com.valsaria.chariot.server.core.ChannelWriteResult;
import com.valsaria.chariot.server.core.ConnectionAttachment;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * The handler methods for the Write Workers
 */
public interface WriteHandler {

    /**
     * Handles the closing of the selection key
     *
     * @param key
     */
    void handleClose(SelectionKey key) throws IOException;

    /**
     * Called to handle the I/O exception caused by a write error
     *
     * @param key
     * @param context
     */
    void handleWriteError(SelectionKey key, PacketContext context, Throwable t);

    /**
     * Handle writing the packet on the connected socket channel
     *
     * @param channel
     * @param attachment
     * @param controlPacket
     * @param tracker
     * @throws IOException
     * @return
     */
    ChannelWriteResult handleWrite(SocketChannel channel, ConnectionAttachment attachment, ControlPacket controlPacket,
                          WriteTracker tracker) throws IOException;

    /**
     * Disconnect the client due to exceeding the maximum queue size
     * 
     * @param attachment
     */
    void handleDisconnect(ConnectionAttachment attachment);
}
