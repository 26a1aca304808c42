package com.valsaria.chariot.api.service;

/**
 * This interface provides callbacks methods used to notify the Chariot runtime
 * core of changes affecting available credentials. This allows the runtime to
 * keep its set of credentials in sync with the implementations of {@link com.valsaria.chariot.core.extension.INetworkBehavior}.
 */
public interface IAuthenticationCallback {

	/**
	 * Should be called when updating the credentials for an existing username/clientId.
	 *
	 * @param username The username who's credentials were updated
	 */
	void credentialsUpdated(String username);

	/**
	 * Should be called when deleting the credentials for an existing username/clientId.
	 *
	 * @param username
	 */
	void credentialsDeleted(String username);

}
