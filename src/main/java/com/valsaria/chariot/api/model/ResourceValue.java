package com.valsaria.chariot.api.model;

import java.util.HashMap;

/**
 * A plain string-keyed map with a chaining add, so values can be built fluently.
 */
public class ResourceValue extends HashMap<String, Object> {

	private static final long serialVersionUID = 1975026811103081660L;


	/**
	 * Add a field name/value pair to the ResourceValue.
	 * @param name name of field to add
	 * @param value value of field to add
	 */
	public ResourceValue addField(String name, Object value) {
		this.put(name, value);
		return this;
	}

}
