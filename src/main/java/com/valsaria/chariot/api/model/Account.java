/*
 * Models an account as a Resource whose id is the account name. The map constructor passes that
 * name to the base class as the id and keeps the name and description in fields, which setField
 * then changes by key. toPersistedResource flattens the base properties plus both fields into a
 * PersistedResource keyed by getId(). fromPersistedResource rebuilds the map and goes back through
 * the map constructor.
 */
package com.valsaria.chariot.api.model;

import com.fasterxml.jackson.annotation.JsonFilter;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An account; the account name serves as the resource id.
 */
@JsonFilter(Account.FILTER_ID)
public class Account extends Resource<String> {

    private static final Logger logger = LoggerFactory.getLogger(Account.class);

    public static final String FILTER_ID = "accountFilter";
    public static final String RESOURCE_TYPE = "account";
    public static final String RESOURCE_ID_KEY = "accountName";

    public static final String KEY_ACCOUNT_NAME = "accountName";
    public static final String KEY_ACCOUNT_DESCRIPTION = "accountDescription";

    private String accountName;
    private String accountDescription;

    public Account(Map<String, Object> accountMap) {
        // The name is read twice, once as the resource id for the base class and once into the
        // field, so both start out equal.
        super((String) accountMap.get(KEY_ACCOUNT_NAME), RESOURCE_TYPE, accountMap);
        this.accountName = (String) accountMap.get(KEY_ACCOUNT_NAME);
        this.accountDescription = (String) accountMap.get(KEY_ACCOUNT_DESCRIPTION);
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAccountDescription() {
        return accountDescription;
    }

    @Override
    public void setField(String fieldName, Object value) {
        if (KEY_ACCOUNT_NAME.equals(fieldName)) {
            // Sets only this field; the id handed to the base constructor is not touched here.
            this.accountName = (String) value;
        } else if (KEY_ACCOUNT_DESCRIPTION.equals(fieldName)) {
            this.accountDescription = (String) value;
        } else {
            // Unknown names are dropped rather than rejected, so a misspelled field gives the
            // caller no error.
            logger.trace("Ignoring unknown Account field {}", fieldName);
        }
    }

    @Override
    public PersistedResource<String> toPersistedResource() {
        Map<String, Object> properties = super.toPersistedProps();
        properties.put(KEY_ACCOUNT_NAME, getAccountName());
        properties.put(KEY_ACCOUNT_DESCRIPTION, getAccountDescription());
        return new PersistedResource<String>(getId(), RESOURCE_TYPE, properties);
    }

    public static Account fromPersistedResource(PersistedResource<String> persistedResource) {
        // A null input gives null and an error log rather than an exception, so callers must check
        // the result.
        if (persistedResource == null) {
            logger.error("Persisted resource is null");
            return null;
        }
        logger.trace("Account resourceProperties: {}", persistedResource.getProperties());

        Map<String, Object> props = Resource.propertiesFromPersistedResource(persistedResource);
        // These two keys are copied over the base properties so the map constructor finds the name
        // both for the id and for the field.
        props.put(KEY_ACCOUNT_NAME, persistedResource.getProperties().get(KEY_ACCOUNT_NAME));
        props.put(KEY_ACCOUNT_DESCRIPTION, persistedResource.getProperties().get(KEY_ACCOUNT_DESCRIPTION));
        return new Account(props);
    }
}
