/*
 * Builds Apache HttpClient requests that carry this client's Accept, Content-type and
 * Authorization headers, and runs them with execute, which returns the response body as a string.
 * The three header values are mutable instance state read at the moment each request is created.
 * They must be set before the create call, and changing them later does not affect requests
 * already built. execute maps the status code to a return value or a NotFoundCirrusException, and
 * opens a new HTTP client for every call.
 */
package com.valsaria.chariot.api.model;

import com.valsaria.common.util.exception.NotFoundCirrusException;

import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChariotRestClient {

	private static final Logger logger = LoggerFactory.getLogger(ChariotRestClient.class);
	
	protected static final String ACCEPT_HEADER = "application/json;api-version=1.0";
	protected static final String CONTENT_TYPE_JSON = "application/json";
	protected static final String PARAM_ACTION = "action";

	/**
	 * By default requests send and accept JSON with API version 1.0. authHeader stays null, so no
	 * Authorization header is added until setAuthorizationHeader is called.
	 */
	private String contentType = CONTENT_TYPE_JSON;
	private String acceptHeader = ACCEPT_HEADER;
	private String authHeader = null;
	
	public ChariotRestClient() {
	}

    public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getAcceptHeader() {
		return acceptHeader;
	}

	public void setAcceptHeader(String acceptHeader) {
		this.acceptHeader = acceptHeader;
	}

	public String getAuthorizationHeader() {
		return authHeader;
	}

	public void setAuthorizationHeader(String authHeader) {
		this.authHeader = authHeader;
	}

	/**
	 * Adds each params entry as a query parameter, replacing any parameter of the same name
	 * already in fullUri. For example, a fullUri ending in ?action=a with params action=b yields
	 * ?action=b. This overload sets only Accept: no Authorization and no body.
	 */
	public HttpPost createHttpPost(String fullUri, Map<String, String> params) throws URISyntaxException {
		URIBuilder bldr = new URIBuilder(fullUri);
		if (params != null && !params.isEmpty()) {
			params.entrySet().stream().forEach(p -> bldr.setParameter(p.getKey(), p.getValue()));
		}
		HttpPost req = new HttpPost(bldr.build());
		req.setHeader("Accept", getAcceptHeader());
		return req;
	}

	/**
	 * Returns a single-entry map for the action query parameter, ready to pass to createHttpPost.
	 */
	public Map<String, String> getActionParamMap(String action) {
		Map<String, String> params = new HashMap<>();
		params.put(PARAM_ACTION, action);
		return params;
	}

	public HttpPost createHttpPost(String fullUri) throws Exception {
		return createHttpPost(fullUri, null, null);
	}

	/**
	 * Builds the URI through the overload above. A UTF-8 body and Content-type are added only when
	 * data is non-null, so a POST without a body carries no Content-type.
	 */
	public HttpPost createHttpPost(String fullUri, String data, Map<String, String> params) throws Exception {
		HttpPost post = createHttpPost(fullUri, params);
		
		if (data != null) {
			// The body is encoded as UTF-8.
			StringEntity ent = new StringEntity(data, "UTF-8");
			post.setEntity(ent);
			post.setHeader("Content-type", getContentType());
		}
		if (getAuthorizationHeader() != null) {
			post.setHeader("Authorization", getAuthorizationHeader());
		}
		post.setHeader("Accept", getAcceptHeader());
		return post;
	}
	
	/**
	 * data is required here, because StringEntity rejects a null string with
	 * IllegalArgumentException.
	 */
	public HttpPut createHttpPut(String fullUri, String data) throws Exception {
		HttpPut put = new HttpPut(fullUri);
		StringEntity ent = new StringEntity(data, "UTF-8");
		put.setEntity(ent);
		put.setHeader("Accept", getAcceptHeader());
		put.setHeader("Content-type", getContentType());

		if (getAuthorizationHeader() != null) {
			put.setHeader("Authorization", getAuthorizationHeader());
		}

		return put;
	}

	/**
	 * No body is attached, yet Content-type is still sent.
	 */
	public HttpPut createHttpPut(String fullUri) throws Exception {
		HttpPut put = new HttpPut(fullUri);
		put.setHeader("Accept", getAcceptHeader());
		put.setHeader("Content-type", getContentType());

		if (getAuthorizationHeader() != null) {
			put.setHeader("Authorization", getAuthorizationHeader());
		}

		return put;
	}

	/**
	 * Content-type is sent even though a GET has no body; createHttpDelete does the same.
	 */
	public HttpGet createHttpGet(String fullUri) throws Exception {
		HttpGet get = new HttpGet(fullUri);
		get.setHeader("Accept", getAcceptHeader());
		get.setHeader("Content-type", getContentType());
		if (getAuthorizationHeader() != null) {
			get.setHeader("Authorization", getAuthorizationHeader());
		}

		return get;

	}

	public HttpDelete createHttpDelete(String fullUri) throws Exception {
		HttpDelete del = new HttpDelete(fullUri);
		del.setHeader("Accept", getAcceptHeader());
		del.setHeader("Content-type", getContentType());
		if (getAuthorizationHeader() != null) {
			del.setHeader("Authorization", getAuthorizationHeader());
		}

		return del;
	}

	/**
	 * Opens and closes a fresh HttpClient per call; try-with-resources closes the response first,
	 * then the client. The body is read into content before the status is checked, so error
	 * branches can return it too.
	 */
	public String execute(HttpUriRequest req) throws Exception, NotFoundCirrusException {
		try (CloseableHttpClient httpClient = HttpClientBuilder.create().build();
				CloseableHttpResponse resp = httpClient.execute(req)) {
			int respCode = resp.getStatusLine().getStatusCode();
			HttpEntity ent = resp.getEntity();
            String content = null;
			if (ent != null) {
				content = EntityUtils.toString(ent);
			}

			// On 200 a non-empty body is returned, and an empty or missing body gives null.
			if (respCode == HttpStatus.SC_OK) {
				if (ent != null) {
					if (content != null && content.length() > 0) {
						logger.info("Request completed on {}, result: {}", req.getURI(), content);
						return content;
					}
					logger.info("Request completed on {} with null or empty response", req.getURI());
					return null;
				}
				logger.info("Request completed on {} with status code {}", req.getURI(), respCode);
				return null;
			}
			else if (respCode == 404) {
				logger.info("Request failed on {} with status code {}, Not Found", req.getURI(), respCode);
				throw new NotFoundCirrusException();
			}
			else if (respCode == HttpStatus.SC_CONFLICT) {
				logger.info("Request failed on {} with status code {}, Conflict (Already Exists)", req.getURI(), respCode);
				return content;
			}
			else if (respCode == HttpStatus.SC_BAD_REQUEST) {
				logger.info("Request failed on {} with status code {}, Bad Request", req.getURI(), respCode);
				return content;
			}
			else {

				logger.info("Request failed on {} with status code {}, No Response", req.getURI(), respCode);
				return content;
			}

		} catch (UnknownHostException uhe) {
			// An unresolvable host returns null instead of an exception. Other I/O errors
			// propagate to the caller.
			return null;

		}
	}
}
