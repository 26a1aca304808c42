/*
 * Accepts alert reports and alert-type registrations and discards both, keeping no state and
 * giving callers nothing back.
 */
package com.valsaria.chariot.api.service.impl;

import com.valsaria.chariot.api.model.ChariotAlert;
import com.valsaria.chariot.api.service.IAlertService;

public class NoOpAlertService implements IAlertService {

	@Override
	public void handleAlert(ChariotAlert alert) {
	}

	@Override
	public void registerAlertType(String type, String component, Integer priority, boolean enabled) {		
	}

}
