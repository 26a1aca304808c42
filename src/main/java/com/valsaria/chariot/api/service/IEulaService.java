package com.valsaria.chariot.api.service;

import com.valsaria.common.util.exception.CirrusException;

/**
 * Exposes an endpoint at /<alias> for returning the eula and accepting a new eula
 */
public interface IEulaService {

    /**
     * Checks whether the eula has been accepted
     * @return True if user has accepted, else false
     */
    public boolean isEulaAccepted();

    /**
     * Marks the eula as accepted
     * @throws CirrusException
     */
    public void acceptEula() throws CirrusException;

    /**
     * Alias for the eula endpoint
     * @return The endpoint
     */
    public String getAlias();

}
