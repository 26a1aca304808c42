/*
 * Contract for registering a list of permission strings under a service pid.
 */
package com.valsaria.chariot.api.service;

import java.util.List;

public interface IPermissionService {

    public void registerPermissions(String pid, List<String> permissions);

}
