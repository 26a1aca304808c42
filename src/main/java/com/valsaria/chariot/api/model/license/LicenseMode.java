/*
 * Two modes that a LicenseStatus can carry; it defaults to NORMAL.
 */
package com.valsaria.chariot.api.model.license;

public enum LicenseMode {
    NORMAL,
    CLOUD
}
