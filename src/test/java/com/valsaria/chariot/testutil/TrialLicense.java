package com.valsaria.chariot.testutil;

import com.valsaria.chariot.api.model.ChariotProductInfo;
import com.valsaria.chariot.api.model.StripeInvoiceStatus;
import com.valsaria.chariot.api.model.StripeItem;
import com.valsaria.chariot.api.model.StripeStatus;
import com.valsaria.chariot.api.model.StripeSubscriptionStatus;
import com.valsaria.chariot.api.model.license.ILicenseStateChangeListener;
import com.valsaria.chariot.api.model.license.LicenseState;
import com.valsaria.chariot.api.model.license.State;
import com.valsaria.chariot.api.service.ILicenseService;
import com.valsaria.chariot.api.service.IStripeService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test double, never part of the program: tests begin behind the licence and billing checks. As
 * an ILicenseService it answers every listener with the state LicenseService reaches once its own
 * check has passed and "start-trial-timer" has run (INACTIVE, a running trial). As an
 * IStripeService it answers unpaid and unreachable, as billing does here.
 */
public class TrialLicense implements ILicenseService, IStripeService {

    /**
     * A new state is built for every call: INACTIVE, no features, and a running trial. The
     * listener is not kept, so it is never told of a change.
     */
    public LicenseState registerListener(ILicenseStateChangeListener listener) {
        return new LicenseState(State.INACTIVE, new HashMap<>(), true);
    }

    /**
     * Nothing was stored on registering, so there is nothing to remove.
     */
    public void unregisterListener(ILicenseStateChangeListener listener) {
    }

    public Map<String, String> getFeatures() {
        return new HashMap<>();
    }

    /**
     * Every licence action reports failure, so the state handed out never changes.
     */
    public boolean addChariotLicense(String jsonBody) {
        return false;
    }

    public boolean activateChariotLicense() {
        return false;
    }

    public boolean activateChariotLicense(String activationKey) {
        return false;
    }

    public boolean deactivateChariotLicense() {
        return false;
    }

    /**
     * Null, with no offline request to produce.
     */
    public String getOfflineUsageRequestString(String activationKey) {
        return null;
    }

    public String getOfflineDeactivationCodeString() {
        return null;
    }

    public boolean activateTrialLicense() {
        return false;
    }

    public boolean deactivateTrialLicense() {
        return false;
    }

    // billing: nothing is paid, and the billing service cannot be reached

    public boolean isReady() {
        // Billing never becomes ready, so any code waiting on it stays in its unpaid path.
        return false;
    }

    public boolean isCloudSubscription(String stripeToken) {
        return false;
    }

    public boolean testStripeEndpoint() {
        return false;
    }

    /**
     * Null: no checkout is created.
     */
    public String checkout(String customerName, String contactEmail, List<StripeItem> stripeItems, String tag) {
        return null;
    }

    public StripeSubscriptionStatus getSubscriptionStatus(String token) {
        return null;
    }

    public StripeInvoiceStatus getUpcomingInvoice(String email) {
        return null;
    }

    public boolean checkMeteredEvent(String token, long start, long end) {
        return false;
    }

    public boolean sendMeteredEvent(String token, String timestamp, long quantity, int action) {
        return false;
    }

    public Map<String, ChariotProductInfo> getProductInfo() {
        // A new empty map on each call, so a caller that modifies it affects nothing else.
        return new HashMap<>();
    }

    /** Never reached: offline, as the billing service's first stored status is. */
    public StripeStatus getStatus() {
        // A builder with nothing set.
        return new StripeStatus.StripeStatusBuilder().build();
    }
}
