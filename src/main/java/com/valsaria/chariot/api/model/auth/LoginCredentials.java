/*
 * Holds a username and password exactly as given for a login, immutable, with no checks on either
 * value.
 */
package com.valsaria.chariot.api.model.auth;

/**
 * A username and password given to log in.
 */
public class LoginCredentials {

    private final String username;
    private final String password;

    public LoginCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
