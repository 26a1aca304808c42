/*
 * Holds the outcome of one channel read: the buffer holding the data, the byte count, whether more
 * data is waiting, and whether the channel has closed. handleReadOp parses only when the count is
 * positive, keeps looping while hasMore is set, and queues a close job when isClosed is set.
 */
package com.valsaria.chariot.server.core;

import java.nio.ByteBuffer;

public class ChannelReadResult {

    private ByteBuffer buffer;
    /**
     * A value of -1 is treated as a failed close by handleReadOp.
     */
    private int bytesRead;
    private boolean isClosed = false;
    private boolean hasMore = false;

    public ChannelReadResult(ByteBuffer buffer, int bytesRead, boolean hasMore, boolean closed) {
        this.buffer = buffer;
        this.bytesRead = bytesRead;
        this.hasMore = hasMore;
        this.isClosed = closed;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public int getBytesRead() {
        return bytesRead;
    }

    public boolean isClosed() {
        return isClosed;
    }

    public boolean hasMore() {
        return hasMore;
    }

    /**
     * Has a null buffer and 0 bytes, so handleReadOp skips parsing and queues a close that is not
     * marked as failed.
     */
    public static ChannelReadResult getClosedResult() {
        return new ChannelReadResult(null,0,false,true);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ChannelReadResult [buffer=");
        builder.append(buffer);
        builder.append(", bytesRead=");
        builder.append(bytesRead);
        builder.append(", isClosed=");
        builder.append(isClosed);
        builder.append(", hasMore=");
        builder.append(hasMore);
        builder.append("]");
        return builder.toString();
    }
}
