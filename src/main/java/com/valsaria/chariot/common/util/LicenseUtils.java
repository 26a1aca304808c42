/*
 * Sends offline license activation and deactivation requests to a remote licensing server as
 * URL-encoded UTF-8 form posts, and compares dotted version strings that may contain wildcard
 * segments. Each network method builds its own client and reads the response body only when the
 * reply has status 200. Any exception raised during a call is rewrapped as an INTERNAL_ERROR
 * CirrusException. The version matcher works on its own and shares nothing with the network
 * methods except the logger.
 */
package com.valsaria.chariot.common.util;

import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseUtils {
	static final Logger logger = LoggerFactory.getLogger(LicenseUtils.class);
	
	public static final String PRODUCT_ID = "chariot-mqtt-server";
	
	public static final String PUBLIC_KEY =  "30820122300d06092a864886f70d01010105000382010f00303032301006\n"
			+ "072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0\n"
			+ "004aaa1496a17f24e761459f701d9d090e8ef96c9412d79373cf5d11b1fG\n"
			+ "82010a02820101008ee5dc864ffe6ad8ced1c76e12632c6ee74f7e27f787\n"
			+ "2ffd7c61958b831838a3e108783b8dd52e23bd25499ff6f6de1bed8c22ff\n"
			+ "c4e3a29f57f6c31df3083883a82576090158095d3ea32039e218552c1265\n"
			+ "36c5a173f1f2ad35af2903RSA4204813SHA512withRSAffcf85ec8912d05\n"
			+ "544fac113265771b3fe31e419a8f2959435e596dacf7d3d9858f05565a2b\n"
			+ "2a50788067ab4e8075a17bed152c231e2d9fcc30591c5316c63eafefba91\n"
			+ "36eaac59704a477e2390b402f26bfc5f142837c1a2ded6b1d8b06b651b37\n"
			+ "70f3f882b99697d7d66ac42fb917b78dde188fb0808c059262bbfb65685d\n"
			+ "94e5330c5706ce03237fdfa09f5d69ee28b7c5902231a2ca348b53103c9d\n"
			+ "e936a7427c7410203010001";
	
	public static final String ACTIVATE_URL = "https://license.product.example/algas/manualactivate";
	public static final String DEACTIVATE_URL = "https://license.product.example/algas/manualdeactivate";
	
	public static final String LICENSE_EDITION_STANDARD = "standard";
	
	/**
	 * Returns the body of a 200 reply as the license text. A reply that is not 200, or has no
	 * status line, is logged and then reaches the INVALID_ARGUMENT exception thrown after the try
	 * block, so that exception is not rewrapped as INTERNAL_ERROR. Network and encoding failures
	 * surface as INTERNAL_ERROR with the cause attached.
	 */
	public static String manuallyActivateLicense(String manualActivationRequestString) throws CirrusException {
		try {
			HttpClient httpclient = HttpClientBuilder.create().build();
			
			HttpPost httpPost = new HttpPost(ACTIVATE_URL);
			
			List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
	        postParameters.add(new BasicNameValuePair("linfo", manualActivationRequestString));
	        postParameters.add(new BasicNameValuePair("ct", "text/plain"));
			postParameters.add(new BasicNameValuePair("fn", "license.lic"));
			postParameters.add(new BasicNameValuePair("action", "activate"));
	        
	        httpPost.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));
	        
	        HttpResponse response = httpclient.execute(httpPost);
	        if(response.getStatusLine() != null && HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
	        	HttpEntity httpEntity = response.getEntity();
	        	final String licenseText = EntityUtils.toString(httpEntity);
	        	if(licenseText != null) {
	        		return licenseText;
	        	} else {
        			logger.error("Failed to get a valid activation code");
	        	}
	        }else {
    			logger.error("Failed to get a valid repsonse from the activation server: {}", response);
	        }
		}
		catch(Exception e) {
			throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, e);
		}
		throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "Activation Failed");
	}
	
	/**
	 * Unlike activation, this returns false instead of throwing when the reply is not 200 or its
	 * body is anything other than DEACTIVATION_COMPLETED. Surrounding whitespace in the body is
	 * trimmed before the comparison, so a body of DEACTIVATION_COMPLETED followed by a newline
	 * counts as success. Exceptions raised during the call are rewrapped as INTERNAL_ERROR.
	 */
	public static boolean manuallyDeactivateLicense(String manualDeactivationRequestString) throws CirrusException {
		try {
			HttpClient httpclient = HttpClientBuilder.create().build();
			
			HttpPost httpPost = new HttpPost(DEACTIVATE_URL);
			
			List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
	        postParameters.add(new BasicNameValuePair("linfo", manualDeactivationRequestString));
			postParameters.add(new BasicNameValuePair("action", "mdeactivate"));
	        
	        httpPost.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));
	        
	        HttpResponse response = httpclient.execute(httpPost);
	        if(response.getStatusLine() != null && HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
	        	HttpEntity httpEntity = response.getEntity();
	        	final String deactivationCode = EntityUtils.toString(httpEntity);
	        	logger.info("DEACTIVATION Response: [{}]", deactivationCode);
	        	if("DEACTIVATION_COMPLETED".equals(deactivationCode.trim())) {
	        		logger.info("License deactivation completed successfully");
	        		return true;
	        	} else {
	        		logger.error("Failed to get a valid deactivation code");
	        	}
	        }else {
    			logger.error("Failed to get a valid repsonse from the deactivation server: {}", response);
	        }
		}
		catch(Exception e) {
			throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, e);
		}
		return false;
	}
	
	/**
	 * Match a version string with another version string 
	 * either exactly matching or with wildcards (e.g. 3.1.x)
	 * @param version The canonical version string to match
	 * @param match The version string to match
	 * @return A boolean indicating whether or not the versions match.
	 */
	public static boolean matchVersion(String version, String match) {
		// Walks the segments of the version. Equal segments continue, an x or X in the pattern
		// accepts everything from that point on, and any other mismatch rejects. For example,
		// 3.1.7 against 3.1.x returns true at the third segment, 3.2.0 against 3.1.x fails at the
		// second, and 3.1.7 against 3.1 fails because the pattern runs out first. Pattern segments
		// beyond the version's length are never inspected, so 3.1 against 3.1.5 returns true. Null
		// or empty input on either side returns false.
		if(version != null && !version.isEmpty()) {
			if(match != null && !match.isEmpty()) {
				String[] versionSplit = version.split("\\.");
				String[] matchSplit = match.split("\\.");
				
				for(int i = 0; i < versionSplit.length; i++) {
					if(i < matchSplit.length) {
						final String v = versionSplit[i];
						final String m = matchSplit[i];
						if(v.equals(m)) {
							logger.trace("Found single match {} == {} for ['{}','{}']", v, m, version, match);
						} else if (m.equalsIgnoreCase("x")) {
							logger.trace("Found wildcard match {} == {} for ['{}','{}']", v, m, version, match);					
							return true;
						} else {
							logger.trace("Failed match {} == {} for ['{}','{}']", v, m, version, match);					
							return false;
						}
					} else {
						logger.trace("Exceeded match version length {} ['{}','{}']", i, version, match);
						return false;
					}
				}
				logger.trace("Found match for ['{}','{}']", version, match);		
				// Reached only when every version segment equalled the pattern segment at the same
				// position.
				return true;
			}
		}
		logger.trace("Invalid version match check for ['{}','{}']", version, match);		
		return false;
	}
}
