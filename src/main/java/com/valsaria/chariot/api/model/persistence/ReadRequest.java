/*
 * Model that holds a type string and an id of any object type.
 */
package com.valsaria.chariot.api.model.persistence;

public class ReadRequest {
    private String type;
    private Object id;

    public ReadRequest() {
    }
}
