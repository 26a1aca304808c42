/*
 * Trusted request handler service for User resources that adds no members of its own.
 */
package com.valsaria.chariot.api.service;

import com.valsaria.chariot.api.model.User;

public interface IUserService extends ITrustedChariotService<User> {

}
