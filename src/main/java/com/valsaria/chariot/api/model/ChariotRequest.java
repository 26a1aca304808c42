/*
 * Bundles one incoming API call: path tokens, query parameters, parsed body objects, multipart
 * parts, the authorization header, the API version and the caller address. All of it is passed in
 * at construction and afterwards only read. The accessors turn the raw parameter map into typed
 * values (action, limit, offset) and pick out the first body object. The static factories build
 * minimal requests that carry only an id as their path token.
 */
package com.valsaria.chariot.api.model;

import com.valsaria.common.util.exception.InvalidArgumentCirrusException;

import jakarta.servlet.http.Part;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChariotRequest {
	public static final String PARAM_ACTION = "action";
	public static final String PARAM_LIMIT = "limit";
	public static final String PARAM_OFFSET = "offset";
	
	private String servletPath;
	private String[] pathTokens;
	/**
	 * May be null. Every parameter lookup below checks for null before reading it.
	 */
	private Map<String, String> parameters;
	private List<Map<String, Object>> dataObjects;
	private List<Part> parts;
	private String authzHeader;
	private String apiVersion;
	private String remoteAddress;


	public ChariotRequest() {
		this(null, null, null, null, null, null, null, null);
	}

	public ChariotRequest(String servletPath, String[] pathTokens, Map<String, String> parameters, List<Map<String, Object>> dataObjects, List<Part> parts, String authzHeader, String apiVersion, String remoteAddress) {
		this.servletPath = servletPath;
		this.pathTokens = pathTokens;
		this.parameters = parameters;
		this.dataObjects = dataObjects;
		this.parts = parts;
		this.authzHeader = authzHeader;
		this.apiVersion = apiVersion;
		this.remoteAddress = remoteAddress;
	}
	
	public String getServletPath() {
		return servletPath;
	}
	
	public String getAuthzHeader() {
		return authzHeader;
	}

	public String[] getPathTokens() {
		return this.pathTokens;
	}

	public Map<String, String> getParameters() {
		return this.parameters;
	}

	public List<Map<String, Object>> getDataObjects() {
		return dataObjects;
	}

	/**
	 * Returns only the first body object, or null when there is none. Code handling several
	 * objects must use getDataObjects.
	 */
	public Map<String, Object> getDataObject() {
		return dataObjects != null && !dataObjects.isEmpty() ? dataObjects.get(0) : null;
	}
	
	public List<Part> getParts() {
		return parts;
	}
	
	public Integer getLimit() {
		return getLimit(null);
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	/**
	 * Parses the limit parameter. A null map or a missing entry returns defaultLimit, so limit=25
	 * gives 25 and no limit gives the default. A non-numeric value such as abc throws
	 * NumberFormatException to the caller.
	 */
	public Integer getLimit(Integer defaultLimit) {
		Object limit = parameters != null ? parameters.get(PARAM_LIMIT) : null;
		if (limit != null) {
			return Integer.parseInt(limit.toString());
		}
		else {
			return defaultLimit;
		}
	}
	
	public Integer getOffset() {
		return getOffset(null);
	}
	
	/**
	 * Same rules as getLimit, applied to the offset parameter.
	 */
	public Integer getOffset(Integer defaultOffset) {
		Object offset = parameters != null ? parameters.get(PARAM_OFFSET) : null;
		if (offset != null) {
			return Integer.parseInt(offset.toString());
		}
		else {
			return defaultOffset;
		}
	}
	/**
	 * The id becomes the only path token and the map the only data object. Arrays.asList makes a
	 * fixed-size list, so adding to getDataObjects throws UnsupportedOperationException.
	 */
	public static ChariotRequest fromResource(String id, Map<String, Object> resourceFromObject) {
		return new ChariotRequest(null, new String[] {id}, null, Arrays.asList(resourceFromObject), null, null, null, null);
	}

	public static ChariotRequest fromId(String id) {
		return new ChariotRequest(null, new String[] {id}, null, null, null, null, null, null);
	}

	public String getAction() {
		return parameters != null ? parameters.get(PARAM_ACTION) : null;
	}

	public String getApiVersion() {
		return apiVersion;
	}
	
	/**
	 * Throws InvalidArgumentCirrusException when there is no body object or the first one is
	 * empty. Callers therefore get either a non-empty map or an exception.
	 */
	public Map<String, Object> getAndValidateRequestData() throws InvalidArgumentCirrusException {
		Map<String, Object> requestData = getDataObject();
		if (requestData == null || requestData.isEmpty()) {
			throw new InvalidArgumentCirrusException("Mising request data");
		}
		return requestData;
	}

	/**
	 * With an empty parameter map, getOffset finds no offset and this prints Offset: null.
	 */
	public static void main(String[] argv) {
		ChariotRequest cr = new ChariotRequest("", null, new HashMap<>(), null, null, null, null, null);
		System.out.println("Offset: " + cr.getOffset());
	}
}
