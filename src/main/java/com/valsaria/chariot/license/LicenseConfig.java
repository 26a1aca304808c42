/*
 * Holds license settings as a product ID and two string maps, read through public fields or
 * matching getters.
 */
package com.valsaria.chariot.license;

import java.util.Map;

public class LicenseConfig {

public String getChariotProductId() {
	return chariotProductId;
}

public Map<String, String> getFlsProductIds() {
	return flsProductIds;
}

public Map<String, String> getCloudFeatures() {
	return cloudFeatures;
}

public String chariotProductId;
public Map<String,String> flsProductIds;
public Map<String,String> cloudFeatures;

}
