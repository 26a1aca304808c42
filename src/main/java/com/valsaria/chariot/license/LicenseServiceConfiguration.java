/*
 * Configuration giving a license server URL and license file path, each with a default.
 */
package com.valsaria.chariot.license;

public @interface LicenseServiceConfiguration {
	String licenseServerUrl() default "https://cloud.license4j.com/";
	String licenseFile() default "license/chariot.l4j";
}
