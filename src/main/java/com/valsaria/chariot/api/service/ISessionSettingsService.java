/*
 * Trusted request handler service for SessionSettings resources that adds no members of its own.
 */
package com.valsaria.chariot.api.service;

import com.valsaria.chariot.api.model.SessionSettings;

public interface ISessionSettingsService extends ITrustedChariotService<SessionSettings> {

}
