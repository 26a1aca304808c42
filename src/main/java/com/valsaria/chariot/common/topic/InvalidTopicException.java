package com.valsaria.chariot.common.topic;

/**
 * The Class InvalidTopicException.
 */
public class InvalidTopicException extends Exception {

	/**
	 * Instantiates a new invalid topic exception.
	 *
	 * @param message the message
	 */
	public InvalidTopicException(String message) {
		// Checked exception thrown from Topic construction when validate rejects the string.
		super(message);
	}
}
