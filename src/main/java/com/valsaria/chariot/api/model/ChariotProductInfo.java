/*
 * Describes one product together with its list of ChariotPriceInfo options. All fields are public
 * and mutable.
 */
package com.valsaria.chariot.api.model;

import java.util.List;

public class ChariotProductInfo {
    public String productName;
    public String description;
    public String url;
    /**
     * There is no getter for prices, so code reads this list through the public field.
     */
    public List<ChariotPriceInfo> prices;

    public ChariotProductInfo() {
    }

    public ChariotProductInfo(String productName, String description, String url, List<ChariotPriceInfo> prices) {
        this.productName = productName;
        this.description = description;
        this.url = url;
        this.prices = prices;
    }

    public String getProductName() {
        return productName;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }
}
