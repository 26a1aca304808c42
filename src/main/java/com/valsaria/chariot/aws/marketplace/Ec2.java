/*
 * Decides whether the code runs on a permitted EC2 instance by trying two stages in order and
 * returning true at the first match. The first stage reads the instance info and accepts either
 * the allowed account combined with a Deployment tag equal to Marketplace, or any of three known
 * marketplace product codes. The second stage compares the product code string from the instance
 * metadata against the same three codes. An exception in the first stage is logged at trace level
 * and falls through to the second stage.
 */
package com.valsaria.chariot.aws.marketplace;

import com.valsaria.chariot.aws.model.Ec2InstanceInfo;
import com.valsaria.common.aws.util.Ec2InstanceUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ec2 {

    private static Logger logger = LoggerFactory.getLogger(Ec2.class.getName());

    private static final String CHARIOT_PRODUCT_CODE_MQTT = "4qngke6khd4xnbtelwpn8ii88";
    private static final String CHARIOT_PRODUCT_CODE_ALL = "4ycnpdpke5c841ja0lkbeison";
    private static final String CHARIOT_PRODUCT_CODE_IBSNOW = "65fyfqqh72fitvluqu95oft2l";

    private static final String CLS_ALLOWED_ACCOUNT = "713460667443";
    private static final String TAG_NAME = "Deployment";
    private static final String TAG_VALUE = "Marketplace";

    public static boolean verify() {

        // validate account number and deployment name tag
        try {
            Ec2InstanceInfo instanceInfo = Ec2InstanceUtils.getInstanceInfo();

            if (instanceInfo != null) {
                String accountId = instanceInfo.getAccountId();
                String deployment = Ec2InstanceUtils.getTagValue(TAG_NAME);
                // Both the account and the exact tag value must match; a matching account with a
                // missing or different tag still goes on to the product code checks.
                if (CLS_ALLOWED_ACCOUNT.equals(accountId) && deployment != null && deployment.equals(TAG_VALUE)) {
                    return true;
                }


                String[] productCodeArray = instanceInfo.getMarketplaceProductCodes();

                // A null array skips straight to the metadata fallback below.
                if (productCodeArray != null) {
                    for (String productCode : productCodeArray) {
                        if (CHARIOT_PRODUCT_CODE_MQTT.equals(productCode) ||
                                CHARIOT_PRODUCT_CODE_ALL.equals(productCode) ||
                                CHARIOT_PRODUCT_CODE_IBSNOW.equals(productCode)) {
                            logger.debug("Found Chariot's AWS AMI product code from EC2 instance info");
                            return true;
                        }
                    }
                }

            } else {
                logger.debug("Unable to get EC2 instance info");
            }

        } catch (Exception e) {
            // An exception from getTagValue also lands here, so the product code array loop is
            // skipped for that call.
            logger.trace("Unable to get the account ID and/or deployment tag associated with this instance");
        }

        // fall back to the product code from the instance metadata
        try {
            String productCode = Ec2InstanceUtils.getProductCodes();

            // The returned string is compared whole, so a value holding several codes in one
            // string would not match.
            if (CHARIOT_PRODUCT_CODE_MQTT.equals(productCode) ||
                    CHARIOT_PRODUCT_CODE_ALL.equals(productCode) ||
                    CHARIOT_PRODUCT_CODE_IBSNOW.equals(productCode)) {

                logger.info("Found Chariot's AWS AMI product code");
                return true;

            }

        } catch (Exception e) {
            logger.trace("Unable to find AWS AMI product code");
        }

        // Reached when neither stage matched or both stages threw.
        return false;
    }
}
