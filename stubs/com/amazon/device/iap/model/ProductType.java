/*
 * Stand-in for the Amazon In-App Purchasing SDK (no package serves it): the kinds of product.
 */
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE,
    ENTITLED,
    SUBSCRIPTION
}
