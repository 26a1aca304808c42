package com.valsaria.chariot.api.model.license;

/**
 * LicenseStatus keeps these as name strings and starts at INACTIVE.
 */
public enum State {
    ACTIVE,
    ACTIVE_EXPIRING,
    INACTIVE,
    EXPIRED
}
