/*
 * Mutable holder for one table's settings: its name, key and index column lists, column
 * configurations, a row limit and a merge flag. The fields are public and have no setters, so they
 * are filled by direct assignment, and each getter returns the stored reference, or null, as it
 * is.
 */
package com.valsaria.chariot.persistence.h2.config;

import java.util.List;

public class H2TableConfig {

    public List<String> keys;
    public List<String> indexes;
    public String name;
    public List<H2ColumnConfig> columns;
    public Long maxRows;
    public Boolean mergeTables;

    public H2TableConfig() {
    }

    public List<String> getKeys() {
        return keys;
    }

    public List<String> getIndexes() {
        return indexes;
    }

    public String getName() {
        return name;
    }

    public List<H2ColumnConfig> getColumnConfigs() {
        return columns;
    }

    public Long getMaxRows() {
        return maxRows;
    }

    public Boolean getMergeTables() {
        return mergeTables;
    }

    /**
     * Only keys, indexes and name appear in the output; columns, maxRows and mergeTables are left
     * out.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("H2TableConfig [keys=");
        sb.append(keys);
        sb.append(", indexes=");
        sb.append(indexes);
        sb.append(", name=");
        sb.append(name);
        sb.append("]");
        return sb.toString();
    }

}
