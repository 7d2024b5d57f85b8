/*
 * MiscUtils.adjustType turns INAPPPURCHASE into one of the two decided kinds; every other value
 * stays as it is.
 */
package com.nordanix.plugins.ainapppurchase;

/**
 * The kind of a store item. INAPPPURCHASE is an item whose managed or unmanaged kind is not yet
 * decided; managed items are owned for good, unmanaged ones are consumed.
 */
public enum InAppPurchaseType {
    UNKNOWN,
    INAPPPURCHASE,
    INAPPPURCHASE_MANAGED,
    INAPPPURCHASE_UNMANAGED,
    SUBSCRIPTION
}
