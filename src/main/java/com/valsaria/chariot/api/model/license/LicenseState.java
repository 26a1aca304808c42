/*
 * Mutable snapshot of a license: its State, whether a trial is running, and a map from feature
 * name to flag string. A feature counts as on only when its value equals FEATURE_ENABLED.
 * createNew starts from INACTIVE with an empty map, and the other constructors take the caller's
 * map.
 */
package com.valsaria.chariot.api.model.license;

import java.util.HashMap;
import java.util.Map;

public class LicenseState {

    /**
     * isFeatureEnabled treats any value other than exactly this string as off, including
     * FEATURE_DISABLED and case variants such as "Enabled".
     */
    public static final String FEATURE_ENABLED = "enabled";
    public static final String FEATURE_DISABLED = "disabled";

    private State state;
    private boolean trialRunning;
    private Map<String, String> features;

    public LicenseState(State state) {
        this.state = state;
        this.features = new HashMap<>();
        this.trialRunning = false;
    }

    public LicenseState(State state, Map<String, String> features) {
        this.state = state;
        // Stores the given map as is, so later changes by the caller show up here; null is
        // allowed, and isFeatureEnabled then returns false.
        this.features = features;
        this.trialRunning = false;
    }

    public LicenseState(State state, Map<String, String> features, boolean trialRunning) {
        this.state = state;
        this.features = features;
        this.trialRunning = trialRunning;
    }

    public State getState() {
        return this.state;
    }

    public Map<String, String> getFeatures() {
        return features;
    }

    public void setState(State state) {
        this.state = state;
    }

    public void setFeatures(Map<String, String> features) {
        this.features = features;
    }

    public boolean isTrialRunning() {
        return trialRunning;
    }

    public void setTrialRunning(boolean trialRunning) {
        this.trialRunning = trialRunning;
    }

    public static LicenseState createNew() {
        return new LicenseState(State.INACTIVE);
    }

    public static LicenseState createNew(State state) {
        return new LicenseState(state);
    }

    public boolean isFeatureEnabled(String feature) {
        return (this.features != null && this.features.containsKey(feature) && FEATURE_ENABLED.equals(this.features.get(feature)));
    }

    /**
     * Returns a new object but shares the same features map, so editing one object's map changes
     * the other's; state and the trial flag are independent.
     */
    public LicenseState copy() {
        return new LicenseState(this.state, this.features, this.trialRunning);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("LicenseState [state=");
        builder.append(state);
        builder.append(", trialRunning=");
        builder.append(trialRunning);
        builder.append(", features=");
        builder.append(features);
        builder.append("]");
        return builder.toString();
    }
}
