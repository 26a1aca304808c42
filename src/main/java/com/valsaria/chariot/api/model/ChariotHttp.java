/*
 * Defines MIME type strings for JSON and ZIP content.
 */
package com.valsaria.chariot.api.model;

public class ChariotHttp {
    public static final String CONTENT_TYPE_JSON = "application/json";
    public static final String CONTENT_TYPE_ZIP = "application/zip";
}
