/*
 * Concrete connection attachment identified by a UUID, whose connect timestamp defaults to the
 * construction time. It adds debug logs of how long connecting took and, once every few thousand
 * enqueued packets, of the outbound queue size.
 */
package com.valsaria.chariot.server.core;

import com.valsaria.chariot.server.core.io.WriteJobPacket;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyAttachment extends ConnectionAttachment {
    private final Logger logger = LoggerFactory.getLogger(KeyAttachment.class);
    private UUID id;
    private int logCounter = 0;

    protected KeyAttachment(UUID id) {
        super(System.currentTimeMillis());
        this.id = id;
    }

    protected KeyAttachment(UUID id, long connectTimestamp) {
        super(connectTimestamp);
        this.id = id;
    }

    public UUID getId() {
        return id;
    }

    public void finishConnecting() {
        long delta = System.currentTimeMillis() - getConnectTimestamp();
        logger.debug("[{}] Finished connecting in {} ms", id, delta);
        super.finishConnecting();
    }

    public void addPacket(WriteJobPacket packet) {
        super.addPacket(packet);
        // The counter climbs from 0 to 5001 and then resets, so the first size log comes on the
        // 5002nd call and repeats every 5002 calls after that.
        if (logCounter > 5000) {
            logger.debug("[{}] WriteJobPacket queue size: {}", id, this.getQueueSize());
            logCounter = 0;
        } else {
            logCounter++;
        }
    }
}
