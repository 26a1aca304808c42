/*
 * Decides whether the current Azure VM may run, using instance metadata read through
 * AzureIdmsUtils. A matching subscription ID passes at once; otherwise the VM's marketplace plan
 * must name the expected product and publisher. Lookup failures are logged and count as a failed
 * check, so verify returns false rather than throwing.
 */
package com.valsaria.chariot.azure.marketplace;

import com.valsaria.common.azure.model.VmInstancePlan;
import com.valsaria.common.azure.util.AzureIdmsUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Azure {
    static private Logger logger = LoggerFactory.getLogger(Azure.class.getName());

    private static final String CHARIOT_PRODUCT_CODE    = "chariot";
    private static final String CIRRUS_LINK_PUBLISHER   = "YOUR_MARKETPLACE_PUBLISHER_ID";
    
    private static final String CLS_ALLOWED_SUBSCRIPTION_ID = "YOUR_AZURE_SUBSCRIPTION_ID";

    public static boolean verify() {
        // Test to see if the current instance's subscriptionId equals the CLS_ALLOWED_SUBSCRIPTION_ID
        try {
            String subscriptionId = AzureIdmsUtils.getSubscriptionId();
            if (CLS_ALLOWED_SUBSCRIPTION_ID.equals(subscriptionId)) {
                return true;
            }
        } catch (Exception e) {
            // A failed subscription lookup is not fatal; control falls through to the plan check.
            logger.trace("Unable to get the subscription ID associated with this instance");
        }

        // Test to see if the current instance is a Chariot marketplace instance.
        try {
            VmInstancePlan vmPlan = AzureIdmsUtils.getVmInstancePlan();
            if (vmPlan == null) {
                logger.trace("Azure VM instance product or publisher plan data not found");
                return false;
            }
            String product = vmPlan.getProduct();
            String publisher = vmPlan.getPublisher();
            // Product matches by substring, so a product name with extra text around the code
            // still passes; publisher must match exactly.
            if (product.contains(CHARIOT_PRODUCT_CODE) && CIRRUS_LINK_PUBLISHER.equals(publisher)) {
                return true;
            }

        } catch (Exception e) {
            // Any exception, including from a null product, ends here and yields false.
            logger.debug("Error finding Azure VM instance product or publisher plan data", e);
        }

        return false;
    }
}
