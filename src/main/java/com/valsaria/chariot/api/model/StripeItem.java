package com.valsaria.chariot.api.model;

/**
 * One item of a Stripe checkout: the price/feature id from the Stripe config and its quantity.
 */
public class StripeItem {

    private String id;
    private long quantity;

    /**
     * Both values are stored as given, with no check for a null id or for a zero or negative
     * quantity.
     */
    public StripeItem(String id, long quantity) {
        this.id = id;
        this.quantity = quantity;
    }

    public String getId() {
        return id;
    }

    public long getQuantity() {
        return quantity;
    }

    @Override
    public String toString() {
        return "StripeItem [id=" + id + ", quantity=" + quantity + "]";
    }
}
