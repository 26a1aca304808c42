package com.valsaria.chariot.api.model;

/**
 * Paging information of a Response: how many results it holds (count), where the page starts
 * (offset), the page size asked for (limit) and how many results exist in all (total).
 */
public class ResultInfo {

    /**
     * All fields are boxed and start null, so unset differs from 0. For example, the second page
     * of 10 out of 35 results has offset 10, limit 10, count 10, total 35.
     */
    private Integer count;
    private Integer offset;
    private Integer limit;
    private Integer total;

    public ResultInfo() {
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }
}
