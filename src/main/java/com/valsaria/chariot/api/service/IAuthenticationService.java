package com.valsaria.chariot.api.service;

/**
 * This service API can be used by implementations of the INetworkBehavior service.
 * to authentication clients using the flexible authentication system built into
 * into the Chariot runtime core.
 *
 */
public interface IAuthenticationService {

	/**
	 * Sets the {@link IAuthenticationCallback} instance which allows the network
	 * behavior implementation to notify the Chariot runtime core of credential changes.
	 *
	 * @param callback The callbacks used by the network behavior implementation.
	 */
	void setCallback(IAuthenticationCallback callback);

	/**
	 * Determine if the password provided for the username/clientId is valid.
	 *
	 * @param username The username to authenticate
	 * @param password The password to authenticate
	 * @param challenge The challenge nonce (if applicable)
	 */
	boolean validate(String username, String password, byte[] challenge);

	/**
	 * Determine if Chariot user authentication is enabled or not.
	 *
	 * @return boolean Enabled flag
	 */
	boolean isEnabled();
}
