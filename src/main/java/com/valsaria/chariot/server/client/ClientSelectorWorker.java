/*
 * Runs the selector loop for an outgoing client connection. A channel is registered for OP_CONNECT
 * only, so the first event is always the connect. handleKey forwards connect, read and write
 * readiness to the op handler in that order and reports read failures back to it.
 */
package com.valsaria.chariot.server.client;

import com.valsaria.chariot.server.core.io.AbstractSelectorWorker;
import com.valsaria.chariot.server.core.io.ISelectedOpHandler;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientSelectorWorker extends AbstractSelectorWorker {
	static final Logger logger = LoggerFactory.getLogger(ClientSelectorWorker.class);

	public ClientSelectorWorker(String name, ISelectedOpHandler opHandler) throws IOException {
		super(name, opHandler);
		
	}

	@Override
	protected void registerChannel(SelectableChannel channel, Object attachment) {
		try {
			logger.trace("Registering channel with interested ops: OP_CONNECT");
			// Connect interest only; the op handler's connect handling switches the key to OP_READ
			// once the connect finishes.
			channel.register(getSelector(), SelectionKey.OP_CONNECT);
		} catch (IOException e) {
			logger.error("[{}] Error registering channel", getName(), e);
		}
	}

	@Override
	protected void handleKey(SelectionKey key) throws IOException {
		if (!key.isValid()) {
			logger.warn("[{}] Selected key is invalid", getName());
			return;
		}

		if (key.isConnectable()) {
			// Handle a connect
			getOpHandler().handleConnectOp(key);
			// Returns so that a key that has just connected is not tested for read or write in the
			// same pass.
			return;
		}

		if (key.isReadable() ) {
			try {
				logger.trace("[{}] Handling read",getName());
				getOpHandler().handleReadOp(key, false);
			} catch (ClosedChannelException e) {
				// A closed channel is expected on disconnect, so it is logged at info, yet it
				// still goes to failedReadOp.
				logger.info("[{}] Channel has been closed", getName());
				getOpHandler().failedReadOp(key, e);
			} catch (Throwable t) {
				// The full stack trace is logged only when debug is on; otherwise only the message
				// is logged.
				if (logger.isDebugEnabled() ) {
					logger.error("[{}] Error handling read from socket channel", getName(), t);

				} else {
					logger.error("[{}] Error handling read from socket channel: {}", getName(), t.getMessage());
				}
				getOpHandler().failedReadOp(key, t);
			}
		}
		// Validity is checked again because read handling can cancel the key, and isWritable on a
		// cancelled key throws CancelledKeyException.
		if (key.isValid() && key.isWritable()) {
			// Handle a write
			getOpHandler().handleWriteOp(key);
			return;
		}
	}

}
