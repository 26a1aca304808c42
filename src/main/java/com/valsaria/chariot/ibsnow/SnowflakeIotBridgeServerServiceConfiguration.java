/*
 * Turns a component property map into this configuration type, with the fields and encryption
 * behavior inherited from its parent.
 */
package com.valsaria.chariot.ibsnow;

import com.valsaria.chariot.api.service.config.AbstractEncryptedConfiguration;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

public class SnowflakeIotBridgeServerServiceConfiguration extends AbstractEncryptedConfiguration {

    /**
     * Converts the map with a fresh Jackson ObjectMapper that ignores unknown keys. Callers use
     * the result only to check that the properties can be mapped.
     */
    public static SnowflakeIotBridgeServerServiceConfiguration fromProperties(Map<String, Object> props) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper.convertValue(props, SnowflakeIotBridgeServerServiceConfiguration.class);
    }
}
