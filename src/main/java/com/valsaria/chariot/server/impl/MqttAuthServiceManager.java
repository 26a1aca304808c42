/*
 * Combines any number of named authentication and authorization services behind the same two
 * interfaces and forwards each check to them. Services are added at runtime with the two register
 * methods and held in concurrent maps, so checks can run while services are being registered. Each
 * check walks the registered services, skips disabled ones and returns the first positive answer.
 * If no enabled service gives one, the result is a refusal: false, or an empty list of return
 * codes.
 */
package com.valsaria.chariot.server.impl;

import com.valsaria.chariot.api.service.IAuthenticationCallback;
import com.valsaria.chariot.api.service.IAuthenticationService;
import com.valsaria.chariot.api.service.IAuthorizationService;
import com.valsaria.chariot.mqtt.control.SubscribeReturnCode;
import com.valsaria.chariot.mqtt.control.SubscribeTopicFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttAuthServiceManager implements IAuthenticationService, IAuthorizationService {

	static final Logger logger = LoggerFactory.getLogger(MqttAuthServiceManager.class);
	
	/**
	 * Keyed by service name, so registering a second service under an existing name replaces the
	 * first; ConcurrentHashMap rejects a null name or service with a NullPointerException.
	 */
	private Map<String, IAuthenticationService> authnServiceMap;
	private Map<String, IAuthorizationService> authzServiceMap;

 	
	public MqttAuthServiceManager() {
		authnServiceMap = new ConcurrentHashMap<String, IAuthenticationService>();
		authzServiceMap = new ConcurrentHashMap<String, IAuthorizationService>();
	}
	
	public void registerIAuthenticationService(String name, IAuthenticationService service) {
		logger.debug("Registering IAuthenticationService {}", name);
		authnServiceMap.put(name, service);
	}

	public void registerIAuthorizationService(String name, IAuthorizationService service) {
		logger.debug("Registering IAuthorizationService {}", name);
		authzServiceMap.put(name, service);
	}

	@Override
	public List<SubscribeReturnCode> doReadCheck(String clientId, String username, List<SubscribeTopicFilter> filters) {
		List<SubscribeReturnCode> codes;
		
		// ConcurrentHashMap iteration order does not follow registration order, so when several
		// enabled services would answer, which one wins is not fixed.
		for (String name : authzServiceMap.keySet()) {
			IAuthorizationService service = authzServiceMap.get(name);
			if (!service.isEnabled()) {
				continue;
			}
			else {
				codes = service.doReadCheck(clientId, username, filters);
				// A null or empty list counts as no answer and the next service is tried; for
				// example, if service A returns empty and B returns one code per filter, B's list
				// is returned.
				if (codes != null && !codes.isEmpty()) {
					logger.trace("Read check complete for client {} with username {} on {} topics with service {}", 
							clientId, username, filters.size(), name);
					return codes;
				}
				else {
					// Read check failed, with empty codes. Check next service.
					logger.trace("Read check complete for client {} with username {} on {} topics with service {}", 
							clientId, username, filters.size(), name);
				}
			}
		}
		// Reached when no service is registered, none is enabled, or none returned codes.
		return new ArrayList<SubscribeReturnCode>();
	}

	@Override
	public boolean doWriteCheck(String clientId, String username, String topic) {

		// The first enabled service that returns true grants the write; for example, A false then
		// B true gives true, and all false gives false.
		for (String name : authzServiceMap.keySet()) {
			IAuthorizationService service = authzServiceMap.get(name);
			if (!service.isEnabled()) {
				continue;
			}
			else {		
				if (service.doWriteCheck(clientId, username, topic)) {
					logger.trace("Write check passed for client {} with username {} on topic '{}' with service {}",
							clientId, username, topic, name);
					return true;
				}
				else {
					logger.trace("Write check failed for client {} with username {} on topic '{}' with service {}",
							clientId, username, topic, name);
				}
			}
		}
		return false;
	}

	@Override
	public void setCallback(IAuthenticationCallback callback) {
		// Not going to define a callback interface
	}

	@Override
	public boolean isEnabled() {
		// Always enabled so that registered service can be called without
		// any intervention.
		return true;
	}

	@Override
	public boolean validate(String clientId, String username, byte[] password) {
		
		// The same clientId, username and password array go to each enabled service in turn until
		// one accepts; with no enabled service the result is false.
		for (String name : authnServiceMap.keySet()) {
			IAuthenticationService service = authnServiceMap.get(name);
			if (!service.isEnabled()) {
				continue;
			}
			else {				
				if (service.validate(clientId, username, password)) {
					logger.trace("Validated client {} with username {} against IAuthorizationService {}",
							clientId, username, name);
					return true;
				}
			}
		}
		return false;
	}

}
