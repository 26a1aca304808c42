/*
 * Read-only query result holding count, offset, limit and total as nullable Integers, plus the
 * PersistedResource list. All values are fixed in the constructor, and there are no setters.
 * getResults returns the stored list itself, not a copy.
 */
package com.valsaria.chariot.api.model.persistence;

import com.valsaria.chariot.api.model.PersistedResource;

import java.util.List;

public class QueryResult<T> {
    private Integer count;
    private Integer offset;
    private Integer limit;
    private Integer total;
    private List<PersistedResource<T>> results;

    public QueryResult(Integer count, Integer offset, Integer limit, Integer total, List<PersistedResource<T>> results) {
        this.count = count;
        this.offset = offset;
        this.limit = limit;
        this.total = total;
        this.results = results;
    }

    public Integer getCount() {
        return this.count;
    }

    public Integer getOffset() {
        return this.offset;
    }

    public Integer getLimit() {
        return this.limit;
    }

    public Integer getTotal() {
        return this.total;
    }

    public List<PersistedResource<T>> getResults() {
        return this.results;
    }
}
