/*
 * Configuration attributes for the system service, covering the server name, version file, HTTP
 * and HTTPS switches and ports, and key and trust stores.
 */
package com.valsaria.chariot.system;

public @interface SystemServiceConfiguration {

	String chariotServerName();

	String chariotVersionFile() default "version.properties";

	boolean httpEnabled() default true;
	int httpPort() default 8080;

	boolean httpsEnabled()default false;
	int httpsPort() default 8443;
	/**
	 * The key store file, trust store file and server name have no default, so configuration must
	 * supply them.
	 */
	String keyStoreFile();
	String keyStorePassword() default "";
	String keyPassword() default "";
	String trustStoreFile();
	String trustStorePassword() default "";
}
