/*
 * Contract for a system service that exposes the SSL context, whether SSL is enabled and the
 * system status. It keeps a registry of system event handlers, which are added as objects but
 * removed by a string. It also updates the host name and the unencrypted and encrypted ports.
 */
package com.valsaria.chariot.api.service;

import com.valsaria.chariot.api.model.SystemStatus;
import com.valsaria.common.util.exception.CirrusException;

import javax.net.ssl.SSLContext;

public interface ISystemService {

    public SSLContext getSslContext();

    public boolean isSslEnabled();

    public SystemStatus getStatus();

    public void registerHandler(ISystemEventHandler handler);

    public void unregisterHandler(String handler);

    public void updateSystemConfiguration(String hostName, Integer unencryptedPort, Integer encryptedPort) throws CirrusException;

}
