package com.valsaria.chariot.persistence.h2.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.javaprop.JavaPropsMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Settings of one H2 persistence service, bound from its configuration properties. Tables are
 * given as indexed keys, e.g. tables.1.name, tables.1.keys.1, tables.1.columns.1.name.
 * maxConnections and loginTimeout stay null unless set, which keeps the pool defaults.
 */
public class H2PersistenceConfig {

    public String folder = "data/h2";
    public String user = "sa";
    public String password = "";
    public Integer maxConnections;
    public Integer loginTimeout;
    /**
     * Starts as an empty list, so a configuration without any tables keys gives no tables rather
     * than null.
     */
    public List<H2TableConfig> tables = new ArrayList<>();

    public H2PersistenceConfig() {
    }

    public String getFolder() {
        return folder;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public Integer getMaxConnections() {
        return maxConnections;
    }

    public Integer getLoginTimeout() {
        return loginTimeout;
    }

    public List<H2TableConfig> getTableConfigs() {
        return tables;
    }

    /**
     * Unknown keys (name, service.pid, key manager settings ...) are ignored.
     */
    public static H2PersistenceConfig fromProperties(Properties properties) throws IOException {
        JavaPropsMapper mapper = new JavaPropsMapper();
        // Without this, the extra component properties mixed into the same Properties object would
        // make binding fail.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // Property values are strings and are converted to the field types here. A value that
        // can't be converted, such as a non-numeric maxConnections, makes this throw.
        return mapper.readPropertiesAs(properties, H2PersistenceConfig.class);
    }
}
