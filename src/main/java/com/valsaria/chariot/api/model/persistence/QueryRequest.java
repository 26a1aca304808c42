/*
 * Describes a query as a type name, an optional limit and offset, and a list of Conditions.
 * Requests can only be built through the nested builder because the constructor is private. The
 * builder starts with a null limit and offset and an empty list, collects settings through chained
 * calls, and build hands its values to a new request.
 */
package com.valsaria.chariot.api.model.persistence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QueryRequest {
    private String type;
    private Integer limit;
    private Integer offset;
    private List<Condition> conditions;

    private QueryRequest(String type, Integer limit, Integer offset, List<Condition> conditions) {
        this.type = type;
        this.limit = limit;
        this.offset = offset;
        this.conditions = conditions;
    }

    public String getType() {
        return type;
    }

    public Integer getLimit() {
        return limit;
    }

    public Integer getOffset() {
        return offset;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    public static class QueryRequestBuilder {
        private String type;
        private Integer limit;
        private Integer offset;
        private List<Condition> conditions;

        /**
         * Limit and offset stay null unless set, and the type given here can still be changed
         * later with type().
         */
        public QueryRequestBuilder(String type) {
            this.type = type;
            this.limit = null;
            this.offset = null;
            this.conditions = new ArrayList<>();
        }

        public QueryRequestBuilder type(String type) {
            this.type = type;
            return this;
        }

        public QueryRequestBuilder limit(Integer limit) {
            this.limit = limit;
            return this;
        }

        public QueryRequestBuilder offset(Integer offset) {
            this.offset = offset;
            return this;
        }

        public QueryRequestBuilder condition(Condition condition) {
            this.conditions.add(condition);
            return this;
        }

        public QueryRequestBuilder conditions(Condition[] conditions) {
            // Appends in array order after any earlier conditions; a null array throws
            // NullPointerException from Arrays.asList.
            this.conditions.addAll(Arrays.asList(conditions));
            return this;
        }

        public QueryRequest build() {
            // Passes the builder's own list, so conditions added after build also appear in
            // requests that were already built.
            return new QueryRequest(this.type, this.limit, this.offset, this.conditions);
        }
    }
}
