/*
 * Describes a build by its version string, timestamp and platform. It loads the running build's
 * values from a properties file and orders versions numerically, component by component.
 */
package com.valsaria.chariot.api.model;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChariotVersion implements Comparable<ChariotVersion> {
	static final Logger logger = LoggerFactory.getLogger(ChariotVersion.class);
	public static final String KEY_CHARIOT_VERSION = "chariot.version";
	public static final String KEY_BUILD_TIMESTAMP = "build.timestamp";
	public static final String KEY_BUILD_PLATFORM  = "build.platform";

	public static final String PLATFORM_WINDOWS = "windows";
	public static final String PLATFORM_LINUX = "linux";
	public static final String PLATFORM_OSX = "osx";
	public static final String PLATFORM_LINUX_ARM = "linux-armv7";

	/**
	 * Fallback returned when the version file cannot be read. 0.0.0 compares below any version
	 * that has a non-zero component.
	 */
	public static final ChariotVersion DEFAULT_VERSION = new ChariotVersion("0.0.0", null, null);

	private static final String DEFAULT_VERSION_FILE = "version.properties";

	private String chariotVersion;
	private String buildTimestamp;
	private String buildPlatform;

	public ChariotVersion(String chariotVersion, String buildTimestamp, String buildPlatform) {
		this.chariotVersion = chariotVersion;
		this.buildTimestamp = buildTimestamp;
		this.buildPlatform = buildPlatform;
	}

	public String getChariotVersion() {
		return chariotVersion;
	}

	public String getBuildTimestamp() {
		return buildTimestamp;
	}

	public String getBuildPlatform() {
		return buildPlatform;
	}

	/**
	 * Reads version.properties from the process working directory, and any failure to open or load
	 * it returns DEFAULT_VERSION. A file lacking a key leaves that field null, and a null version
	 * string makes compareTo throw NullPointerException.
	 */
	public static ChariotVersion getCurrentVersion() {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(new File(DEFAULT_VERSION_FILE))) {
			props.load(in);
		} catch (Exception e) {
			logger.info("Error loading Chariot version file", e);
			return DEFAULT_VERSION;
		}
		return new ChariotVersion(
				props.getProperty(KEY_CHARIOT_VERSION),
				props.getProperty(KEY_BUILD_TIMESTAMP),
				props.getProperty(KEY_BUILD_PLATFORM));
	}

	/**
	 * Compares the dot-separated components as integers, padding the shorter version with zeros.
	 * So 1.2 equals 1.2.0, and 1.10 is greater than 1.9 because 10 > 9, where string order would
	 * say the opposite. A null argument sorts below this version. A component that is not a plain
	 * integer, such as the 0-rc in 1.0-rc, throws NumberFormatException.
	 */
	@Override
	public int compareTo(ChariotVersion cmp) {
		if (cmp == null) {
			return 1;
		}

		String[] thisVersion = getChariotVersion().split("\\.");
		String[] compVersion = cmp.getChariotVersion().split("\\.");
		int length = Math.max(thisVersion.length, compVersion.length);
		for (int i = 0; i < length; i++) {
			int thisVers = i < thisVersion.length ? Integer.parseInt(thisVersion[i]) : 0;
			int compVers = i < compVersion.length ? Integer.parseInt(compVersion[i]) : 0;

			if (thisVers < compVers) {
				return -1;
			}
			else if (thisVers > compVers) {
				return 1;
			}
		}

		return 0;
	}
}
