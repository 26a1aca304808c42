/*
 * Contract for a service over the Stripe payment platform. It reports whether it is ready, gives
 * its status and tests its endpoint, and starts a checkout for a customer name, contact email,
 * list of items and tag. It also looks up subscription status by token and the upcoming invoice by
 * email, checks for or sends metered usage events by token, and returns product info keyed by
 * string. The lookup, checkout and send methods declare StripeErrorCirrusException, while the
 * ready, status, test and check methods report only through their return values.
 */
package com.valsaria.chariot.api.service;

import com.valsaria.chariot.api.exception.StripeErrorCirrusException;
import com.valsaria.chariot.api.model.ChariotProductInfo;
import com.valsaria.chariot.api.model.StripeInvoiceStatus;
import com.valsaria.chariot.api.model.StripeItem;
import com.valsaria.chariot.api.model.StripeStatus;
import com.valsaria.chariot.api.model.StripeSubscriptionStatus;

import java.util.List;
import java.util.Map;

public interface IStripeService {

    public boolean isReady();

    public boolean isCloudSubscription(String stripeToken);

    public String checkout(String customerName, String contactEmail, List<StripeItem> stripeItems, String tag) throws StripeErrorCirrusException;

    public StripeSubscriptionStatus getSubscriptionStatus(String token) throws StripeErrorCirrusException;

    public StripeInvoiceStatus getUpcomingInvoice(String email) throws StripeErrorCirrusException;

    public boolean checkMeteredEvent(String token, long start, long end);

    public boolean sendMeteredEvent(String token, String timestamp, long quantity, int action) throws StripeErrorCirrusException;

    public Map<String, ChariotProductInfo> getProductInfo() throws StripeErrorCirrusException;

    public StripeStatus getStatus();

    public boolean testStripeEndpoint();

}
