/*
 * Reads the API key, domain and app id from the settings map and installs Helpshift on the
 * application of the current activity, together with a metadata map. An activity must be current
 * when createCustomerSupport runs.
 */
package com.nordanix.plugins.acustomersupport;

import com.helpshift.Helpshift;

import java.util.HashMap;
import java.util.Map;

/**
 * Sets up the customer-support SDK (Helpshift) for the current activity's application.
 */
public class CustomerSupportFactory {

    private final ACustomerSupportPlatformEnvironment mPlatformEnvironment;

    public CustomerSupportFactory(ACustomerSupportPlatformEnvironment platformEnvironment) {
        mPlatformEnvironment = platformEnvironment;
    }

    /**
     * Installs the SDK with the ACS_HELPSHIFT_* settings; debug turns on its logging, and each
     * support ticket is tagged with whether the device is rooted.
     */
    public void createCustomerSupport(Map<String, String> config, boolean debug, boolean rooted) {
        Map<String, String> metadata = new HashMap<>();
        // Stored as the text "true" or "false".
        metadata.put("rooted", Boolean.toString(rooted));
        // A setting missing from config is passed on as null.
        Helpshift.install(mPlatformEnvironment.getCurrentActivity().getApplication(), config.get("ACS_HELPSHIFT_API_KEY"),
                config.get("ACS_HELPSHIFT_DOMAIN"), config.get("ACS_HELPSHIFT_APP_ID"), debug, metadata);
    }
}
