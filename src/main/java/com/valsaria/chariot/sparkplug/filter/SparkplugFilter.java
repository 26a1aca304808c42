/*
 * Base for status filters: a shared match string plus an apply test.
 */
package com.valsaria.chariot.sparkplug.filter;

public abstract class SparkplugFilter<T> {
      protected String match;
      public abstract boolean apply(T status);
}
