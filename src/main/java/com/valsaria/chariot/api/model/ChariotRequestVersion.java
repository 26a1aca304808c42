/*
 * Lists the API versions the service accepts and checks a requested version against them.
 */
package com.valsaria.chariot.api.model;

import java.util.Arrays;
import java.util.List;

public class ChariotRequestVersion {
	public static final String V1_0 = "1.0";
	public static final String[] SUPPORTED_VERSIONS = new String[] {V1_0};
	public static final String NAME = "api-version";

	
	public ChariotRequestVersion() {
	}
	
	/**
	 * Uses exact string comparison, so 1.0 matches but 1 or 1.00 does not, and null returns false.
	 */
	public static boolean isSupported(String version) {
		for (String v : SUPPORTED_VERSIONS) {
			if (v.equals(version)) {
				return true;
			}
		}
		return false;
	}
	
	public static List<String> getSupportedVersions() {
		return Arrays.asList(SUPPORTED_VERSIONS);
	}
}
