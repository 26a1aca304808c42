/*
 * Callback contract that receives LicenseState updates and exposes an id, a support flag and meter
 * info.
 */
package com.valsaria.chariot.api.model.license;

public interface ILicenseStateChangeListener {
    String getListenerId();

    boolean requiresSupport();

    void licenseStateChanged(LicenseState licenseState);

    UsageMeterInfo getMeterInfo();
}
