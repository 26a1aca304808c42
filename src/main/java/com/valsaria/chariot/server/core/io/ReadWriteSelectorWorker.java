/*
 * Selector worker for connected channels: it registers each one for read events and reads from it
 * once immediately. On each selection it forwards readable keys to handleReadOp and writable keys
 * to handleWriteOp. Read failures are passed to failedReadOp here rather than thrown, so the base
 * loop's generic cancel-and-close path does not handle them.
 */
package com.valsaria.chariot.server.core.io;

import com.valsaria.chariot.server.core.KeyAttachment;
import com.valsaria.chariot.server.core.ServerSettings;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadWriteSelectorWorker extends AbstractSelectorWorker {
	static final Logger logger = LoggerFactory.getLogger(ReadWriteSelectorWorker.class);

	public ReadWriteSelectorWorker(String name, ISelectedOpHandler opHandler) throws IOException {
		super(name, opHandler);
	}

	@Override
	protected void registerChannel(SelectableChannel channel, Object attachment) {
		UUID channelId = ((KeyAttachment) attachment).getId();
		SelectionKey key = null;
		try {
			key = channel.register(getSelector(), SelectionKey.OP_READ, attachment);
			logger.trace("[{}] Attempting inital read on channel {}", getName(), channelId);
			// Reads once right away with firstRead set, instead of waiting for the selector to
			// report the channel readable.
			getOpHandler().handleReadOp(key, true);
		} catch (IOException e) {
			logger.error("[{}] Error registering channel {}", getName(), channelId, e);
			// A null key means register itself failed, and nothing more is done. Otherwise the
			// handler is told, the channel is closed even if failedReadOp throws, and the key is
			// cancelled.
			if (key != null) {
				try {
					try {
						getOpHandler().failedReadOp(key, e);
					} finally {
						channel.close();
					}
				} catch (IOException closeError) {
					logger.warn("[{}] Error closing channel {}", getName(), channelId, closeError);
				}
				key.cancel();
			}
		}
	}

	@Override
	protected void handleKey(SelectionKey key) throws IOException {
		KeyAttachment attachment = (KeyAttachment) (key.attachment());

		if (!key.isValid()) {
			logger.warn("[{}] Selected key for {} is invalid", getName(), attachment.getId());
			key.cancel();
			return;
		}

		// Socket Channel is readable
		if (key.isReadable()) {
			try {
				this.getOpHandler().handleReadOp(key, false);
			} catch (ClosedChannelException cce) {
				logger.debug("[{}] Channel has been closed [{}]", getName(), attachment.getId());
				getOpHandler().failedReadOp(key, cce);
			} catch (Exception e) {
				if (ServerSettings.getInstance().isDebugModeEnabled()) {
					logger.error("[{}] Error handling read from socket channel [{}]", getName(), attachment.getId(), e);
				} else {
					logger.error("[{}] Error handling read from socket channel [{}]: {}", getName(),
							attachment.getId(), e.getMessage());
				}
				getOpHandler().failedReadOp(key, e);
			}
		}

		// Rechecked because read handling may have cancelled the key, and isWritable throws on a
		// cancelled key.
		if (key.isValid() && key.isWritable()) {
			this.getOpHandler().handleWriteOp(key);
		}
	}
}
