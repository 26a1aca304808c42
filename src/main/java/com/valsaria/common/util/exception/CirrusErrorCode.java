package com.valsaria.common.util.exception;

/**
 * The kinds of error a CirrusException carries. ServletUtils maps each one to an HTTP status.
 */
public enum CirrusErrorCode {
	/**
	 * CirrusException(CirrusErrorCode) uses each constant's name() as its message.
	 */
	ALREADY_EXISTS,
	FORBIDDEN,
	INITIALIZATION_ERROR,
	INTERNAL_ERROR,
	INVALID_ARGUMENT,
	MISSING_FIELDS,
	NOT_AUTHORIZED,
	NOT_FOUND,
	NOT_SUPPORTED,
	NOT_SUPPORTED_TYPE,
	NULL_FIELD;
}
