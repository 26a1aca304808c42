/*
 * Stand-in for the Snowflake Sparkplug host application of the separate Snowflake IoT bridge
 * program, which can't be had here. It lets the Chariot Snowflake IoT Bridge (013_ibsnow) start
 * and stop it: start and shutdown only record whether it runs. It connects to no MQTT server and
 * nothing reaches Snowflake.
 */
package com.valsaria.iotbridge.snowflake;

import com.valsaria.iotbridge.snowflake.config.SnowflakeBridgeConfig;

import java.util.Properties;

public class SnowflakeHostApplication
{
	private final SnowflakeBridgeConfig config;
	private final Properties streamingProfileProperties;
	private volatile boolean running = false;

	public SnowflakeHostApplication(SnowflakeBridgeConfig config, Properties streamingProfileProperties)
	{
		this.config = config;
		this.streamingProfileProperties = streamingProfileProperties;
	}

	public void start(boolean wait)
	{
		running = true;
	}

	public void shutdown()
	{
		running = false;
	}
}
