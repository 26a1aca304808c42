/*
 * CirrusException fixed to the NOT_AUTHORIZED code, built only from a message.
 */
package com.valsaria.common.util.exception;

public class NotAuthorizedCirrusException extends CirrusException {

	private static final long serialVersionUID = 1L;

	public NotAuthorizedCirrusException(String message) {
		super(CirrusErrorCode.NOT_AUTHORIZED, message);
	}
}
