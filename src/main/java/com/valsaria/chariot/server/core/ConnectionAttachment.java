/*
 * Holds per-connection write state: a queue of outbound WriteJobPacket items that addPacket fills
 * and getPacket drains one at a time, plus one pending-packet slot and one pending-tracker slot
 * that callers set and later take back with the pop methods. Flags record whether a write job is
 * queued, whether the channel should close, whether a DISCONNECT arrived and whether connecting
 * finished. The connect timestamp given at construction drives the timeout and elapsed-time
 * checks, and subclasses supply the identifier.
 */
package com.valsaria.chariot.server.core;

import com.valsaria.chariot.mqtt.control.ControlPacketType;
import com.valsaria.chariot.server.core.io.WriteJobPacket;
import com.valsaria.chariot.server.core.io.WriteTracker;

import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class ConnectionAttachment {
    /**
     * Unbounded queue; getPacket returns null when it is empty instead of blocking.
     */
    private ConcurrentLinkedQueue<WriteJobPacket> writeQueue = new ConcurrentLinkedQueue<>();
    private WriteTracker pendingTracker;
    private WriteJobPacket pendingPacket;
    private boolean isJobQueued = false;
    private boolean closeChannel = false;
    private boolean disconnectPacketReceived = false;
    private boolean finishedConnecting = false;
    private long connectTimestamp;
    /**
     * Nothing in this class synchronizes on this object; getJobLock exposes it for callers to lock
     * on.
     */
    private final Object jobLock = new Object();

    protected ConnectionAttachment(long connectTimestamp) {
        this.connectTimestamp = connectTimestamp;
    }

    public abstract UUID getId();

    public boolean hasFinishedConnecting() {
        return finishedConnecting;
    }

    /**
     * The comparison is strictly greater than: with connectTimestamp 1000 and timeout 500, a call
     * at 1500 gives delta 500 and returns false, and a call at 1501 returns true.
     */
    public boolean hasConnectingTimedOut(long timeout) {
        long delta = System.currentTimeMillis() - connectTimestamp;
        return delta > timeout;
    }

    public Object getJobLock() {
        return jobLock;
    }

    public boolean isJobQueued() {
        return isJobQueued;
    }

    public void setJobQueued(boolean isJobQueued) {
        this.isJobQueued = isJobQueued;
    }

    public WriteJobPacket getPacket() {
        return writeQueue.poll();
    }


    public int getQueueSize() {
        return writeQueue.size();
    }

    public boolean isCloseChannel() {
        return closeChannel;
    }

    public void setCloseChannel(boolean closeChannel) {
        this.closeChannel = closeChannel;
    }

    /**
     * Returns the tracker and empties the slot, so a second call returns null until
     * setPendingTracker runs again.
     */
    public WriteTracker popPendingTracker() {
        WriteTracker pendingTracker = this.pendingTracker;
        this.pendingTracker = null;
        return pendingTracker;
    }

    public void setPendingTracker(WriteTracker pendingTracker) {
        this.pendingTracker = pendingTracker;
    }

    /**
     * Null when no packet is pending or the pending job holds no control packet; unlike
     * popPendingPacket, this leaves the slot as it is.
     */
    public ControlPacketType getPendingPacketType() {
        return (pendingPacket != null && pendingPacket.getPacket() != null ? pendingPacket.getPacket().getType() : null);
    }

    public WriteJobPacket popPendingPacket() {
        WriteJobPacket pendingPacket = this.pendingPacket;
        this.pendingPacket = null;
        return pendingPacket;
    }

    public void setPendingPacket(WriteJobPacket pendingPacket) {
        this.pendingPacket = pendingPacket;
    }

    /**
     * Empties both slots without returning their contents.
     */
    public void clearPending() {
        this.pendingPacket = null;
        this.pendingTracker = null;
    }

    public long getConnectTimestamp() {
        return connectTimestamp;
    }

    /**
     * Measures the same elapsed time that hasConnectingTimedOut compares, and it keeps growing
     * after connecting finishes because nothing here updates the timestamp.
     */
    public long getConnectedMs() {
        return System.currentTimeMillis() - connectTimestamp;
    }

    protected void addPacket(WriteJobPacket packet) {
        writeQueue.offer(packet);
    }

    protected void finishConnecting() {
        finishedConnecting = true;
    }

    public boolean isDisconnectPacketReceived() {
        return disconnectPacketReceived;
    }

    public void setDisconnectPacketReceived(boolean disconnectPacketReceived) {
        this.disconnectPacketReceived = disconnectPacketReceived;
    }
}
