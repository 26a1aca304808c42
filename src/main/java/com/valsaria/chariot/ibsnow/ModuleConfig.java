/*
 * Plain holder for one module's settings: a product id, a meter event name, an API key and a usage
 * interval, each exposed as a public field and a getter. toString prints all four fields in a
 * bracketed list, and any unset field prints as null.
 */
package com.valsaria.chariot.ibsnow;

/**
 * Class to hold config parameters.
 */
public class ModuleConfig {

    public String productId;
    public String meterEventName;
    public String apiKey;
    /**
     * Boxed Long, so it stays null when no value has been assigned, and toString then prints
     * "null".
     */
    public Long usageInterval;

    public ModuleConfig() {
    }

    public String getMeterEventName() { return meterEventName; }

    public String getProductId() {
        return productId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public Long getUsageInterval() {
        return usageInterval;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ModuleConfig [productId=");
        builder.append(productId);
        builder.append(", apiKey=");
        builder.append(apiKey);
        builder.append(", meterEventName=");
        builder.append(meterEventName);
        builder.append(", usageInterval=");
        builder.append(usageInterval);
        builder.append("]");
        return builder.toString();
    }

}
