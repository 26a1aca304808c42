package com.valsaria.common.azure.util;

import com.valsaria.common.azure.model.VmInstancePlan;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the Azure instance metadata service (IMDS). The service's address comes from the system
 * property chariot.azure.metadata.endpoint (on an Azure VM it is http://169.254.169.254); without
 * it the loopback address is asked. Any failure to reach or read the service gives null, which
 * callers take as "not an Azure VM".
 */
public class AzureIdmsUtils {
	private static Logger logger = LoggerFactory.getLogger(AzureIdmsUtils.class.getName());

	private static final String ENDPOINT_PROPERTY = "chariot.azure.metadata.endpoint";
	private static final String DEFAULT_ENDPOINT = "http://127.0.0.1";
	/**
	 * Every request carries this api-version; IMDS rejects requests that name none.
	 */
	private static final String API_VERSION = "2021-02-01";
	private static final String SUBSCRIPTION_ID_PATH = "/metadata/instance/compute/subscriptionId";
	private static final String PLAN_PATH = "/metadata/instance/compute/plan";
	/**
	 * Used separately for connecting, leasing a connection and each socket read, so off Azure a
	 * call gives up after roughly two seconds instead of hanging.
	 */
	private static final int TIMEOUT_MS = 2000;

	/**
	 * Returns the Azure subscription id of this VM, or null if it could not be read.
	 */
	public static String getSubscriptionId() {
		// format=text makes the leaf value come back as plain text rather than JSON.
		return getMetadata(SUBSCRIPTION_ID_PATH + "?api-version=" + API_VERSION + "&format=text");
	}

	/**
	 * Returns the marketplace plan of this VM, or null if it could not be read.
	 */
	public static VmInstancePlan getVmInstancePlan() {
		String response = getMetadata(PLAN_PATH + "?api-version=" + API_VERSION);
		if (response != null) {
			try {
				return new ObjectMapper().readValue(response, VmInstancePlan.class);
			} catch (Exception e) {
				logger.debug("Unexpected error reading Azure VM instance plan", e);
			}
		} else {
			logger.debug("Azure VM instance plan is null");
		}
		return null;
	}

	private static String getMetadata(String pathAndQuery) {
		String endpoint = System.getProperty(ENDPOINT_PROPERTY, DEFAULT_ENDPOINT);
		if (endpoint.endsWith("/")) {
			endpoint = endpoint.substring(0, endpoint.length() - 1);
		}
		RequestConfig requestConfig = RequestConfig.custom()
				.setConnectTimeout(TIMEOUT_MS)
				.setConnectionRequestTimeout(TIMEOUT_MS)
				.setSocketTimeout(TIMEOUT_MS)
				.build();
		HttpGet get = new HttpGet(endpoint + pathAndQuery);
		// IMDS refuses requests without this header, and any that come through a proxy.
		get.setHeader("Metadata", "true");
		// Redirects are not followed, so a redirect answer arrives as a non-200 status and gives
		// null.
		try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(requestConfig).disableRedirectHandling().build();
				CloseableHttpResponse response = client.execute(get)) {
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			// The body is read before the status check, and is dropped when the status is not 200.
			String body = entity != null ? EntityUtils.toString(entity, StandardCharsets.UTF_8) : null;
			if (status != 200) {
				logger.debug("Azure instance metadata request for '{}' answered {}", pathAndQuery, status);
				return null;
			}
			return body;
		} catch (Exception e) {
			logger.debug("Failed to get the Azure instance metadata for '{}'", pathAndQuery, e);
			return null;
		}
	}
}
