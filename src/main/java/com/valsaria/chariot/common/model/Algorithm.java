package com.valsaria.chariot.common.model;

/**
 * How a stored secret (a password) is hashed: NONE keeps the plain text, SHA512 is a salted,
 * iterated Shiro Sha512Hash (see CryptoUtils.encryptField).
 */
public enum Algorithm {
	NONE,
	SHA512;

	/**
	 * Reads the configured name, ignoring case and surrounding blanks.
	 *
	 * @throws IllegalArgumentException if the name is no known algorithm
	 */
	public static Algorithm fromString(String name) {
		for (Algorithm algorithm : values()) {
			// A null name matches no constant, so fromString(null) throws
			// IllegalArgumentException.
			if (algorithm.name().equalsIgnoreCase(name == null ? null : name.trim())) {
				return algorithm;
			}
		}
		throw new IllegalArgumentException("Unknown algorithm: " + name);
	}
}
