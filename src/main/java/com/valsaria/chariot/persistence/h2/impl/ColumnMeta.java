package com.valsaria.chariot.persistence.h2.impl;

/**
 * Name and SQL type (a java.sql.Types code) of one table column, as read from the result set
 * metadata.
 */
public class ColumnMeta {
    private String name;
    /**
     * Passed as the sqlType argument of setObject and setNull whenever a value for this column is
     * bound.
     */
    private int type;

    public ColumnMeta(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

}
