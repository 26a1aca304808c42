/*
 * Stand-in for the Snowflake raw MQTT application of the separate Snowflake IoT bridge program,
 * which can't be had here. It lets the Chariot Snowflake IoT Bridge (013_ibsnow) start and stop
 * it: start and shutdown only record whether it runs. It connects to no MQTT server and nothing
 * reaches Snowflake.
 */
package com.valsaria.iotbridge.snowflake;

import com.valsaria.iotbridge.snowflake.config.SnowflakeBridgeConfig;

import java.util.Properties;

public class SnowflakeRawMqttApplication
{
	private final SnowflakeBridgeConfig config;
	private final Properties streamingProfileProperties;
	private final SnowflakeHostApplication hostApplication;
	private volatile boolean running = false;

	public SnowflakeRawMqttApplication(SnowflakeBridgeConfig config, Properties streamingProfileProperties, SnowflakeHostApplication hostApplication)
	{
		this.config = config;
		this.streamingProfileProperties = streamingProfileProperties;
		this.hostApplication = hostApplication;
	}

	public void start()
	{
		running = true;
	}

	public void shutdown()
	{
		running = false;
	}
}
