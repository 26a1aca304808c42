package com.valsaria.chariot.common.model;

/**
 * A hashed value with what is needed to hash a candidate the same way: the salt, the algorithm
 * and the number of hash iterations. With Algorithm.NONE the value is the plain text, the salt
 * is null and the iterations are -1.
 */
public class EncryptedField {

	private final String value;
	/**
	 * The array is stored and returned as given, so a caller changing it changes this field.
	 */
	private final byte[] salt;
	private final Algorithm algorithm;
	private final int hashIterations;

	/**
	 * Any field may be null. The constructor checks nothing.
	 */
	public EncryptedField(String value, byte[] salt, Algorithm algorithm, int hashIterations) {
		this.value = value;
		this.salt = salt;
		this.algorithm = algorithm;
		this.hashIterations = hashIterations;
	}

	public String getValue() {
		return value;
	}

	public byte[] getSalt() {
		return salt;
	}

	public Algorithm getAlgorithm() {
		return algorithm;
	}

	public int getHashIterations() {
		return hashIterations;
	}
}
