/*
 * Features a store may lack; callers check them through AInAppPurchase.isSupported.
 */
package com.nordanix.plugins.ainapppurchase;

public enum StoreCapability {
    SUBSCRIPTIONS,
    QUERY_STORE_ITEMS,
    USER_CAN_CHOOSE_AMOUNT
}
