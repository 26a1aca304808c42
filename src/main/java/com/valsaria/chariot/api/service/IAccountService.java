package com.valsaria.chariot.api.service;

import com.valsaria.chariot.api.model.Account;

/**
 * This interface contains Account management methods required for store backed
 * Chariot extensions.
 */
public interface IAccountService extends ITrustedChariotService<Account> {

}
