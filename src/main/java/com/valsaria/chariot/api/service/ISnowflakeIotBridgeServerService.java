/*
 * Trusted request handler service for SnowflakeIotBridgeServerConfig resources that can also
 * return its configs as a plain list, throwing CirrusException when it fails.
 */
package com.valsaria.chariot.api.service;

import com.valsaria.chariot.api.model.SnowflakeIotBridgeServerConfig;
import com.valsaria.common.util.exception.CirrusException;

import java.util.List;

public interface ISnowflakeIotBridgeServerService extends ITrustedChariotService<SnowflakeIotBridgeServerConfig> {

    public List<SnowflakeIotBridgeServerConfig> getConfigs() throws CirrusException;

}
