/*
 * Tells a write caller whether a packet was fully sent; when it was not, the result carries the
 * WriteTracker needed to resume.
 */
package com.valsaria.chariot.server.core;

import com.valsaria.chariot.server.core.io.WriteTracker;

public class ChannelWriteResult {

    private boolean complete = false;
    private WriteTracker tracker;

    private ChannelWriteResult(boolean complete) {
        this.complete = complete;
    }

    /**
     * A result built with a tracker starts with complete set to false.
     */
    private ChannelWriteResult(WriteTracker tracker) {
        this.tracker = tracker;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public WriteTracker getTracker() {
        return tracker;
    }

    public static ChannelWriteResult complete() {
        return new ChannelWriteResult(true);
    }

    public static ChannelWriteResult incomplete(WriteTracker tracker) {
        return new ChannelWriteResult(tracker);
    }
}
