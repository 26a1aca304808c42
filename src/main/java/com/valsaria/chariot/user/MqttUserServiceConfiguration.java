/*
 * Holds the MQTT user service settings, whose fields all come from the encrypted configuration
 * base class, and builds them from a component property map.
 */
package com.valsaria.chariot.user;

import com.valsaria.chariot.api.service.config.AbstractEncryptedConfiguration;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

public class MqttUserServiceConfiguration extends AbstractEncryptedConfiguration {

    public static MqttUserServiceConfiguration fromProperties(Map<String, Object> properties) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        // Ignores keys with no matching field, such as properties OSGi adds to the component map,
        // instead of failing the conversion.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper.convertValue(properties, MqttUserServiceConfiguration.class);
    }

}
