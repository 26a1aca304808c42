/*
 * Trusted request handler service for MqttUser resources that adds no members of its own.
 */
package com.valsaria.chariot.api.service;

import com.valsaria.chariot.api.model.MqttUser;

public interface IMqttUserService extends ITrustedChariotService<MqttUser> {

}
