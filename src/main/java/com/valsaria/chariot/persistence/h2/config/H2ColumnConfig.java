package com.valsaria.chariot.persistence.h2.config;

/**
 * Per-column settings read from configuration; fields are public so a mapper can fill them.
 * The type is the SQL column type as written in CREATE TABLE, e.g. VARCHAR(255). A column with an
 * index joins the index of that name declared on its table, in the given order (ASC or DESC).
 */
public class H2ColumnConfig {

    public String name;
    public String type;
    /**
     * isPrimary has no getter and is read directly as a field. A primary column gets PRIMARY KEY
     * and is never also marked UNIQUE, even when isId is set.
     */
    public boolean isPrimary;
    /**
     * At most one column per table should set this, because when several do, the last one read
     * becomes the id column.
     */
    public boolean isId;
    public boolean isEncrypted;
    public String index;
    public String order;

    public H2ColumnConfig() {
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isId() {
        return isId;
    }

    public boolean isEncrypted() {
        return isEncrypted;
    }

    public String getIndex() {
        return index;
    }

    public String getOrder() {
        return order;
    }

}
