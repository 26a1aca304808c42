/*
 * Trusted request handler service for Role resources that adds no members of its own.
 */
package com.valsaria.chariot.api.service;

import com.valsaria.chariot.api.model.Role;

public interface IRoleService extends ITrustedChariotService<Role> {

}
