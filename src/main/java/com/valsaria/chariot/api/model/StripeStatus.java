/*
 * Keeps the status record under the fixed id "stripe", with its state, message and offline
 * timestamp stored as entries in the inherited properties map. StripeStatusBuilder collects those
 * three values, with defaults, and builds the map. The getters and setters then read and write
 * that same map. timeUntilExpired lives in a plain field outside the map and only shows up through
 * toMap.
 */
package com.valsaria.chariot.api.model;

import java.util.HashMap;
import java.util.Map;

public class StripeStatus extends PersistedResource<String> {

    public static final String ID = "stripe";

    private static final String KEY_NAME = "name";
    private static final String KEY_STATE = "state";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_OFFLINE_TIMESTAMP = "offlineTimestamp";
    private static final String KEY_TIME_UNTIL_EXPIRED = "timeUntilExpired";
    /**
     * Kept outside getProperties(), so it is not part of the map passed to the PersistedResource
     * constructor; it starts at 0.
     */
    public long timeUntilExpired;

    public static final String RESOURCE_TYPE = "stripestatus";


    public StripeStatus(Map<String, Object> infoProps) {
        super(ID, RESOURCE_TYPE, infoProps);
    }

    public StripeState getState() {
        // The state is stored as its enum name, so a missing entry gives a NullPointerException
        // and an unknown name gives an IllegalArgumentException.
        return StripeState.valueOf((String) getProperties().get(KEY_STATE));
    }

    public void setState(StripeState state) {
        getProperties().put(KEY_STATE, state.toString());
    }

    public String getMessage() {
        return (String) getProperties().get(KEY_MESSAGE);
    }

    public void setMessage(String message) {
        getProperties().put(KEY_MESSAGE, message);
    }

    public long getOfflineTimestamp() {
        // The entry must be a Long; the builder stores a boxed long, but an Integer or null here
        // would fail the cast or unboxing.
        return (Long) getProperties().get(KEY_OFFLINE_TIMESTAMP);
    }

    public void setOfflineTimestamp(long millis) {
        getProperties().put(KEY_OFFLINE_TIMESTAMP, millis);
    }

    public long getTimeUntilExpired() {
        return this.timeUntilExpired;
    }

    public void setTimeUntilExpired(long millis) {
        this.timeUntilExpired = millis;
    }

    /**
     * Builds a fresh map each call with state, message, offlineTimestamp and timeUntilExpired; the
     * name entry is left out. It throws if state or offlineTimestamp is missing, because of the
     * getters above.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> mapObj = new HashMap<String, Object>();

        mapObj.put(KEY_STATE, getState().toString());
        mapObj.put(KEY_MESSAGE, getMessage());
        mapObj.put(KEY_OFFLINE_TIMESTAMP, getOfflineTimestamp());
        mapObj.put(KEY_TIME_UNTIL_EXPIRED, this.timeUntilExpired);

        return mapObj;
    }

    public static class StripeStatusBuilder {
        /**
         * Defaults are OFFLINE, no message and timestamp 0, so new StripeStatusBuilder().build()
         * gives an offline status with offlineTimestamp 0.
         */
        public StripeState state = StripeState.OFFLINE;
        public String message = null;
        public long offlineTimestamp = 0;

        public StripeStatusBuilder() {
        }

        public StripeStatusBuilder(StripeState stripeState, String message, long offlineTimestamp) {
            this.state = stripeState;
            this.message = message;
            this.offlineTimestamp = offlineTimestamp;
        }

        public StripeStatusBuilder state(StripeState state) {
            this.state = state;
            return this;
        }

        public StripeStatusBuilder message(String message) {
            this.message = message;
            return this;
        }

        public StripeStatusBuilder offlineTimestamp(long offlineTimestamp) {
            this.offlineTimestamp = offlineTimestamp;
            return this;
        }

        public StripeStatus build() {
            Map<String, Object> props = new HashMap<String, Object>();
            props.put(KEY_STATE, state.toString());
            props.put(KEY_MESSAGE, message);
            props.put(KEY_OFFLINE_TIMESTAMP, offlineTimestamp);
            // Adds name equal to the fixed id, so every built status carries name "stripe".
            props.put(KEY_NAME, ID);
            return new StripeStatus(props);
        }
    }
}
