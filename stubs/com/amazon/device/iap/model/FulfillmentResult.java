/*
 * Stand-in for the Amazon In-App Purchasing SDK (no package serves it): the fulfilment results the code reports.
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED
}
