/*
 * Holds a field name and a value to match, both read from the filterField and filterValue request
 * parameters.
 */
package com.valsaria.chariot.api.model;

import java.util.Map;

public class ResourceFilterParams {

	private static final String PARAM_FILTER_FIELD = "filterField";
	private static final String PARAM_FILTER_VALUE = "filterValue";

	private String name;
	private String match;

	public ResourceFilterParams(String name, String match) {
		this.name = name;
		this.match = match;
	}

	public String getName() {
		return this.name;
	}

	public String getMatch() {
		return this.match;
	}

	/**
	 * Returns null when the map is null or empty, when filterField is missing or empty, or when
	 * filterValue is missing. An empty filterValue is kept, so {filterField=name, filterValue=}
	 * matches name against "".
	 */
	public static ResourceFilterParams getFilterParams(Map<String, String> params) {
		if(params == null || params.isEmpty()) {
			return null;
		}

		String field = params.get(PARAM_FILTER_FIELD);
		String value = params.get(PARAM_FILTER_VALUE);
		if(field == null || field.isEmpty() || value == null) {
			return null;
		}

		return new ResourceFilterParams(field, value);
	}
}
