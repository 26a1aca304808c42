/*
 * Extends the shared realm settings with Active Directory user and group search attributes and the
 * group-to-role mapping text. It builds an instance from a Properties object through Jackson's
 * properties mapper.
 */
package com.valsaria.chariot.security;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.javaprop.JavaPropsMapper;

import java.io.IOException;
import java.util.Properties;

public class ActiveDirectoryRealmConfig extends AbstractLdapRealmConfig {
    public String userGroupAttribute;

    public String groupSearchBase;
    public String groupNameAttribute;
    public String groupToRoleMapping;
    public String userSearchFilter;
    public String userSearchBase;
    public String userNameAttribute;

    public ActiveDirectoryRealmConfig() {
        super();
    }

    public String getGroupSearchBase() {
        return groupSearchBase;
    }

    public String getGroupNameAttribute() {
        return groupNameAttribute;
    }

    public String getGroupToRoleMapping() {
        return groupToRoleMapping;
    }

    public String getUserSearchFilter() {
        return userSearchFilter;
    }

    public String getUserSearchBase() {
        return userSearchBase;
    }

    public String getUserNameAttribute() {
        return userNameAttribute;
    }

    public String getUserGroupAttribute() {
        return userGroupAttribute;
    }

    /**
     * Jackson binds each property key to the public field with the same name. Keys with no
     * matching field are ignored instead of failing, so a Properties object that also holds other
     * settings still parses. Inherited defaults stay in place for any key that is absent.
     */
    public static ActiveDirectoryRealmConfig fromProperties(Properties props) throws IOException {
        JavaPropsMapper mapper = new JavaPropsMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        return mapper.readPropertiesAs(props, ActiveDirectoryRealmConfig.class);
    }
}
