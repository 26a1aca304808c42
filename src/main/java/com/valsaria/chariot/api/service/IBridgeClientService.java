package com.valsaria.chariot.api.service;

import com.valsaria.chariot.api.model.BridgeClientConfig;

/**
 * This interface contains Bridge management methods required for store backed
 * Chariot extensions.
 */
public interface IBridgeClientService extends ITrustedChariotService<BridgeClientConfig> {

}
