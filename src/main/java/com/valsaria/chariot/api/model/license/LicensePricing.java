/*
 * Empty class that declares no fields or methods.
 */
package com.valsaria.chariot.api.model.license;

public class LicensePricing {
}
