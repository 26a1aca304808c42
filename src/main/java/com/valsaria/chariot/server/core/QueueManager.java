/*
 * Processes work one element at a time per key while all keys share one consumer queue. add
 * appends to the key's own queue and, when that key has nothing outstanding, moves the key's head
 * element into the main queue. A consumer takes pairs from the main queue and must call done with
 * the key afterwards, which forwards the key's next element or clears its queued flag. So each key
 * has at most one element in the main queue or in processing, and a key's elements leave in
 * insertion order. The map and the flags change only under queueLock.
 */
package com.valsaria.chariot.server.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueManager<K, E> {
    static final Logger logger = LoggerFactory.getLogger(QueueManager.class);
    private final Map<K, ManagedBlockingQueue> queueMap = new ConcurrentHashMap<>();
    private final LinkedBlockingQueue<Pair<K, E>> mainQueue = new LinkedBlockingQueue<>();
    private final Object queueLock = new Object();

    public QueueManager() {
    }

    /**
     * Blocks until a pair is available.
     */
    public Pair<K, E> take() throws InterruptedException {
        return mainQueue.take();
    }

    /**
     * Discards the key's waiting elements. An element already in the main queue stays there, and a
     * later done for this key only logs. A later add builds a new queue with a cleared flag, so
     * its element is dispatched at once.
     */
    public void remove(K key) {
        synchronized (queueLock) {
            queueMap.remove(key);
        }
    }

    public void done(K key) {
        if (key != null) {
            synchronized (queueLock) {
                ManagedBlockingQueue managedQueue = queueMap.get(key);
                if (managedQueue != null) {
                    // An empty queue means the key is idle; clearing the flag lets the next add
                    // dispatch directly.
                    if (managedQueue.isEmpty()) {
                        managedQueue.setQueued(false);
                    } else {
                        managedQueue.setQueued(true);
                        E headElement = managedQueue.poll();
                        if (headElement != null) {
                            mainQueue.add(Pair.of(key, headElement));
                        } else {
                            managedQueue.setQueued(false);
                        }
                    }
                } else {
                    logger.debug("Finished processing element for queue that no longer exists, key: {}", key);
                }
            }
        } else {
            logger.debug("Cannot call done on null key");
        }
    }

    public void add(K key, E element) {
        synchronized (queueLock) {
            ManagedBlockingQueue managedQueue = queueMap.get(key);
            if (managedQueue == null) {
                managedQueue = new ManagedBlockingQueue();
                ManagedBlockingQueue currentQueue = queueMap.putIfAbsent(key, managedQueue);
                if (currentQueue != null) {
                    managedQueue = currentQueue;
                }
            }
            managedQueue.add(element);

            // A set flag means an element for this key is already out, so the new one waits for
            // done. Example: add(k,a) sends a; add(k,b) waits; done(k) sends b; a second done(k)
            // finds the queue empty and clears the flag.
            if (!managedQueue.isQueued()) {
                managedQueue.setQueued(true);
                E headElement = managedQueue.poll();
                if (headElement != null) {
                    mainQueue.add(Pair.of(key, headElement));
                } else {
                    managedQueue.setQueued(false);
                }
            }
        }
    }

    private class ManagedBlockingQueue extends LinkedBlockingQueue<E> {
        /**
         * True from the moment an element for this key enters the main queue until done finds the
         * key's queue empty.
         */
        private boolean queued = false;

        public boolean isQueued() {
            return queued;
        }

        public void setQueued(boolean queued) {
            this.queued = queued;
        }
    }
}
