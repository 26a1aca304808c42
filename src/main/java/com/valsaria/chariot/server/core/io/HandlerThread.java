/*
 * Worker thread that repeatedly takes a (UUID, ReceivedPacket) pair from the shared QueueManager
 * and passes the packet's channel context and packet to the IPacketHandler. Whenever take returned
 * a pair, done is called for its key afterwards, whether the handler succeeded or threw, so the
 * QueueManager learns the key's work has finished.
 */
package com.valsaria.chariot.server.core.io;

import com.valsaria.chariot.server.core.IPacketHandler;
import com.valsaria.chariot.server.core.QueueManager;
import com.valsaria.chariot.server.core.ServerSettings;

import java.util.UUID;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandlerThread extends Thread {
    final Logger logger = LoggerFactory.getLogger(HandlerThread.class);

    private IPacketHandler handler;
    private boolean running;
    private final QueueManager<UUID, ReceivedPacket> queueManager;
    private final int index;

    public HandlerThread(int index, IPacketHandler handler,
            QueueManager<UUID, ReceivedPacket> queueManager){
        this("HandlerThread-" + index, index, handler, queueManager);
    }

    public HandlerThread(String name, int index, IPacketHandler handler,
            QueueManager<UUID, ReceivedPacket> queueManager) {
        super(name);
        this.handler = handler;
        this.queueManager = queueManager;
        this.index = index;
        this.running = true;
    }

    public void stopRunning() {
        logger.debug("Stopping the Handler Thread {}", this.getId());
        this.running = false;
        // The interrupt breaks a thread blocked in take, and the loop then sees the cleared flag
        // and exits.
        this.interrupt();
    }

    @Override
    public void run() {
        while(running) {
            ReceivedPacket job;
            UUID key = null;
            try {
                Pair<UUID, ReceivedPacket> pair = queueManager.take();
                key = pair.getLeft();
                job = pair.getRight();
                if(ServerSettings.getInstance().isDebugModeEnabled()) {
                    logger.trace("Thread {} handling packet", index);
                }
                handler.handlePacket(job.getChannelContext(), job.getPacket());
            } catch (InterruptedException ie) {
                logger.debug("HandlerThread {} interrupted", this.getId());
            } catch (Throwable t) {
                logger.error("Error while handling packet", t);
            } finally {
                // key stays null when take was interrupted or threw, so done is only reported for
                // a pair that was actually taken.
                if(key != null) {
                    queueManager.done(key);
                    key = null;
                }
            }
        }
    }
}
