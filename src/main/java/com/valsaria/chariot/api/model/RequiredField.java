/*
 * Pairs a field name with a flag saying whether an empty value is acceptable; the flag arrives as
 * a primitive, so getAllowEmpty never returns null.
 */
package com.valsaria.chariot.api.model;

public class RequiredField {
    private String name;
    private Boolean allowEmpty;

    public RequiredField(String name, boolean allowEmpty) {
        this.name = name;
        this.allowEmpty = allowEmpty;
    }

    public String getName() {
        return this.name;
    }

    public Boolean getAllowEmpty() {
        return this.allowEmpty;
    }
    
    
}
