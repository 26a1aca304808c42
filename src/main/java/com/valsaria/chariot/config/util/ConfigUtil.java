/*
 * Dumps a configuration dictionary at trace level, one line per key with each value's runtime
 * class, expanding collection values one element per line.
 */
package com.valsaria.chariot.config.util;

import com.valsaria.chariot.config.ConfigService;

import java.util.Collection;
import java.util.Dictionary;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigUtil {

    static final Logger logger = LoggerFactory.getLogger(ConfigService.class);

    public static void printConfig(Dictionary config, String prefix, Logger logger) {
        // Checking the level first skips enumerating the dictionary entirely when trace output
        // would be discarded.
        if (logger.isTraceEnabled()) {
            Enumeration<String> keys = config.keys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                Object value = config.get(key);
                // A collection value is printed as an opening bracket line, then each element
                // indented four more spaces, then a closing bracket line at the original prefix.
                if (Collection.class.isAssignableFrom(value.getClass())) {
                    logger.trace("{}{} = [ ({})", prefix, key, value.getClass());
                    for (Object o : (Collection) value) {
                        logger.trace("{}{} ({})", prefix + "    ", o, o.getClass());
                    }
                    logger.trace("{}]", prefix);
                } else {
                    logger.trace("{}{} = {} ({})", prefix, key, value, value.getClass());
                }
            }
        }
    }
}
