/*
 * Stand-in for the Snowflake IoT Bridge configuration class of the separate Snowflake bridge
 * program, which can't be had here. It only reads the two "enabled" flags that the Chariot
 * Snowflake IoT Bridge (013_ibsnow) asks for; nothing here reaches Snowflake.
 */
package com.valsaria.iotbridge.snowflake.config;

import java.util.Map;

public class SnowflakeBridgeConfig
{
	private final Map<String, Object> config;

	public SnowflakeBridgeConfig(Map<String, Object> config)
	{
		this.config = config;
	}

	public boolean isSparkplugApplicationEnabled()
	{
		return Boolean.TRUE.equals(config.get("snowflake_application_enabled"));
	}

	public boolean isRawMqttApplicationEnabled()
	{
		return Boolean.TRUE.equals(config.get("snowflake_mqtt_application_enabled"));
	}
}
