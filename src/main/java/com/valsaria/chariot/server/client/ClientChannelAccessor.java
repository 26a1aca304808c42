/*
 * Channel handle for one client connection, attached to its selection key. Each write adds a
 * packet to the attachment's pending list and, under the job lock, offers a WriteJob to the
 * connection's write queue only when none is marked as queued. The close operations delegate to
 * the connection and then cancel the key.
 */
package com.valsaria.chariot.server.client;

import com.valsaria.chariot.mqtt.control.ControlPacket;
import com.valsaria.chariot.server.core.ChannelAccessor;
import com.valsaria.chariot.server.core.ConnectionAttachment;
import com.valsaria.chariot.server.core.SocketChannelPacketContext;
import com.valsaria.chariot.server.core.io.WriteJob;
import com.valsaria.chariot.server.core.io.WriteJobPacket;
import com.valsaria.chariot.server.core.io.WriteToken;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.util.UUID;

public class ClientChannelAccessor extends ConnectionAttachment implements ChannelAccessor {

	private UUID id = null;
	private SelectionKey key;
	private AbstractClientConnection clientConnection;
	
    protected ClientChannelAccessor(UUID id, SelectionKey key, 
    		AbstractClientConnection clientConnection, long connectTimestamp) {
    	super(connectTimestamp);
        this.clientConnection = clientConnection;
        this.key = key;
        // Attaching itself to the key lets selector handlers reach this accessor from the key.
        this.key.attach(this);
        this.id = id;
    }
    
    protected ClientChannelAccessor(SelectionKey key, 
    		AbstractClientConnection clientConnection, long connectTimestamp) {
    	super(connectTimestamp);
        this.clientConnection = clientConnection;
        this.key = key;
        this.key.attach(this);
        // When no id is supplied, a random UUID identifies the connection.
        this.id = UUID.randomUUID();
    }
	
    public WriteToken write(ControlPacket packet, boolean disconnect, WriteToken token) {
        // Adding the packet and checking and setting the queued flag under one lock stops
        // concurrent writers from queuing duplicate jobs for the same key; two writes in a row
        // give two pending packets but one WriteJob.
        synchronized (getJobLock()) {
            WriteJobPacket writeJobPacket = new WriteJobPacket(packet, disconnect, token);
            addPacket(writeJobPacket);
            if (!isJobQueued()) {
                clientConnection.getWriteJobQueue().offer(new WriteJob(new SocketChannelPacketContext(key)));
                setJobQueued(true);
            }
            return writeJobPacket.getToken();
        }
    }
    
    @Override
    public WriteToken write(ControlPacket packet, boolean disconnect) {
        synchronized (getJobLock()) {
            WriteJobPacket writeJobPacket = new WriteJobPacket(packet, disconnect);
            addPacket(writeJobPacket);
            if (!isJobQueued()) {
                clientConnection.getWriteJobQueue().offer(new WriteJob(new SocketChannelPacketContext(key)));
                setJobQueued(true);
            }
            return writeJobPacket.getToken();
        }
    }

	@Override
	public void close() throws IOException {
		// Closes through the connection first, then cancels the key so the selector drops it.
		clientConnection.close();
        key.cancel();
	}

	@Override
	public void forceClose() throws IOException {
		// Same order as close(), using the connection's forced close.
		clientConnection.forceClose();
        key.cancel();
	}

	@Override
	public void markConnected() {
		finishConnecting();
	}

	@Override
	public UUID getId() {
		return id;
	}

	@Override
	public Integer getPacketWriteQueueSize() {
		return getQueueSize();
	}
}
