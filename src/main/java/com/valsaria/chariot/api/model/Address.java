/*
 * Models a user's postal address with six nullable fields, built either from its map (JSON) form
 * or through AddressBuilder. The map constructor reads every key through get, which treats a null
 * map as empty, and casts each value to its field type. The builder collects the same fields and
 * passes them to the private constructor. There are no setters, so the fields are fixed once
 * built.
 */
package com.valsaria.chariot.api.model;

import java.util.Map;

/**
 * A postal address of a user. Its JSON form uses the KEY_ names below.
 */
public class Address {

    public static final String KEY_NUMBER = "number";
    public static final String KEY_STREET = "street";
    public static final String KEY_CITY = "city";
    public static final String KEY_PROVINCE = "province";
    public static final String KEY_ZIP = "zip";
    public static final String KEY_COUNTRY = "country";

    private Integer number;
    private String street;
    private String city;
    private String province;
    private String zip;
    private String country;

    private Address(Integer number, String street, String city, String province, String zip, String country) {
        this.number = number;
        this.street = street;
        this.city = city;
        this.province = province;
        this.zip = zip;
        this.country = country;
    }

    /**
     * Builds from the map (JSON) form; missing keys, or a null map, leave the fields null.
     */
    public Address(Map<String, Object> addressMap) {
        // The number must arrive as an Integer, so a Long or a String such as "12" makes the cast
        // throw ClassCastException; the other values must be Strings for the same reason.
        this((Integer) get(addressMap, KEY_NUMBER),
                (String) get(addressMap, KEY_STREET),
                (String) get(addressMap, KEY_CITY),
                (String) get(addressMap, KEY_PROVINCE),
                (String) get(addressMap, KEY_ZIP),
                (String) get(addressMap, KEY_COUNTRY));
    }

    private static Object get(Map<String, Object> addressMap, String key) {
        // The null check lets new Address(null) produce an address with every field null instead
        // of throwing.
        return addressMap != null ? addressMap.get(key) : null;
    }

    public Integer getNumber() {
        return number;
    }

    public String getStreet() {
        return street;
    }

    public String getCity() {
        return city;
    }

    public String getProvince() {
        return province;
    }

    public String getZip() {
        return zip;
    }

    public String getCountry() {
        return country;
    }

    /**
     * Fields left unset stay null, so build() with no setter calls gives the same all-null address
     * as the map constructor given null.
     */
    public static class AddressBuilder {
        private Integer number;
        private String street;
        private String city;
        private String province;
        private String zip;
        private String country;

        public AddressBuilder() {
        }

        public AddressBuilder number(Integer number) {
            this.number = number;
            return this;
        }

        public AddressBuilder street(String street) {
            this.street = street;
            return this;
        }

        public AddressBuilder city(String city) {
            this.city = city;
            return this;
        }

        public AddressBuilder province(String province) {
            this.province = province;
            return this;
        }

        public AddressBuilder zip(String zip) {
            this.zip = zip;
            return this;
        }

        public AddressBuilder country(String country) {
            this.country = country;
            return this;
        }

        public Address build() {
            // Each call makes a new Address from the current values, so the builder can be reused
            // and adjusted between builds.
            return new Address(number, street, city, province, zip, country);
        }
    }
}
