/*
 * Passed with purchase results so the receiver knows which kind of call produced them.
 */
package com.nordanix.plugins.ainapppurchase;

/**
 * What a purchase result answers: a purchase request or the owned-items query.
 */
public enum ResponseOrigin {
    PURCHASE_REQUEST,
    OWNED_ITEMS_QUERY
}
