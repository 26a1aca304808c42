/*
 * Holds a billing setup as plain beans: an API key, plus a map from a string key to PriceConfig
 * entries. Each PriceConfig holds a product and price id, a subscription flag, a meter event name,
 * a usage interval and a maximum quantity. Every field is public and also has a getter and setter,
 * so it can be filled either way.
 */
package com.valsaria.chariot.api.model;

import java.util.Map;

public class StripeConfig {

    public String apiKey;

    /**
     * Looked up by a caller-chosen key; null until setPricing is called or the field is assigned.
     */
    public Map<String, PriceConfig> pricing;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public Map<String, PriceConfig> getPricing() {
        return pricing;
    }

    public void setPricing(Map<String, PriceConfig> pricing) {
        this.pricing = pricing;
    }

    public static class PriceConfig {

        public String productId;

        public String priceId;

        /**
         * The getter isSubscription() and setter setSubscription() expose this as a bean property
         * named subscription, not isSubscription.
         */
        public boolean isSubscription;

        public String meterEventName;

        /**
         * Defaults to 0 when never set, since it is a primitive long; maxQuantity behaves the same
         * way.
         */
        public long usageInterval;

        public long maxQuantity;

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public String getMeterEventName() {
            return meterEventName;
        }

        public void setMeterEventName(String meterEventName) {
            this.meterEventName = meterEventName;
        }

        public long getUsageInterval() {
            return usageInterval;
        }

        public void setUsageInterval(long usageInterval) {
            this.usageInterval = usageInterval;
        }

        public String getPriceId() {
            return priceId;
        }

        public void setPriceId(String priceId) {
            this.priceId = priceId;
        }

        public boolean isSubscription() {
            return isSubscription;
        }

        public void setSubscription(boolean isSubscription) {
            this.isSubscription = isSubscription;
        }

        public long getMaxQuantity() {
            return maxQuantity;
        }

        public void setMaxQuantity(long maxQuantity) {
            this.maxQuantity = maxQuantity;
        }

        /**
         * Prints productId, priceId, isSubscription, meterEventName and usageInterval in that
         * order, for example "Price [productId=p, priceId=q, isSubscription=true,
         * meterEventName=m, usageInterval=60]".
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Price [productId=");
            builder.append(productId);
            builder.append(", priceId=");
            builder.append(priceId);
            builder.append(", isSubscription=");
            builder.append(isSubscription);
            builder.append(", meterEventName=");
            builder.append(meterEventName);
            builder.append(", usageInterval=");
            builder.append(usageInterval);
            builder.append("]");
            return builder.toString();
        }
    }
}
