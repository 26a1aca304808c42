/*
 * Holds the connection and identity settings shared by LDAP and Active Directory realms as public,
 * mutable fields with plain getters. The constructor fills in defaults. Subclasses add their own
 * search attributes and build instances from a Properties object.
 */
package com.valsaria.chariot.security;

public abstract class AbstractLdapRealmConfig {
    public static final String TYPE_LDAP = "ldap";
    public static final String TYPE_ACTIVE_DIRECTORY = "ad";
    public String type; //LDAP or AD
    public Boolean enabled;
    public String name;
    //Connection Information
    public String host;
    public String port;
    public String sysUsername;
    public String sysPassword;

    public String referral; // connection property
    public Integer connectTimeout; //connection property
    public Integer readTimeout; //connection property

    /**
     * Defaults are type "ldap", enabled, host localhost, port "389" (kept as a string), referral
     * "follow", connect timeout 10000 and read timeout 5000. When an instance is built from
     * properties, only the keys that are present replace these values.
     */
    public AbstractLdapRealmConfig() {
        this.type = TYPE_LDAP;
        this.enabled = true;
        this.host = "localhost";
        this.port = "389";
        this.referral = "follow";
        this.connectTimeout = 10000;
        this.readTimeout = 5000;
    }

    public String getName() {
        return name;
    }

    public String getSysUsername() {
        return sysUsername;
    }

    public String getSysPassword() {
        return sysPassword;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    /**
     * This unboxes the Boolean field, so if enabled has been set to null the call throws
     * NullPointerException instead of returning false.
     */
    public boolean isEnabled() {
        return enabled;
    }

    public String getType() {
        return type;
    }

    public String getReferral() {
        return referral;
    }

    public Integer getConnectTimeout() {
        return connectTimeout;
    }

    public Integer getReadTimeout() {
        return readTimeout;
    }
}
