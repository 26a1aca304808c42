/*
 * Immutable record of a status, a subscription id and a customer id, set once in the constructor
 * and exposed only through getters.
 */
package com.valsaria.chariot.api.model;

public class StripeSubscriptionStatus {


    private String status;
    private String subscriptionId;
    private String customerId;

    public StripeSubscriptionStatus(String status, String subscriptionId, String customerId) {
        this.status = status;
        this.subscriptionId = subscriptionId;
        this.customerId = customerId;
    }

    public String getStatus() {
        return status;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public String getCustomerId() {
        return customerId;
    }
}
