/*
 * Reports a billing failure as a CirrusException with error code INTERNAL_ERROR. It keeps the
 * StripeStatus it was given, so a caller can see the billing state at the time of the failure.
 */
package com.valsaria.chariot.api.exception;

import com.valsaria.chariot.api.model.StripeStatus;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;

/**
 * A billing failure, carrying the Stripe status as it was when the failure happened.
 */
public class StripeErrorCirrusException extends CirrusException {

    private static final long serialVersionUID = 1L;

    private final StripeStatus stripeStatus;

    public StripeErrorCirrusException(StripeStatus stripeStatus, String message) {
        // Every instance carries INTERNAL_ERROR; the two constructors differ only in whether a
        // cause is kept.
        super(CirrusErrorCode.INTERNAL_ERROR, message);
        this.stripeStatus = stripeStatus;
    }

    public StripeErrorCirrusException(StripeStatus stripeStatus, String message, Throwable cause) {
        super(CirrusErrorCode.INTERNAL_ERROR, message, cause);
        this.stripeStatus = stripeStatus;
    }

    public StripeStatus getStripeStatus() {
        return stripeStatus;
    }
}
