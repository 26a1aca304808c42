package com.valsaria.chariot.api.model.auth;

/**
 * The JWT access token a client sends to authenticate a request.
 */
public class TokenCredentials {

    private final String token;

    /**
     * Stored as given; nothing here parses or checks the token.
     */
    public TokenCredentials(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
