/*
 * Exercises DefaultAuthorizationService by calling its topic checks directly, with no broker or
 * network involved. Each test first stores an MQTT user through the test's UserStack, giving it
 * publish and subscribe topic lists. It then asks doWriteCheck and doReadCheck for particular
 * topics. wire binds the service to the user service before every test and subscribes it to user
 * events, so a changed ACL reaches it through the update event.
 */
package com.valsaria.chariot.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsaria.chariot.mqtt.control.SubscribeReturnCode;
import com.valsaria.chariot.mqtt.control.SubscribeTopicFilter;
import com.valsaria.chariot.server.impl.DefaultAuthorizationService;
import com.valsaria.chariot.testutil.UserStack;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An MQTT user's ACL as DefaultAuthorizationService enforces it for the broker: publish (write) and
 * subscribe (read) topics with + and #, on MQTT users stored through MqttUserService.
 */
class AclTest {

	@TempDir
	Path dir;
	UserStack app;
	/**
	 * JUnit makes a fresh test instance per method by default, so each test gets its own service
	 * and the bindings done in wire do not pile up across tests.
	 */
	DefaultAuthorizationService authz = new DefaultAuthorizationService();

	@BeforeEach
	void wire() throws Exception {
		app = new UserStack(dir, Map.of());
		authz.bindIMqttUserService(app.mqttUsers);
		// changedAclTakesEffectThroughTheUpdateEvent depends on this subscription to see the ACL
		// written by trustedUpdate.
		app.subscribe(authz, "mqttuser/update", "mqttuser/delete");
	}

	@AfterEach
	void close() throws Exception {
		app.close();
	}

	private void addUser(String username, List<String> publishTopics, List<String> subscribeTopics) throws Exception {
		app.addMqttUser(username, "pw", publishTopics, subscribeTopics);
	}

	@Test
	void wildcardAclEntriesMatchLevelsAsMqttFiltersDo() throws Exception {
		addUser("meter", List.of("site/+/power", "log/#"), List.of("site/+/power", "log/#"));
		assertTrue(authz.doWriteCheck("c", "meter", "site/1/power"));
		// # also matches its parent level, so the bare topic log passes as well as log/a/b.
		assertTrue(authz.doWriteCheck("c", "meter", "log"));
		assertTrue(authz.doWriteCheck("c", "meter", "log/a/b"));
		// + matches exactly one level: site/1/2/power has two levels there and site/power has
		// none, so both are refused.
		assertFalse(authz.doWriteCheck("c", "meter", "site/1/2/power"));
		assertFalse(authz.doWriteCheck("c", "meter", "site/power"));
		// ghost was never stored, and the write check answers false rather than throwing.
		assertFalse(authz.doWriteCheck("c", "ghost", "log/a"));
		// A subscribe filter wider than the ACL is denied; the granted QoS is the requested one
		assertEquals(List.of(SubscribeReturnCode.QoS_1, SubscribeReturnCode.QoS_2, SubscribeReturnCode.QoS_0,
				SubscribeReturnCode.Failure, SubscribeReturnCode.Failure),
				authz.doReadCheck("c", "meter", List.of(new SubscribeTopicFilter("site/+/power", 1),
						new SubscribeTopicFilter("log/x/#", 2), new SubscribeTopicFilter("site/7/power", 0),
						new SubscribeTopicFilter("site/#", 0), new SubscribeTopicFilter("#", 0))));
		// Not an MQTT user: no decision, so the broker's next authorization service is asked
		assertEquals(List.of(), authz.doReadCheck("c", "ghost", List.of(new SubscribeTopicFilter("log/a", 0))));
	}

	@Test
	void changedAclTakesEffectThroughTheUpdateEvent() throws Exception {
		addUser("valve", List.of("valve/a"), List.of());
		assertFalse(authz.doWriteCheck("c", "valve", "valve/b"));
		// The acl map carries both lists. The publish list becomes valve/+, which matches valve/b
		// one level below valve.
		app.mqttUsers.trustedUpdate("ChariotSystem", "valve", new HashMap<>(
				Map.of("acl", Map.of("publishTopics", List.of("valve/+"), "subscribeTopics", List.of()))));
		assertTrue(authz.doWriteCheck("c", "valve", "valve/b"));
	}
}
