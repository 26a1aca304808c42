package com.valsaria.chariot.api.service.config;

import com.valsaria.chariot.common.model.Algorithm;

/**
 * Public fields default to SHA512, a 32-byte salt, 210,000 hash iterations and no encrypted properties;
 * subclasses override them.
 */
public abstract class AbstractEncryptedConfiguration {

    public String algorithm = Algorithm.SHA512.toString();

    public int saltSize = 32;

    public int hashIterations = 210_000;

    /**
     * Empty by default, so no property is encrypted unless a subclass lists it.
     */
    public String[] encryptedProperties = {};

    public String getAlgorithm() {
        return algorithm;
    }

    public int getSaltSize() {
        return saltSize;
    }

    public int getHashIterations() {
        return hashIterations;
    }

    public String[] getEncryptedProperties() {
        return encryptedProperties;
    }
}
