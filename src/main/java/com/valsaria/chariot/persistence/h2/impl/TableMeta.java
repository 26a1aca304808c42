/*
 * Describes one table for the persistence layer: its names, schema, row limit, keys, id column,
 * column metadata, encrypted columns, indexes and a merge flag. Each table has a primary name and
 * a secondary name with suffix _0, and the usingAlt flag picks which one is current; MaxRowTask
 * flips it when the row limit is exceeded. The statement builders read the flag on every call, so
 * SQL built before a flip keeps naming the old table.
 */
package com.valsaria.chariot.persistence.h2.impl;

import com.valsaria.common.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TableMeta {

    private String tableName;
    private String secondaryTableName;
    private String schema;
    private Long maxRows;
    private List<String> keys;
    private Map<String, String> indexMap;
    private String idColumnName;
    private ColumnMeta idColumn;
    private List<ColumnMeta> columnMetaList;
    private Set<String> encryptedColumnsNames;
    private Boolean mergeTables;
    private boolean usingAlt = false; //used for maxRows: whether the secondary table is the current one
    private Map<String, String> columnNameMap;

    /**
     * Null keys become an empty list and null mergeTables becomes false. Other collections are
     * stored by reference, and the encrypted-column methods need a non-null encryptedColumnsNames
     * set.
     */
    public TableMeta(String tableName, String schema, Long maxRows, List<String> keys, String idColumnName, Map<String, String> columnNameMap,  Set<String> encryptedColumnsNames, Map<String, String> indexMap, Boolean mergeTables) {
        this.tableName = tableName;
        this.secondaryTableName = getSecondaryName(tableName);
        this.schema = schema;
        this.maxRows = maxRows;
        this.keys = keys != null ? keys : Collections.emptyList();
        this.idColumnName = idColumnName;
        this.columnNameMap = columnNameMap;
        this.columnMetaList = new ArrayList<>();
        this.encryptedColumnsNames = encryptedColumnsNames;
        this.indexMap = indexMap;
        this.mergeTables = mergeTables == null ? false : mergeTables ;
    }

    public String getTableName() {
        return this.tableName;
    }
    
    public String getSecondaryName() {
        return this.secondaryTableName;
    }
    
    /**
     * For table ORDERS with usingAlt false, this returns ORDERS and getAltTableName returns
     * ORDERS_0; after a flip the two swap.
     */
    public String getCurrentTableName() {
        return usingAlt ? this.secondaryTableName : this.tableName;
    }
    
    public String getAltTableName() {
        return usingAlt ? this.tableName : this.secondaryTableName;
    }

    public String getSchema() {
        return this.schema;
    }

    public List<String> getKeys() {
        return this.keys;
    }

    public String getIdColumnName() {
        return this.idColumnName;
    }

    public ColumnMeta getIdColumn() {
        return this.idColumn;
    }

    public Map<String, String> getColumnNameMap(){
        return this.columnNameMap;
    }
    
    /**
     * Ends with the id column and an equals sign, so the caller appends the id value; alt true
     * targets the table that is not current.
     */
    public String getSelectStatement(boolean alt) {
        return StringUtils.join(new String[] {"SELECT * FROM ", alt ? this.getAltTableName() : this.getCurrentTableName(), " WHERE ", this.getIdColumnName(), "= "});
    }

    public String getSelectAllStatement(boolean alt) {
        return StringUtils.join(new String[] {"SELECT * FROM ", alt ? this.getAltTableName() : this.getCurrentTableName(), ";"});
    }

    public List<ColumnMeta> getColumnMetaList() {
        return this.columnMetaList;
    }

    public void addColumnMeta(ColumnMeta columnMeta) {
        // The id column is matched case-insensitively, and when several columns match, the last
        // one added wins.
        if (this.idColumnName != null && this.idColumnName.equalsIgnoreCase(columnMeta.getName())) {
            this.idColumn = columnMeta;
        }
        this.columnMetaList.add(columnMeta);
    }

    public Set<String> getEncryptedColumnNames() {
        return this.encryptedColumnsNames;
    }

    /**
     * Names are uppercased on add and on lookup, so lookups ignore case for names added here;
     * entries already in the set given to the constructor are compared as stored.
     */
    public void addEncryptedColumnName(String name) {
        this.encryptedColumnsNames.add(name.toUpperCase());
    }

    public boolean isEncryptedColumn(String name) {
        return this.encryptedColumnsNames.contains(name.toUpperCase());
    }

    /**
     * Unlike getSelectAllStatement, this has no trailing semicolon.
     */
    public String getQueryStatement(boolean alt) {
        return StringUtils.join(new String[] {"SELECT * FROM ", alt ? this.getAltTableName() : this.getCurrentTableName()});
    }

    public String getCountStatement(boolean alt) {
        return StringUtils.join(new String[] {"SELECT COUNT(*) FROM ", alt ? this.getAltTableName() : this.getCurrentTableName()});
    }
    
    /**
     * Always counts the current table; MaxRowTask compares this count with maxRows to decide when
     * to rotate.
     */
    public String getCountAllStatement() {
        return StringUtils.join(new String[] {"SELECT COUNT(*) FROM ", this.getCurrentTableName(), ";"});
    }
    
    public String getAltCountAllStatement() {
        return StringUtils.join(new String[] {"SELECT COUNT(*) FROM ", this.getAltTableName(), ";"});
    }

    public Map<String, String> getIndexMap() {
        return this.indexMap;
    }

    public Long getMaxRows() {
        return this.maxRows;
    }
    
    /**
     * For example, ORDERS gives ORDERS_0.
     */
    public static String getSecondaryName(String name) {
        return name + "_0";
    }

    public boolean isUsingAlt() {
        return usingAlt;
    }

    public void setUsingAlt(boolean usingAlt) {
        this.usingAlt = usingAlt;
    }

    public Boolean isMergeTables() {
        return mergeTables;
    }
}
