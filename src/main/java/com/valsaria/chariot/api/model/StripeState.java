/*
 * Three states of a status record; a new StripeStatusBuilder defaults to OFFLINE.
 */
package com.valsaria.chariot.api.model;

public enum StripeState {

    ONLINE,

    OFFLINE,

    OFFLINE_EXPIRED
}
