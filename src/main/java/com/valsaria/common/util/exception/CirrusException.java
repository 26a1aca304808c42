package com.valsaria.common.util.exception;

/**
 * Checked exception carrying a CirrusErrorCode that tells the kind of failure.
 */
public class CirrusException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * May be null. The getter returns it as given.
	 */
	private final CirrusErrorCode cirrusErrorCode;

	/**
	 * The message is the name of the error code.
	 */
	public CirrusException(CirrusErrorCode cirrusErrorCode) {
		// A null code gives a null message instead of failing.
		super(cirrusErrorCode != null ? cirrusErrorCode.name() : null);
		this.cirrusErrorCode = cirrusErrorCode;
	}

	public CirrusException(CirrusErrorCode cirrusErrorCode, String message) {
		super(message);
		this.cirrusErrorCode = cirrusErrorCode;
	}

	/**
	 * With a non-null cause, the message is the cause's toString().
	 */
	public CirrusException(CirrusErrorCode cirrusErrorCode, Throwable cause) {
		super(cause);
		this.cirrusErrorCode = cirrusErrorCode;
	}

	public CirrusException(CirrusErrorCode cirrusErrorCode, String message, Throwable cause) {
		super(message, cause);
		this.cirrusErrorCode = cirrusErrorCode;
	}

	public CirrusErrorCode getCirrusErrorCode() {
		return cirrusErrorCode;
	}
}
