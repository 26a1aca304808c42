/*
 * Groups fixed license constants for the product, namely an identifier, a version label, an
 * edition name and a public key string; the class has no behaviour.
 */
package com.valsaria.chariot.license.impl;

public class ChariotProductLicense {
	
	public static final String PRODUCT_ID = "chariot-mqtt-server";
	
	public static final String PRODUCT_VERISON_2_X = "2.x";
	
	public static final String LICENSE_EDITION_STANDARD = "standard";	

	/**
	 * Built by joining fixed lines, each but the last ending in a newline, so those line breaks
	 * are part of the value.
	 */
	public static final String PUBLIC_KEY = "30820122300d06092a864886f70d01010105000382010f00303032301006\n"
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


}
