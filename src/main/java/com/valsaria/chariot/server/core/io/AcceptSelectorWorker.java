/*
 * Selector worker for listening channels: it registers each queued channel for accept events. When
 * one fires, it tags the key with a fresh random UUID and passes it to the op handler's
 * handleAcceptOp.
 */
package com.valsaria.chariot.server.core.io;

import com.valsaria.chariot.server.core.KeyAttachment;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AcceptSelectorWorker extends AbstractSelectorWorker {
	static final Logger logger = LoggerFactory.getLogger(AcceptSelectorWorker.class);

	public AcceptSelectorWorker(String name, ISelectedOpHandler opHandler) throws IOException {
		super(name, opHandler);
	}

	@Override
	protected void registerChannel(SelectableChannel channel, Object attachment) {
		try {
			channel.register(getSelector(), SelectionKey.OP_ACCEPT, attachment);
			logger.debug("[{}] Registered SelectableChannel: {}", getName(), channel);
		} catch (IOException e) {
			UUID id = null;
			if (attachment != null) {
				// The attachment is only read here, for the ID in the log line; a null attachment
				// logs a null ID.
				id = ((KeyAttachment) attachment).getId();
			}
			logger.error("[{}] Error registering SelectableChannel: {}, ID: {}", new Object[] { getName(), channel, id, e });
		}
	}

	@Override
	protected void handleKey(SelectionKey key) throws IOException {

		// Accept the new connection and hand it over to the op handler
		if (key.isValid() && key.isAcceptable()) {
			try {
				logger.debug("[{}] Handling accept from socket channel", getName());
				// Replaces the attachment given at registration; handleAcceptOp sees this new UUID
				// on the key.
				key.attach(UUID.randomUUID());
				this.getOpHandler().handleAcceptOp(key);
			} catch (Exception e) {
				logger.debug("[{}] Error accepting a new connection: {}", getName(), e.getMessage());
			}
		} else {
			logger.error("[{}] ServerKey is not acceptable", getName());
		}

	}

}
