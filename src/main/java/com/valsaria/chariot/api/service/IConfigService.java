package com.valsaria.chariot.api.service;

import com.valsaria.common.util.exception.CirrusException;

import java.util.Collection;
import java.util.Map;

/**
 * Exports and imports service configuration keyed by namespaced pids, so an export can be fed back
 * into importConfigs.
 */
public interface IConfigService {

        /**
         * Returns a configuration for every service in the system, keyed by their namespaced pids
         * @return The configurations
         */
        public Map<String, Object> exportConfigs() throws CirrusException;

        /**
         * Returns a configuration for the service instances specified in the given pids
         * @param pids The namespaced service pids to return configuration for
         * @return The configurations
         */
        public Map<String, Object> exportConfigs(Collection<String> pids) throws CirrusException;

        /**
         * Applies configuration changes to the service instances specified in the given configuration
         * @param configuration The configuration
         */
        public void importConfigs(Map<String, Object> configuration) throws CirrusException;
}
