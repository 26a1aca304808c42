/*
 * Carries the EC2 instance details that Ec2.verify reads, filled by Jackson from JSON keys
 * matching the property names or built directly with all four values.
 */
package com.valsaria.chariot.aws.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown JSON keys are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Ec2InstanceInfo {

    @JsonProperty("accountId")
    private String accountId;

    @JsonProperty("marketplaceProductCodes")
    private String[] marketplaceProductCodes;

    @JsonProperty("imageId")
    private String imageId;

    @JsonProperty("instanceId")
    private String instanceId;

    /**
     * Gives Jackson an empty object to fill; fields absent from the JSON stay null.
     */
    public Ec2InstanceInfo() {

    }

    public Ec2InstanceInfo(String accountId, String[] marketplaceProductCodes, String imageId, String instanceId) {
        this.accountId = accountId;
        this.marketplaceProductCodes = marketplaceProductCodes;
        this.imageId = imageId;
        this.instanceId = instanceId;
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * Returns the stored array itself, not a copy, or null when it was never set.
     */
    public String[] getMarketplaceProductCodes() {
        return marketplaceProductCodes;
    }

    public String getImageId() {
        return imageId;
    }

    public String getInstanceId() {
        return instanceId;
    }
}
