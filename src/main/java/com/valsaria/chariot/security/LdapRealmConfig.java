/*
 * Extends the shared realm settings for a plain LDAP source. Users are located by a DN template,
 * and groups by a base DN and a name attribute. An instance is built from a Properties object.
 */
package com.valsaria.chariot.security;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.javaprop.JavaPropsMapper;

import java.io.IOException;
import java.util.Properties;

public class LdapRealmConfig extends AbstractLdapRealmConfig {

    public String userDnTemplate;

    public String groupBaseDn;
    public String groupNameAttribute;
    public String groupToRoleMapping;

    public LdapRealmConfig(){
        super();
    }

    public String getGroupBaseDn() {
        return groupBaseDn;
    }

    public String getGroupNameAttribute() {
        return groupNameAttribute;
    }

    public String getGroupToRoleMapping() {
        return groupToRoleMapping;
    }

    public String getUserDnTemplate() {
        return userDnTemplate;
    }

    /**
     * Binds keys to fields by name. Unknown keys are skipped and absent keys keep the constructor
     * defaults. For example, a Properties object holding only host and userDnTemplate keeps port
     * "389".
     */
    public static LdapRealmConfig fromProperties(Properties props) throws IOException {
        JavaPropsMapper mapper = new JavaPropsMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        return mapper.readPropertiesAs(props, LdapRealmConfig.class);

    }
}
