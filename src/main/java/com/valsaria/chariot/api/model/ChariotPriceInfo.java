/*
 * Carries one price option of a product as public fields with matching read-only getters, so it
 * can be built positionally or filled in field by field.
 */
package com.valsaria.chariot.api.model;

import java.util.List;

public class ChariotPriceInfo {
    public String currency;
    public long amount;
    public boolean isSubscription;
    public List<String> marketingFeatures;
    public boolean isDefault;
    public long maxQuantity;

    /**
     * The empty constructor lets reflection-based mappers create an instance and then set the
     * public fields.
     */
    public ChariotPriceInfo() {
    }

    public ChariotPriceInfo(String currency, long amount, boolean isSubscription, List<String> marketingFeatures, boolean isDefault, long maxQuantity) {
        this.currency = currency;
        this.amount = amount;
        this.isSubscription = isSubscription;
        this.marketingFeatures = marketingFeatures;
        this.isDefault = isDefault;
        this.maxQuantity = maxQuantity;
    }

    public String getCurrency() {
        return currency;
    }

    public long getAmount() {
        return amount;
    }

    public boolean getIsSubscription() {
        return isSubscription;
    }

    public List<String> getMarketingFeatures() {
        return marketingFeatures;
    }

    public boolean getIsDefault() {
        return isDefault;
    }

    public long getMaxQuantity() {
        return maxQuantity;
    }
}
