/*
 * A write job for one packet context, flagged as a retry when the write worker takes it from the
 * retry queue.
 */
package com.valsaria.chariot.server.core.io;

public class WriteJob extends PacketJob {

    boolean isRetry = false;

    /**
     * Constructor
     *
     * @param context
     */
    public WriteJob(PacketContext context) {
        super(context);
    }

    public boolean isRetry() {
        return isRetry;
    }

    public void setRetry(boolean isRetry) {
        this.isRetry = isRetry;
    }

}
