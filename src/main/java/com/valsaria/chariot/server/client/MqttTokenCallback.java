package com.valsaria.chariot.server.client;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Hooks that MqttToken calls before it rethrows an exception from get().
 */
public interface MqttTokenCallback {

	/**
	 * Invoked in case an exception is thrown during get() wait.
	 *
	 * @param exc
	 *            {@code InterruptedException} thrown
	 */
	void onInterruptedException(InterruptedException exc);

	/**
	 * Invoked in case an exception is thrown during get() wait.
	 *
	 * @param exc
	 *            {@code ExecutionException} thrown
	 */

	void onExecutionException(ExecutionException exc);

	/**
	 * Invoked in case an {@code TimeoutException} is thrown during wait.
	 *
	 * @param exc
	 *            {@code TimeoutException} thrown
	 */
	void onTimeoutException(TimeoutException exc);

}
