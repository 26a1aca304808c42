/*
 * CirrusException fixed to the NOT_FOUND code; without a message, the message is the code's name.
 */
package com.valsaria.common.util.exception;

public class NotFoundCirrusException extends CirrusException {

	private static final long serialVersionUID = 1L;

	public NotFoundCirrusException() {
		super(CirrusErrorCode.NOT_FOUND);
	}

	public NotFoundCirrusException(String message) {
		super(CirrusErrorCode.NOT_FOUND, message);
	}
}
