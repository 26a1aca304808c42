/*
 * License types, each tied to a lowercase text value that is used both by toString and by parsing.
 */
package com.valsaria.chariot.api.model.license;

public enum LicenseType {
    NONE("none"),
    ONLINE("online"),
    FLOATING("floating"),
    OFFLINE("offline");

    private String value;

    LicenseType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matches case-insensitively, so "Online" gives ONLINE; null or unknown text falls through to
     * NONE, and so does "none" itself.
     */
    public static LicenseType fromString(String type) {
        if (ONLINE.getValue().equalsIgnoreCase(type)) {
            return ONLINE;
        } else if (FLOATING.getValue().equalsIgnoreCase(type)) {
            return FLOATING;
        } else if (OFFLINE.getValue().equalsIgnoreCase(type)) {
            return OFFLINE;
        } else {
            return NONE;
        }
    }

    @Override
    public String toString() {
        return value;
    }
}
