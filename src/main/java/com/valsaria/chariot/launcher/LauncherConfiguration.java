/*
 * Declares the two settings the launcher reads at activation: the setup mode and whether the
 * default admin user is seeded.
 */
package com.valsaria.chariot.launcher;

public @interface LauncherConfiguration {
  String setupMode() default "prod";

  boolean seedDefaultUser() default true;
}
