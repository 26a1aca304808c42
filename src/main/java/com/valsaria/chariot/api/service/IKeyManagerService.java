/*
 * Contract for storing secret keys under a string alias and fetching a key back by alias.
 */
package com.valsaria.chariot.api.service;

import java.security.Key;

import javax.crypto.SecretKey;

public interface IKeyManagerService {

    public Key getKey(String alias);
    public void storeKey(SecretKey key, String alias) throws Exception;

}
