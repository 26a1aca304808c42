/*
 * MQTT listener over plain socket channels, built on AbstractConnectionListener. An accept yields
 * a non-blocking SocketChannel, which goes to the selector worker under a new KeyAttachment with a
 * random UUID. Reads go straight from the channel into the caller's buffer. Writes copy a packet's
 * bytes into a new buffer and loop until every byte is sent before reporting completion. Both
 * close paths pass the connection id to the inherited close.
 */
package com.valsaria.chariot.server.core;

import com.valsaria.chariot.common.model.ConnectionType;
import com.valsaria.chariot.mqtt.control.ControlPacket;
import com.valsaria.chariot.server.core.io.AbstractSelectorWorker;
import com.valsaria.chariot.server.core.io.PacketContext;
import com.valsaria.chariot.server.core.io.ReceivedPacket;
import com.valsaria.chariot.server.core.io.WriteTracker;
import com.valsaria.chariot.server.impl.ServerStatsTracker;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultConnectionListener extends AbstractConnectionListener {
    static final Logger logger = LoggerFactory.getLogger(DefaultConnectionListener.class);

    /**
     * Fixed read buffer size in bytes, returned for every attachment.
     */
    static final int READ_BUFFER_SIZE = 1024;

    public DefaultConnectionListener(PacketHandler handler, String hostname, int port, int sslPort, QueueManager<UUID, ReceivedPacket> queue, int maxMessageSize, int maxConnectSize, int maxOutboundQueueSize, long connectTimeout, ServerStatsTracker tracker) {
        super(handler, hostname, port, queue, maxMessageSize, maxConnectSize, maxOutboundQueueSize, connectTimeout, ConnectionType.MQTT, tracker);
    }

    @Override
    protected void handleAccept(AbstractSelectorWorker worker, SelectionKey key) throws IOException {
        logger.debug("Accepting an new connection");
        ServerSocketChannel serveSocketChannel = (ServerSocketChannel) key.channel();
        SocketChannel channel = serveSocketChannel.accept();
        // A non-blocking server channel's accept returns null when no connection is pending, and
        // then the key is ignored.
        if (channel == null) {
            return;
        }
        // Selector registration needs non-blocking mode, so this must happen before the channel
        // goes to the worker.
        channel.configureBlocking(false);
        KeyAttachment attachment = new KeyAttachment(UUID.randomUUID());
        logger.debug("New Client Session with id {}", attachment.getId());
        worker.addChannel(channel, attachment);
    }

    @Override
    protected int getReadBufferCapacity(ConnectionAttachment keyAttachment) {
        return READ_BUFFER_SIZE;
    }

    @Override
    public ChannelReadResult read(ByteBuffer buffer, PacketContext context) throws IOException {
        SocketChannel channel = ((SocketChannelPacketContext) context).getChannel();
        int bytesRead = channel.read(buffer);
        // bytesRead drives both flags: the third argument is true when at least one byte arrived,
        // and the fourth is true when read returned -1 at end of stream; a read of 0 sets neither.
        return new ChannelReadResult(buffer, bytesRead, bytesRead > 0, (bytesRead < 0));
    }

    @Override
    public ChannelWriteResult write(SocketChannel channel, ConnectionAttachment keyAttachment, ControlPacket packet, WriteTracker oldTracker) throws IOException {
        byte[] bytes = packet.getBytes();
        int length = bytes.length;
        ByteBuffer buf = ByteBuffer.allocate(length);
        buf.clear();
        buf.put(packet.getBytes());
        buf.flip();
        // The thread stays in this loop until the socket accepts every byte, so the result is
        // always complete and never partial.
        while (buf.hasRemaining()) {
            channel.write(buf);
        }
        // Counts the whole packet length, since the loop exits only once every byte is written.
        getServerStatsTracker().onBytesOut(length);
        return ChannelWriteResult.complete();
    }

    @Override
    public void forceClose(SocketChannel channel, ConnectionAttachment keyAttachment) throws IOException {
        UUID id = keyAttachment.getId();
        logger.debug("Forcefully closing SocketChannel for {}", id);
        close(id, channel);
    }

    @Override
    public void close(SocketChannel channel, ConnectionAttachment keyAttachment) throws IOException {
        UUID id = keyAttachment.getId();
        logger.debug("Closing SocketChannel for {}", id);
        close(id, channel);
    }

    @Override
    public ConnectionType getConnectionType() {
        return ConnectionType.MQTT;
    }

}
