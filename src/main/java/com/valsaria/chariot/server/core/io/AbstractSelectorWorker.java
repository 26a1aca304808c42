/*
 * Runs one NIO selector loop, meant to be driven by its own thread. Other threads queue channels
 * through addChannel, which wakes the blocking select. The loop registers queued channels through
 * the subclass's registerChannel only after handling the current batch of selected keys, so
 * registration happens on the selector thread. Each ready key goes to the subclass's handleKey,
 * and both subclasses here pass events on to the shared ISelectedOpHandler. shutdown clears the
 * running flag and closes the selector, which makes select throw and ends run.
 */
package com.valsaria.chariot.server.core.io;

import java.io.IOException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSelectorWorker implements Runnable {
	static final Logger logger = LoggerFactory.getLogger(AbstractSelectorWorker.class);

	private Selector selector;
	private volatile boolean running;
	/**
	 * Channels waiting for registration, with their attachments. addChannel fills it, and
	 * registerChannels and shutdown empty it. Iterating a synchronized list needs a lock on the
	 * list itself, which every loop here takes.
	 */
	private List<Pair<SelectableChannel, Object>> channels;
	private final String name;
	private ISelectedOpHandler opHandler;

	public AbstractSelectorWorker(String name, ISelectedOpHandler opHandler) throws IOException {
		this.channels = Collections.synchronizedList(new ArrayList<Pair<SelectableChannel, Object>>());
		this.name = name;
		this.running = true;
		this.opHandler = opHandler;
		selector = Selector.open();
	}

	protected abstract void registerChannel(SelectableChannel channel, Object attachment);

	protected abstract void handleKey(SelectionKey key) throws IOException;

	/**
	 * Closes channels that are queued but not yet registered, then closes the selector. Closing
	 * the selector is what unblocks run, since select then throws ClosedSelectorException.
	 */
	public void shutdown() {
		running = false;
		synchronized (channels) {
			for (Pair<SelectableChannel, Object> pair : channels) {
				try {
					pair.getLeft().close();
				} catch (IOException e) {
					logger.error("[{}] Error closing channel for shutdown selector worker", getName(), e);
				}
			}
			channels.clear();
		}
		if (selector != null) {
			try {
				selector.close();
			} catch (IOException e) {
				logger.error("[{}] Error closing selector during shutdown", getName(), e);
			}
		}
	}

	public void addChannel(SelectableChannel channel, Object attachment) {
		synchronized (channels) {
			// The flag is checked under the same lock that shutdown holds while clearing the list.
			// A channel added after shutdown is therefore closed here rather than left in a list
			// nobody drains.
			if (!running) {
				try {
					channel.close();
				} catch (IOException e) {
					logger.error("[{}] Error closing newly added channel for shutdown selector worker", getName(), e);
				}
				return;
			}
			channels.add(Pair.of(channel, attachment));
		}
		// Wakes a blocked select so the loop reaches registerChannels promptly instead of waiting
		// for unrelated I/O.
		selector.wakeup();
	}

	private synchronized void registerChannels() throws IOException {
		synchronized (channels) {
			logger.trace("Registering {} channels", channels.size());
			for (Pair<SelectableChannel, Object> pair : channels) {
				registerChannel(pair.getLeft(), pair.getRight());
			}
			channels.clear();
		}
	}

	@Override
	public void run() {
		SelectionKey key;
		Iterator<SelectionKey> iterator;
		try {
			while (running) {
				logger.trace("[{}] About to select", name);
				int readyCount = selector.select(); // blocks until keys selected
				logger.trace("[{}] Selected {} ready keys", name, readyCount);
				Set<SelectionKey> keys = selector.selectedKeys();
				logger.trace("[{}]          {} selected keys", name, keys.size());

				if (!keys.isEmpty()) {
					iterator = keys.iterator();
					while (iterator.hasNext()) {
						key = iterator.next();
						// The selector never removes keys from its selected set itself, so without
						// this the same key would be handled again on the next pass.
						iterator.remove(); // remove key to prevent processing
											// again
						try {
							handleKey(key);
						} catch (Exception e) {
							logger.error("[{}] Error handling selected key", name, e);
							// A key whose handler threw is cancelled and its channel closed, so the
							// channel is no longer selected or left open.
							key.cancel();
							try {
								key.channel().close();
							} catch (IOException ce) {
								logger.error("[{}] Error closing channel after handler failure", name, ce);
							}
						}
					}
				}
				// Runs after every select, including wakeups with zero ready keys; that is how
				// channels queued by addChannel get registered.
				registerChannels();
			} // end of while
		} catch (ClosedSelectorException cse) {
			// thrown when channels are shutting down and selector disconnected
			// from channels
			logger.debug("Selector closed in {} Selector Worker thread, shutting down", name);
		} catch (Exception e) {
			logger.error("Error in {} Selector Worker thread, shutting down", name, e);
			e.printStackTrace();
		}
	}

	public String getName() {
		return name;
	}

	protected Selector getSelector() {
		return selector;
	}

	protected ISelectedOpHandler getOpHandler() {
		return opHandler;
	}
}
