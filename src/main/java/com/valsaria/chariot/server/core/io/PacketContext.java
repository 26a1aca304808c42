/*
 * Abstract holder of the ConnectionAttachment for a packet's connection; readPacket takes the
 * connection UUID from it.
 */
package com.valsaria.chariot.server.core.io;

import com.valsaria.chariot.server.core.ConnectionAttachment;

public abstract class PacketContext {
	private ConnectionAttachment attachment;
	
	public PacketContext(ConnectionAttachment attachment) {
		this.attachment = attachment;
	}
	
    public ConnectionAttachment getAttachment() {
        return attachment;
    }
}
