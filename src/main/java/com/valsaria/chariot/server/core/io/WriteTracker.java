/*
 * Keeps the progress of a packet write that may take several attempts: offset reached, bytes left
 * and a byte count, saved on the connection when a write stalls.
 */
package com.valsaria.chariot.server.core.io;

/**
 * Tracks the write on a pending socket channel write
 */
public class WriteTracker {

    private int offset = 0;
    private int numOfBytes = 0;
    private int remainingBytes;

    /**
     * Constructor
     *
     * @param packetLength
     */
    public WriteTracker(int packetLength) {
        // The offset is still 0 here, so remaining bytes start at the full packet length.
        remainingBytes = (packetLength - offset);
    }

    public int getOffset() {
        return offset;
    }

    public void updateOffset(int len) {
        this.offset += len;
    }

    public int getRemainingBytes() {
        return remainingBytes;
    }

    public void setRemainingBytes(int remainingBytes) {
        this.remainingBytes = remainingBytes;
    }

    public int getNumOfBytes() {
        return numOfBytes;
    }

    public void setNumOfBytes(int numOfBytes) {
        this.numOfBytes = numOfBytes;
    }

}
