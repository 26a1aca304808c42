/*
 * Client authentication policy, parsed case-insensitively from a string.
 */
package com.valsaria.chariot.server.core;

public enum ClientAuthPolicy {
	NONE, REQUIRED, ACCEPTED, UNKNOWN;

	/**
	 * The argument must be non-null. Matching ignores case, so "required" gives REQUIRED, and any
	 * text that matches none of the first three names gives UNKNOWN.
	 */
	public static ClientAuthPolicy fromString(String policy) {
		String policyStr = policy.toUpperCase();
		if (ClientAuthPolicy.NONE.toString().equals(policyStr)) {
			return ClientAuthPolicy.NONE;
		} else if (ClientAuthPolicy.REQUIRED.toString().equals(policyStr)) {
			return ClientAuthPolicy.REQUIRED;
		} else if (ClientAuthPolicy.ACCEPTED.toString().equals(policyStr)) {
			return ClientAuthPolicy.ACCEPTED;
		}

		return ClientAuthPolicy.UNKNOWN;
	}
}
