/*
 * Holds MQTT server and TLS connection settings that fromProperties fills from flat Java
 * properties by matching keys to the public field names. Most getters return fields as they are,
 * but three build Tahu objects: getServerUrl and getServerName wrap strings, and
 * getSparkplugSubscriptions splits a comma list. getClientId also writes back to the object: the
 * first call with no configured id generates one from bridgeName and stores it. Later calls
 * therefore reuse that id.
 */
package com.valsaria.chariot.ibsnow;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.javaprop.JavaPropsMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.tahu.exception.TahuException;
import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.eclipse.tahu.mqtt.MqttServerUrl;

public class MqttServerConfig {
    public String bridgeName;

    // MQTT Server Settings
    public String serverUrl;
    public String serverName;
    public String subscriptions;
    /**
     * Stays 0 when the properties hold no keepAliveTimeout key, because primitives keep their Java
     * defaults.
     */
    public int keepAliveTimeout;
    public boolean verifyHostname;
    public String username;
    public String password;
    public String caCertChainPath;
    public String clientCertPath;
    public String clientPrivateKeyPath;
    public String privateKeyPassword;
    public String clientId;

    public MqttServerUrl getServerUrl() throws TahuException {
        return new MqttServerUrl(serverUrl);
    }

    public MqttServerName getServerName() {
        return new MqttServerName(serverName);
    }

    /**
     * Splits on commas and trims each piece, so "a, b,c" gives [a, b, c]. Trailing empty pieces
     * are dropped by String.split, so "a,b," gives [a, b], but an empty string gives a list with
     * one empty entry. A null subscriptions field throws NullPointerException.
     */
    public List<String> getSparkplugSubscriptions() {
        String[] subTopics = subscriptions.split(",");
        List<String> retList = new ArrayList<String>();
        for(String subTopic : subTopics) {
            retList.add(subTopic.trim());
        }

        return retList;
    }

    public int getKeepAliveTimeout() {
        return keepAliveTimeout;
    }

    public boolean isVerifyHostname() {
        return verifyHostname;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getCaCertChainPath() {
        return caCertChainPath;
    }

    public String getClientCertPath() {
        return clientCertPath;
    }

    public String getClientPrivateKeyPath() {
        return clientPrivateKeyPath;
    }

    public String getPrivateKeyPassword() {
        return privateKeyPassword;
    }

    /**
     * On first use with no configured id, builds an id from bridgeName and caches its string in
     * clientId, so every later call returns that same id. The second constructor argument is true
     * only for this generated case; a configured or cached id passes false.
     */
    public MqttClientId getClientId() throws TahuException {
        if (clientId == null) {
            MqttClientId mqttClientId = new MqttClientId(MqttClientId.generate(this.bridgeName), true);
            this.clientId = mqttClientId.getMqttClientId();
            return mqttClientId;
        }
        else {
            return new MqttClientId(clientId, false);
        }
    }

    /**
     * Maps property keys to public fields by name. Unknown keys are ignored instead of failing,
     * and missing keys leave null, 0 or false.
     */
    public static MqttServerConfig fromProperties(Properties props) throws IOException {
        JavaPropsMapper mapper = new JavaPropsMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper.readPropertiesAs(props, MqttServerConfig.class);
    }
}
