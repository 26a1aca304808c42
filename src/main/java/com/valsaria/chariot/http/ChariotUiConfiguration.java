/*
 * Configuration keys for the UI content folder and the optional Swagger and Redoc views.
 */
package com.valsaria.chariot.http;

public @interface ChariotUiConfiguration {

    public String path() default "webserver";

    public boolean enableSwaggerUi() default false;

    public boolean enableRedocUi() default false;
}
