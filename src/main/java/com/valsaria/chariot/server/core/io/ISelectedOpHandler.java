/*
 * Callbacks the selector workers invoke for ready keys: connect, accept, write and read events.
 * failedReadOp is called when a read or a read registration fails.
 */
package com.valsaria.chariot.server.core.io;

import java.io.IOException;
import java.nio.channels.SelectionKey;

public interface ISelectedOpHandler {
	public void handleConnectOp(SelectionKey key) throws IOException;

	public void handleAcceptOp(SelectionKey key) throws IOException;

	public void handleWriteOp(SelectionKey key);

	public void handleReadOp(SelectionKey key, boolean firstRead) throws IOException;

	public void failedReadOp(SelectionKey key, Throwable t);
}
