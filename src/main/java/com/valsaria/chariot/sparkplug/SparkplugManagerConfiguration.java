/*
 * Annotation that sets whether the manager is on and its tracker mode.
 */
package com.valsaria.chariot.sparkplug;

public @interface SparkplugManagerConfiguration {
    boolean enabled() default true;
    SparkplugTrackerMode mode() default SparkplugTrackerMode.NORMAL;
}
