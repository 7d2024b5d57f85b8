/*
 * Stand-in for the PlayHaven SDK 2.x: reports how a purchase ended. There is no PlayHaven server
 * here, so nothing is sent.
 */
package com.playhaven.android.req;

import android.content.Context;

import com.playhaven.android.data.Purchase;

public class PurchaseTrackingRequest {

    public PurchaseTrackingRequest(Purchase purchase) {
    }

    public void send(Context context) {
    }
}
