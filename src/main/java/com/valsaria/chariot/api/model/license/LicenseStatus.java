/*
 * Flat, mutable status record for a license: its key, dates, type, state as text, trial and
 * inactivity timers, mode, server URL, feature flags, metered usage by id, product pricing and a
 * stripeStatus map. The KEY_ constants give string names that match several of these properties.
 * Scalar fields start as null, zero, false or -1. features, meteredUsage and products start as
 * empty maps, and stripeStatus stays null until set.
 */
package com.valsaria.chariot.api.model.license;

import com.valsaria.chariot.api.model.ChariotProductInfo;

import java.util.HashMap;
import java.util.Map;

public class LicenseStatus {

    /**
     * KEY_FLOATING_SERVER holds "serverUrl" and KEY_PRICING holds "pricing", so these two follow
     * the property names rather than the constant names.
     */
    public static final String KEY_ID = "licenseKey";
    public static final String KEY_EXPIRES_ON = "expiresOn";
    public static final String KEY_ACTIVATED_ON = "activatedOn";
    public static final String KEY_ACTIVATION_PERIOD = "activationPeriod";
    public static final String KEY_STATE = "state";
    public static final String KEY_TRIAL_TIMER = "trialTimer";
    public static final String KEY_TRIAL_RUNNING = "trialRunning";
    public static final String KEY_REQUEST_TEXT = "requestText";
    public static final String KEY_FLOATING_SERVER = "serverUrl";
    public static final String KEY_PRICING = "pricing";

    private String licenseKey = null;
    private long expiresOn = 0;
    private long activatedOn = 0;
    private String type = null;
    private int activationPeriod = 0;

    /**
     * Stores the State name as text, so it starts as "INACTIVE" because State keeps the default
     * enum toString; setState accepts any string without checking it against State.
     */
    private String state = State.INACTIVE.toString();
    private String errorMessage = null;

    /**
     * Both timers start at -1, unlike the date fields, which start at 0.
     */
    private long inactiveTimer = -1;

    private long trialTimer = -1;
    private boolean trialRunning = false;
    private String requestText = null;

    private LicenseMode mode = LicenseMode.NORMAL;
    private String code = null;
    private String serverUrl = null;

    private Map<String, String> features = new HashMap<String, String>();
    private Map<String, UsageMeterInfo> meteredUsage = new HashMap<String, UsageMeterInfo>();
    /**
     * Exposed through getPricing and setPricing, which match KEY_PRICING rather than this field's
     * name.
     */
    private Map<String, ChariotProductInfo> products = new HashMap<String, ChariotProductInfo>();
    private Map<String, Object> stripeStatus = null;

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public long getExpiresOn() {
        return expiresOn;
    }

    public void setExpiresOn(long expiresOn) {
        this.expiresOn = expiresOn;
    }

    public long getActivatedOn() {
        return activatedOn;
    }

    public void setActivatedOn(long activatedOn) {
        this.activatedOn = activatedOn;
    }

    public int getActivationPeriod() {
        return activationPeriod;
    }

    public void setActivationPeriod(int activationPeriod) {
        this.activationPeriod = activationPeriod;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public long getTrialTimer() {
        return trialTimer;
    }

    public void setTrialTimer(long trialTimer) {
        this.trialTimer = trialTimer;
    }

    public String getRequestText() {
        return requestText;
    }

    public void setRequestText(String requestText) {
        this.requestText = requestText;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public LicenseMode getMode() {
        return mode;
    }

    public void setMode(LicenseMode mode) {
        this.mode = mode;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public Map<String, String> getFeatures() {
        return features;
    }

    /**
     * Replaces the map reference; getFeatures returns the live map, so callers can also edit
     * entries in place.
     */
    public void setFeatures(Map<String, String> features) {
        this.features = features;
    }

    public Map<String, UsageMeterInfo> getMeteredUsage() {
        return meteredUsage;
    }

    /**
     * Adds or replaces a single entry keyed by id instead of swapping the whole map; a repeated id
     * overwrites the earlier UsageMeterInfo.
     */
    public void setMeteredUsage(String id, UsageMeterInfo meteredUsage) {
        this.meteredUsage.put(id, meteredUsage);
    }

    public boolean isTrialRunning() {
        return trialRunning;
    }

    public void setTrialRunning(boolean trialRunning) {
        this.trialRunning = trialRunning;
    }

    public Map<String, ChariotProductInfo> getPricing() {
        return products;
    }

    /**
     * Stores the caller's map itself; passing null makes getPricing return null.
     */
    public void setPricing(Map<String, ChariotProductInfo> products) {
        this.products = products;
    }

    public Map<String, Object> getStripeStatus() {
        return stripeStatus;
    }

    /**
     * Until this is called, getStripeStatus returns null, unlike the other map getters.
     */
    public void setStripeStatus(Map<String, Object> metadata) {
        this.stripeStatus = metadata;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public long getInactiveTimer() {
        return inactiveTimer;
    }

    public void setInactiveTimer(long inactiveTimer) {
        this.inactiveTimer = inactiveTimer;
    }
}
