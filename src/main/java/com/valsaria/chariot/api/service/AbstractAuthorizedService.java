/*
 * Adds hashing settings to a Chariot resource service and applies them whenever a resource is
 * created or updated. Subclasses fill the algorithm, salt size, iteration count and property-name
 * list through the protected setters; the base service's trustedCreate and trustedUpdate then call
 * onResource, which hands all four to AbstractAuthorizedResource.encryptProperties. The setters
 * must run before the first request, or the fields stay null or zero.
 */
package com.valsaria.chariot.api.service;

import com.valsaria.chariot.api.model.AbstractAuthorizedResource;
import com.valsaria.chariot.common.model.Algorithm;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This abstract class can be extended to build a Chariot resource service that uses Shiro for authorization
 * and manages resources using encrypted properties.
 */
public abstract class AbstractAuthorizedService<U extends AbstractAuthorizedResource> extends AbstractChariotResourceService<U> {
    static final Logger logger = LoggerFactory.getLogger(AbstractAuthorizedService.class);

    /**
     * Read only through getAlgorithm, so a subclass overriding the getter changes what onResource
     * uses.
     */
    private Algorithm algorithm;
    private int saltSize;
    private int hashIterations;
    private String[] encryptedProperties;

    public AbstractAuthorizedService(String resourceType) {
        super(resourceType);
    }
    protected Algorithm getAlgorithm() {
        return algorithm;
    }

    protected void setAlgorithm(Algorithm algorithm) {
        this.algorithm = algorithm;
    }

    protected int getSaltSize() {
        return saltSize;
    }

    protected void setSaltSize(int saltSize) {
        this.saltSize = saltSize;
    }

    protected int getHashIterations() {
        return hashIterations;
    }

    protected void setHashIterations(int hashIterations) {
        this.hashIterations = hashIterations;
    }

    protected String[] getEncryptedProperties() {
        return encryptedProperties;
    }

    protected void setEncryptedProperties(String[] encryptedProperties) {
        this.encryptedProperties = encryptedProperties;
    }

    /**
     * Encrypt the encryptedProperties on the resource
     */
    @Override
    protected void onResource(Map<String, Object> properties) {
        // Runs before newInstance in trustedCreate and before fields are applied in trustedUpdate;
        // trustedImport skips it.
        AbstractAuthorizedResource.encryptProperties(properties, getEncryptedProperties(), getAlgorithm(), getSaltSize(), getHashIterations());
    }

}
