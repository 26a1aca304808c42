/*
 * Immutable record of one index: the table it belongs to, its name and its type name, set once in
 * the constructor and only read through getters.
 */
package com.valsaria.chariot.persistence.h2.impl;

public class IndexMeta {
    private String tableName;
    private String indexName;
    private String indexTypeName;

    public IndexMeta(String tableName, String indexName, String indexTypeName) {
        this.tableName = tableName;
        this.indexName = indexName;
        this.indexTypeName = indexTypeName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getIndexName() {
        return indexName;
    }

    public String getIndexTypeName() {
        return indexTypeName;
    }

}
