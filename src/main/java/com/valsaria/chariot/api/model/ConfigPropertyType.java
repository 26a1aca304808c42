/*
 * Lists the value types a configuration property may hold.
 */
package com.valsaria.chariot.api.model;

public enum ConfigPropertyType {
    INTEGER,
    STRING,
    LONG,
    FLOAT,
    DOUBLE,
    BOOLEAN
}
