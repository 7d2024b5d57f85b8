/*
 * Stand-in for the PlayHaven SDK 2.x: reports how a purchase ended. There is no PlayHaven server
 * here; each report sent is recorded.
 */
package com.playhaven.android.req;

import android.content.Context;

import com.playhaven.android.data.Purchase;

import java.util.ArrayList;
import java.util.List;

public class PurchaseTrackingRequest {

    private static final List<String> sSent = new ArrayList<String>();

    private final Purchase mPurchase;

    public PurchaseTrackingRequest(Purchase purchase) {
        mPurchase = purchase;
    }

    /** The reports sent so far, oldest first, each as "SKU Result". */
    public static synchronized List<String> sent() {
        return new ArrayList<String>(sSent);
    }

    public void send(Context context) {
        synchronized (PurchaseTrackingRequest.class) {
            sSent.add(mPurchase.getSKU() + " " + mPurchase.getResult());
        }
    }
}
