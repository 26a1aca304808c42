/*
 * Checks MQTT client credentials against user records read through IMqttUserService and relays
 * user update and delete events to a registered callback. validate reads the named user with
 * trustedRead and passes the record and password to AuthUtils.authenticateUser, treating a
 * CirrusException from the read as a failed login. The component is registered both as the
 * authentication service and as an event handler for the mqttuser/update and mqttuser/delete
 * topics.
 */
package com.valsaria.chariot.server.impl;

import com.valsaria.chariot.api.event.ChariotResourceEvent;
import com.valsaria.chariot.api.model.MqttUser;
import com.valsaria.chariot.api.service.IAuthenticationCallback;
import com.valsaria.chariot.api.service.IAuthenticationService;
import com.valsaria.chariot.api.service.IMqttUserService;
import com.valsaria.chariot.api.util.AuthUtils;
import com.valsaria.common.util.exception.CirrusException;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = {IAuthenticationService.class, EventHandler.class}, immediate = true, property = {
        "type=default",
        "event.topics=mqttuser/update", "event.topics=mqttuser/delete"
})
public class DefaultAuthenticationService implements IAuthenticationService, EventHandler {
    static final Logger logger = LoggerFactory.getLogger(DefaultAuthenticationService.class);

    private IMqttUserService mqttUserService;

    // Set through setCallback; events arriving while it is null are logged and otherwise ignored.
    private IAuthenticationCallback callback;

    @Reference
    public void bindIMqttUserService(IMqttUserService mqttUserService) {
        logger.debug("Binding MQTT User Service");
        this.mqttUserService = mqttUserService;
    }

    @Override
    public boolean validate(String clientId, String username, byte[] password) {
        logger.debug("Validating client ID: {}, username: {}", clientId, username);
        try {
            MqttUser user = mqttUserService.trustedRead(username);
            // The password bytes are decoded with the platform default charset before the
            // comparison.
            return AuthUtils.authenticateUser(user, new String(password));
        } catch (CirrusException e) {
            logger.error("Failed validation for client ID: {}, username: {}", clientId, username, e);
            return false;
        }
    }

    @Override
    public void setCallback(IAuthenticationCallback callback) {
        this.callback = callback;
    }

    @Override
    public void handleEvent(Event event) {
        logger.debug("Received event {}", event.getTopic());
        if (callback != null) {
            String topic = event.getTopic();
            // The event is cast to ChariotResourceEvent, and its ID is taken as the username the
            // change applies to.
            String username = ((ChariotResourceEvent)event).getId();
            if ("mqttuser/update".equals(topic)) {
                callback.credentialsUpdated(username);
            } else if ("mqttuser/delete".equals(topic)) {
                callback.credentialsDeleted(username);
            } else {
                // Reached only if a topic other than the two subscribed ones is delivered.
                logger.error("Unknown event topic {}", topic);
            }
        }
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
