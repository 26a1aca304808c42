/*
 * Immutable pair of an hour total and an amount due, both fixed at construction and read through
 * getters.
 */
package com.valsaria.chariot.api.model;

public class StripeInvoiceStatus {

    private long totalHours;

    private long totalAmountDue;

    public StripeInvoiceStatus(long totalHours, long totalAmountDue) {
        this.totalHours = totalHours;
        this.totalAmountDue = totalAmountDue;
    }

    public long getTotalHours() {
        return this.totalHours;
    }

    public long getTotalAmountDue() {
        return this.totalAmountDue;
    }
}
