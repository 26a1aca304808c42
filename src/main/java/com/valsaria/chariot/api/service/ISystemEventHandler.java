/*
 * Handler identified by an id that is called to handle SSL setup.
 */
package com.valsaria.chariot.api.service;

public interface ISystemEventHandler {

    public String getId();

    public void handleSslSetup();

}
