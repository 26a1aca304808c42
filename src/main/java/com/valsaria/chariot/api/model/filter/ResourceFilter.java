/*
 * Abstract filter that tests a resource and turns a value into a Condition.
 */
package com.valsaria.chariot.api.model.filter;

import com.valsaria.chariot.api.model.persistence.Condition;

public abstract class ResourceFilter<T> {

    public abstract boolean apply(T resource);

    public abstract Condition toCondition(Object value);
}
