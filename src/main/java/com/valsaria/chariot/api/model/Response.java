/*
 * Wraps a page of query results together with a ResultInfo that describes paging.
 */
package com.valsaria.chariot.api.model;

import java.util.List;

/**
 * Object to encapsulate query results
 * 
 * @param <T> the object type returned in the query
 *
 */
public class Response<T> {

	public static final String KEY_RESULTS = "results";
	public static final String KEY_INFO = "info";

	private ResultInfo info;
	private List<T> results;

	public Response(List<T> results, ResultInfo info) {
		this.setResults(results);
		this.setInfo(info);
	}

	/**
	 * Derives count from the list itself, so results must be non-null; for 10 results with offset
	 * 20, limit 10 and total 57, count is 10 while total stays 57.
	 */
	public Response(List<T> results, Integer offset, Integer limit, Integer total) {
		this.setResults(results);

		ResultInfo info = new ResultInfo();
		info.setCount(results.size());
		info.setOffset(offset);
		info.setLimit(limit);
		info.setTotal(total);
		this.setInfo(info);
	}

	public ResultInfo getInfo () {
		return this.info;
	}

	public void setInfo(ResultInfo info) {
		this.info = info;
	}

	public List<T> getResults () {
		return this.results;
	}

	public void setResults(List<T> results) {
		this.results = results;
	}

}
