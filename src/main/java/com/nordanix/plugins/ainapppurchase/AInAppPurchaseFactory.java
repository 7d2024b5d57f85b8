/*
 * Picks the store implementation from the settings and, if asked, wraps it in LoggingDecorator
 * with the store's own logger. It then calls init on the result and returns it, so callers always
 * get a store that has been initialised.
 */
package com.nordanix.plugins.ainapppurchase;

import com.nordanix.plugins.ainapppurchase.amazon.AmazonIAP;
import com.nordanix.plugins.ainapppurchase.googlev3.GoogleIAP;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Creates the store that the settings' BUILD_TYPE names: Amazon for "amazon", Google Play
 * otherwise.
 */
public class AInAppPurchaseFactory {

    private final AInAppPurchasePlatformEnvironment mPlatformEnvironment;

    public AInAppPurchaseFactory(AInAppPurchasePlatformEnvironment platformEnvironment) {
        mPlatformEnvironment = platformEnvironment;
    }

    /**
     * @param enableLog    logs every call when set
     * @param managedItems the managed (non-consumable) SKUs; null for none
     * @return the store, already initialised
     */
    public AInAppPurchase createAInAppPurchase(AInAppPurchase.Callbacks callbacks, Map<String, String> properties,
                                               boolean enableLog, Collection<String> managedItems) {
        AInAppPurchase ret;
        // A missing BUILD_TYPE, or any value other than "amazon", chooses Google Play.
        if ("amazon".equals(properties.get("BUILD_TYPE"))) {
            AmazonIAP amazon = new AmazonIAP(mPlatformEnvironment, callbacks);
            ret = enableLog ? new LoggingDecorator(amazon, amazon.getXLogger()) : amazon;
        } else {
            // Only the Google store gets the app's public key from APP_PUBLIC_KEY and the managed
            // SKUs; null managed items become an empty list.
            GoogleIAP google = new GoogleIAP(mPlatformEnvironment, callbacks, properties.get("APP_PUBLIC_KEY"),
                    managedItems != null ? managedItems : Collections.<String>emptyList());
            ret = enableLog ? new LoggingDecorator(google, google.getXLogger()) : google;
        }
        // Called on the wrapper when logging is on, so init itself is logged.
        ret.init();
        return ret;
    }
}
