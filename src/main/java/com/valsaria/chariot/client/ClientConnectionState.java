/*
 * Lists the client's connection states, each paired with a fixed integer code from zero to four
 * that toInt returns.
 */
package com.valsaria.chariot.client;

/* Enum: ClientConnectionState
* Connection state of the client
*/

public enum ClientConnectionState {
	CONNECTED(0),
    DISCONNECTED(1),
    RECONNECTED(2),
    CONNECTION_LOST(3),
    CONNECTION_FAILED(4);
    
    int value;
    
    ClientConnectionState(int value) {
        this.value = value;
    }
    
    public int toInt() {
        return value;
    }
}
