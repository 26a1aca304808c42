package com.valsaria.common.util.exception;

public class InvalidArgumentCirrusException extends CirrusException {

	private static final long serialVersionUID = 1L;

	public InvalidArgumentCirrusException(String message) {
		super(CirrusErrorCode.INVALID_ARGUMENT, message);
	}

	public InvalidArgumentCirrusException(String message, Throwable cause) {
		super(CirrusErrorCode.INVALID_ARGUMENT, message, cause);
	}

	/**
	 * For an argument whose value is not accepted.
	 */
	public InvalidArgumentCirrusException(String name, Object value) {
		// A name of "port" and a value of -1 give "Invalid value for 'port': '-1'".
		super(CirrusErrorCode.INVALID_ARGUMENT, "Invalid value for '" + name + "': '" + value + "'");
	}

	/**
	 * For an argument whose value is not accepted, with the reason.
	 */
	public InvalidArgumentCirrusException(String name, Object value, String message) {
		// A message of "out of range" gives "out of range: 'port' with value '-1'". A null value
		// prints as null.
		super(CirrusErrorCode.INVALID_ARGUMENT, message + ": '" + name + "' with value '" + value + "'");
	}
}
