/*
 * Declares an empty class with no fields or methods.
 */
package com.valsaria.chariot.server.bridge;

public class BridgeClientInfo {

}
