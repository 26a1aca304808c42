/*
 * Hands out integer packet identifiers, reusing freed ones before taking new values from a counter
 * that starts at 1. getId moves an id into the reserved set, freeId moves a reserved id back to
 * the free set, and clear empties both sets and resets the counter. All three run under one lock.
 */
package com.valsaria.chariot.server.core;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PacketIdentifierGenerator {
    private static final Logger logger = LoggerFactory.getLogger(PacketIdentifierGenerator.class);

    private Set<Integer> freeIds = Collections.synchronizedSet(new HashSet<Integer>());
    private Set<Integer> reservedIds = Collections.synchronizedSet(new HashSet<Integer>());
    private int idCounter = 0;
    private Object lock = new Object();

    public int getId() {
        synchronized (lock) {
            if (freeIds.isEmpty() == false) {
                // Which freed id gets reused is arbitrary, because HashSet iteration order is
                // unspecified.
                Integer id = freeIds.iterator().next();
                logger.debug("Reserving packet identifier {}", id);
                freeIds.remove(id);
                reservedIds.add(id);
                return id;
            } else {
                // The pre-increment makes the first new id 1. With ids 1 and 2 reserved and 1 then
                // freed, the next call returns 1 and the call after returns 3.
                idCounter++;
                reservedIds.add(idCounter);
                logger.debug("Reserving (new) packet identifier {}", idCounter);
                return idCounter;
            }
        }
    }

    public boolean freeId(int id) {
        synchronized (lock) {
            // Freeing an id that was never issued or is already free returns false and changes
            // nothing, so a double free cannot list an id as free twice.
            if (reservedIds.contains(id)) {
                logger.debug("Freeing packet identifier {}", id);
                reservedIds.remove(id);
                freeIds.add(id);
                return true;
            } else {
                logger.debug("Cannot free packet identifier {}, it is not reserved", id);
                return false;
            }
        }
    }

    public void clear() {
        synchronized (lock) {
            reservedIds.clear();
            freeIds.clear();
            idCounter = 0;
        }
    }

}
