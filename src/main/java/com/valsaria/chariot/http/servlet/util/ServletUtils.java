/*
 * Static helpers for servlets and the OSGi HTTP Whiteboard. They read the Authorization and Accept
 * headers, extract tokens and Base64 username/password pairs, and parse query strings. They also
 * choose the API version from the query string or the Accept header, map CirrusException codes to
 * HTTP statuses, and collect file parts from multipart requests. Finally, they build the service
 * property dictionaries that register contexts, listeners, servlets and resources with the
 * Whiteboard.
 */
package com.valsaria.chariot.http.servlet.util;

import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.common.util.exception.InvalidArgumentCirrusException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.shiro.lang.codec.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServletUtils
{	
	static final Logger logger = LoggerFactory.getLogger(ServletUtils.class);
	   
	// Header constants
	public static final String ACCEPT_HEADER = "Accept";
	
	// Query string constants
	public static final String QUERY_STRING_DELIMITER = "&";
	public static final String QUERY_STRING_KEYVALUE_PAIR_DELIMITER = "=";
	public static final String URI_PATH_DELIMITER = "/";
	public static final String URL_ENCODING = "UTF-8";
		
	public static String getAuthzHeader(HttpServletRequest request)
	{
		// Check for authorization header in request
		String authHeader = request.getHeader("Authorization");
		logger.debug("Authorization header found");
		return authHeader;
	}
	
	public static void setAuthzHeader(HttpServletResponse response, int code)
	{
		response.setStatus(code);
		// Adds a Bearer challenge with realm "Chariot". The caller chooses the status code, for
		// example 401.
		response.addHeader("WWW-Authenticate", "Bearer realm=\"Chariot\"");
	}
	  
	public static String getAcceptHeader(HttpServletRequest request)
	{
		// Check for accept header in request
		String accessHeader = request.getHeader(ACCEPT_HEADER);
		logger.debug("Accept header found");
		return accessHeader;
	}
	
	public static String getAuthzTokenFromRequest(HttpServletRequest request)
	{
		// Check for authorization header in request
		String authzHeader = getAuthzHeader(request);
		return getAuthzTokenFromHeader(authzHeader);
	}
	
	/**
	 * Splits on single spaces and returns the second token. "Bearer abc" gives "abc" and "Basic
	 * dXNlcjpwdw==" gives "dXNlcjpwdw==". A null header, or one with no space, gives null.
	 */
	public static String getAuthzTokenFromHeader(String authzHeader)
	{
		// Parse token from authorization header
		String[] headerTokens = authzHeader == null ? null : authzHeader.split(" ");
		if(headerTokens == null || headerTokens.length < 2)
		{
			logger.debug("Invalid request authorization header");
			return null;
		}
		logger.debug("Authorization token found");
		return headerTokens[1];
	}
	
	public static Pair<String, String> getLoginCredentials(String authzToken)
	{
		// Split authentication token into username and password
		String authTokenDecoded = Base64.decodeToString(authzToken);
		// The limit of 2 lets the password contain colons: "user:pa:ss" gives user and "pa:ss".
		String[] userCredentials = authTokenDecoded.split(":", 2);
		logger.debug("Got login credentials for {} from Authorization token", userCredentials[0]);
		return Pair.of(userCredentials[0], userCredentials[1]);
	}
	
	public static Map<String, String> getQueryStringParameters(HttpServletRequest request) throws CirrusException
	{
		Map<String, String> parameters = new HashMap<>();
		
		String queryStringEncoded = request.getQueryString();
		logger.trace("Encoded query string: {}", queryStringEncoded);
		
		// Parse the query parameters
		if(queryStringEncoded != null)
		{
			// Reads the raw query string, splits it on & and then on =, and URL-decodes each side
			// as UTF-8, so + becomes a space. For example, "a=1&a=2&b=x%20y" gives {a=1, b="x y"}.
			// A parameter with no '=' such as "flag" makes pair[1] throw, which becomes
			// InvalidArgumentCirrusException with key "flag" and a null value.
			for(String param : queryStringEncoded.split(QUERY_STRING_DELIMITER))
			{
				logger.trace("Encoded query string parameter: {}", param);
				String[] pair = param.split(QUERY_STRING_KEYVALUE_PAIR_DELIMITER);
				String key = null;
				String value = null;
				try
				{
					key = URLDecoder.decode(pair[0], URL_ENCODING);
					value = URLDecoder.decode(pair[1], URL_ENCODING);
					// Retain first instance in case of duplicate parameters
					parameters.putIfAbsent(key, value);
					logger.trace("Decoded query string parameter: {}={}", key, parameters.get(key));
				}
				catch(UnsupportedEncodingException ex)
				{
					logger.warn("Decoding URL path failed with an encoding error", ex);	
				}
				catch(Exception e)
				{
					throw new InvalidArgumentCirrusException(key, value);
				}
			}
		}
		return parameters;
	}
	
	
	public static String getChariotApiVersion(HttpServletRequest request) throws CirrusException
	{
		// A query parameter takes precedence; the Accept header is only consulted when
		// "api-version" is absent from the query.
		String apiVersion = getQueryStringParameters(request).get("api-version");
		if(apiVersion != null) return apiVersion;
		
		String header = getAcceptHeader(request);
		if(header != null)
		{
			// Accept "application/json;api-version=2.0" gives "2.0". Each token that contains
			// api-version overwrites the result, so the last such token wins. A matching token
			// without exactly one '=' resets the result to null.
			for(String headerToken : header.split(";"))
			{
				if(headerToken.contains("api-version"))
				{
					apiVersion = headerToken;
					String[] apiVersionTokens = apiVersion.split("=");
					apiVersion = apiVersionTokens.length == 2 ? apiVersionTokens[1] : null;
				}
			}
		}
		return apiVersion;
	}
	
	public static int getErrorStatusCode(CirrusException e)
	{
		// Map the error code to an HTTP status
		logger.debug("Getting Error Status Code for: {}", e.getCirrusErrorCode());
		// Several validation codes share 400, and any code not listed here becomes 500.
		switch(e.getCirrusErrorCode())
		{
		case MISSING_FIELDS:
		case NULL_FIELD:
		case INVALID_ARGUMENT:
			return HttpServletResponse.SC_BAD_REQUEST;
		case ALREADY_EXISTS:
			return HttpServletResponse.SC_CONFLICT;
		case NOT_AUTHORIZED:
			return HttpServletResponse.SC_UNAUTHORIZED;
		case FORBIDDEN:
			return HttpServletResponse.SC_FORBIDDEN;
		case NOT_FOUND:
			return HttpServletResponse.SC_NOT_FOUND;
		case NOT_SUPPORTED:
			return HttpServletResponse.SC_METHOD_NOT_ALLOWED;
		case NOT_SUPPORTED_TYPE:
			return HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE;
		default:
			return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		}
	}
	
	/**
	 * Returns true if the request is a multipart request
	 */
	public static boolean isMultipart(HttpServletRequest request)
	{
		String contentType = request.getContentType();
		// The prefix check ignores case, so "Multipart/Form-Data; boundary=xyz" also counts.
		return contentType != null && contentType.toLowerCase().startsWith("multipart/form-data");
	}

	/**
	 * Parses the request and returns any file parts.
	 * Non-file parts (plain form fields, with no Content-Type) are excluded.
	 * @param request the HTTP request
	 * @return list of file parts (may be empty). Callers can call part.getContentType() to determine the type of the file part.
	 */
	public static List<Part> getFileParts(HttpServletRequest request) throws CirrusException
	{
		if (!isMultipart(request))
		{
			return Collections.emptyList();
		}
		try
		{
			Collection<Part> parts = request.getParts();
			// Parts without a Content-Type are treated as plain form fields and dropped. Any
			// getParts failure, such as an exceeded size limit, is wrapped as
			// InvalidArgumentCirrusException.
			return parts.stream().filter(p -> p.getContentType() != null).collect(Collectors.toList());
		}
		catch (Exception e)
		{
			throw new InvalidArgumentCirrusException("Error parsing file parts from request", e);
		}
	}
	
	public static Dictionary<String, Object> getContextHelperProps(String name, String pathPrefix, int ranking)
	{
		// Properties for a Whiteboard context helper. When contexts share a name, service.ranking
		// decides which one is used.
		Dictionary<String, Object> props = new Hashtable<String, Object>();
		props.put("osgi.http.whiteboard.context.name", name);
		props.put("osgi.http.whiteboard.context.path", pathPrefix);
		props.put("service.ranking", ranking);
		return props;
	}
	
	public static Dictionary<String, Object> getContextListenerProps(String contextName)
	{
		Dictionary<String, Object> props = new Hashtable<String, Object>();
		props.put("osgi.http.whiteboard.listener", "true");
		// The listener attaches to the context chosen by this LDAP-style filter on the context
		// name.
		props.put("osgi.http.whiteboard.context.select", "(osgi.http.whiteboard.context.name="+contextName+")");
		return props;
	}

	public static Dictionary<String, Object> getHttpServletProps(String name, String contextName, String pattern)
	{
		Dictionary<String, Object> props = new Hashtable<String, Object>();
		props.put("osgi.http.whiteboard.servlet.pattern", pattern);
		props.put("osgi.http.whiteboard.servlet.name", name);
		props.put("osgi.http.whiteboard.context.select", "(osgi.http.whiteboard.context.name="+contextName+")");
		// The limits are 1,048,576 bytes before a part is written to disk, 10,485,760 bytes per
		// file and 52,428,800 bytes per request. The threshold is an Integer and the two maxima
		// are Longs.
		props.put("osgi.http.whiteboard.servlet.multipart.enabled", Boolean.TRUE);
		// 1 MB
		props.put("osgi.http.whiteboard.servlet.multipart.fileSizeThreshold", 1 * 1024 * 1024);
		// 10 MB
		props.put("osgi.http.whiteboard.servlet.multipart.maxFileSize", 10 * 1024 * 1024L);
		// 50 MB
		props.put("osgi.http.whiteboard.servlet.multipart.maxRequestSize", 50 * 1024 * 1024L);
		// Lets the servlet use asynchronous request processing.
		props.put("osgi.http.whiteboard.servlet.asyncSupported", Boolean.TRUE);
		return props;
	}
	
	public static Dictionary<String, Object> getHttpResourceProps(String pattern, String prefix, String contextName)
	{
		Dictionary<String, Object> props = new Hashtable<String, Object>();
		// Requests matching pattern are served from resources found under prefix, within the
		// selected context.
		props.put("osgi.http.whiteboard.resource.pattern", pattern);
		props.put("osgi.http.whiteboard.resource.prefix", prefix);
		props.put("osgi.http.whiteboard.context.select", "(osgi.http.whiteboard.context.name="+contextName+")");
		return props;
	}
}
