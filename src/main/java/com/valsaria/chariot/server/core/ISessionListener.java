/*
 * Callbacks for the end of a UUID-identified session and for session cleanup.
 */
package com.valsaria.chariot.server.core;

import java.util.UUID;

public interface ISessionListener {
    void onSessionEnd(UUID id);
    void doSessionCleanup();
}
