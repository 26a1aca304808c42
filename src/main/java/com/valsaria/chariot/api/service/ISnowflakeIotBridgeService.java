/*
 * Contract for a service that can switch test mode on or off.
 */
package com.valsaria.chariot.api.service;

public interface ISnowflakeIotBridgeService {

    public void setTestMode(boolean testMode);

}
