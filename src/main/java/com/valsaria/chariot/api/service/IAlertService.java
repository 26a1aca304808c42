package com.valsaria.chariot.api.service;

import com.valsaria.chariot.api.model.ChariotAlert;

/**
 * This service exposes method for managing Alert subscribers
 * for a Chariot extension.
 */
public interface IAlertService {

    /**
     * This method is called to register a new Alert Type.
     *
     * @param name Required unique alert name used to identify the alert type
     * @param description Required name viewable by users of the alert type
     * @param timeout Optional Integer value timeout for the alert
     * @param enabled Boolean value to enable or disable the alert type immediately
     */
    void registerAlertType(String name, String description, Integer timeout, boolean enabled);

    /**
     * This method is called when an alert is posted which needs to be handled
     * by subscribers.
     * @param alert
     */
    void handleAlert(ChariotAlert alert);

}
