package com.valsaria.chariot.api.service;

import com.valsaria.chariot.api.model.auth.AuthSourceConfig;

/**
 * This interface contains AuthSource management methods required for store backed
 * Chariot extensions.
 */
public interface IAuthSourceManagerService extends ITrustedChariotService<AuthSourceConfig> {

}
