/*
 * Declares, through OSGi metatype annotations, a configuration type with a single string attribute
 * naming the persistence service, which OSGi configuration tooling can describe and a component
 * can read as a typed method.
 */
package com.valsaria.chariot.persistence.h2.config;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.AttributeType;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

@ObjectClassDefinition(name = "OCD for Persistence Config", description = "OCD for Persistence Config")
public @interface IPersistenceConfig {
    @AttributeDefinition(name = "Persistence Service Name", description = "The name of the Persistence Service", type = AttributeType.STRING)
    String name() default "http://xyz.com";
}
