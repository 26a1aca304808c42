/*
 * CirrusException fixed to the INTERNAL_ERROR code, so callers choose only the message, the cause,
 * both or neither; with neither, the message is the code's name.
 */
package com.valsaria.common.util.exception;

public class InternalErrorCirrusException extends CirrusException {

	private static final long serialVersionUID = 1L;

	public InternalErrorCirrusException() {
		super(CirrusErrorCode.INTERNAL_ERROR);
	}

	public InternalErrorCirrusException(String message) {
		super(CirrusErrorCode.INTERNAL_ERROR, message);
	}

	public InternalErrorCirrusException(Throwable cause) {
		super(CirrusErrorCode.INTERNAL_ERROR, cause);
	}

	public InternalErrorCirrusException(String message, Throwable cause) {
		super(CirrusErrorCode.INTERNAL_ERROR, message, cause);
	}
}
