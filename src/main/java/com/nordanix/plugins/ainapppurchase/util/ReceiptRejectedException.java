/*
 * Carries the rejected receipt with the exception, so a handler can still reach its token and SKU.
 */
package com.nordanix.plugins.ainapppurchase.util;

import com.nordanix.plugins.ainapppurchase.Receipt;

/**
 * A receipt that failed its verification.
 */
public class ReceiptRejectedException extends Exception {

    private final Receipt mReceipt;

    public ReceiptRejectedException(Receipt receipt) {
        // The receipt must be non-null, since its SKU is read for the message.
        super("Receipt rejected: " + receipt.getSku());
        mReceipt = receipt;
    }

    public Receipt getReceipt() {
        return mReceipt;
    }
}
