/*
 * Operators in which the first six carry a text symbol such as "=" or ">=", while CONTAINS,
 * STARTS_WITH and ONE_OF return null from getSymbol.
 */
package com.valsaria.chariot.api.model.persistence;

public enum Operator {
    EQUALS("="),
    NOT_EQUAL("!="),
    GREATER_THEN(">"),
    GREATER_THEN_EQUAL(">="),
    LESS_THEN("<"),
    LESS_THEN_EQUAL("<="),
    CONTAINS(null),
    STARTS_WITH(null),
    ONE_OF(null);

    private String symbol;

    Operator(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return this.symbol;
    }
}
