package com.valsaria.chariot.api.model.persistence;

/**
 * One query condition: the stored property (column) named by key compared with value by the
 * operator. ONE_OF expects a Collection value.
 */
public class Condition {

    private final String key;
    private final Operator operator;
    private final Object value;

    /**
     * No argument is checked; a null key, operator or value is stored as given.
     */
    public Condition(String key, Operator operator, Object value) {
        this.key = key;
        this.operator = operator;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Operator getOperator() {
        return operator;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        // The value is printed in full in the string form.
        return "Condition [key=" + key + ", operator=" + operator + ", value=" + value + "]";
    }
}
