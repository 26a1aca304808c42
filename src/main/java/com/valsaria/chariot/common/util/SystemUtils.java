/*
 * Stops the whole OSGi framework by finding this class's bundle, reaching bundle 0, the system
 * bundle, through that bundle's context, and stopping it. A BundleException is logged rather than
 * rethrown, so callers get no signal that the stop failed.
 */
package com.valsaria.chariot.common.util;

import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemUtils {
	static final Logger logger = LoggerFactory.getLogger(SystemUtils.class);
	
	public static void stopFramework() {
		try {
			logger.warn("Stopping OSGi Framework");
			FrameworkUtil.getBundle(SystemUtils.class).getBundleContext().getBundle(0).stop();
		} catch (BundleException e) {
			logger.error("An error occurred while attempting to stop the OSGi framework", e);
		}
	}
}
