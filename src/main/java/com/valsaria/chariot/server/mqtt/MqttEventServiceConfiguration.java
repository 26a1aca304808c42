/*
 * Configuration for the MQTT event service; enabled defaults to false, so events are neither
 * stored nor readable.
 */
package com.valsaria.chariot.server.mqtt;

public @interface MqttEventServiceConfiguration {

    boolean enabled() default false;
}
